/*
 * Draws one page of the home ad carousel inside a rounded, elevated surface that fills its parent.
 * The page shows a remote image loaded by Coil when the ad at that index has a URL, and otherwise
 * a bundled drawable chosen by the page number.
 */
package com.calteto.pampa.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.calteto.pampa.R
import com.calteto.pampa.domain.models.BloggerPost

@Composable
fun HomeAdPageContent(
    ads: List<BloggerPost>,
    page: Int
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 5.dp
    ) {
        // The ads list is indexed only when it is non-empty, so page must then be a valid index
        // into it. An empty list and a null imageUrl both fall through to the local image.
        if (ads.isNotEmpty() && ads[page].imageUrl != null) {
            AsyncImage(
                model = ads[page].imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Page 0 maps to ad_1 and page 1 to ad_2; any other index, for example 2 or 5, shows
            // ad_3.
            val defaultRes = when (page) {
                0 -> R.drawable.ad_1
                1 -> R.drawable.ad_2
                else -> R.drawable.ad_3
            }
            Image(
                painter = painterResource(defaultRes),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
