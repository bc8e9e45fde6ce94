package com.calteto.pampa.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calteto.pampa.R
import com.calteto.pampa.domain.models.BloggerPost
import com.calteto.pampa.ui.theme.liveRed
import com.calteto.pampa.ui.theme.primaryBrand

/**
 * Home: menu button, live player (art, song title, play/pause) and the ads carousel.
 */
@Composable
fun HomeScreen(
    isPlaying: Boolean,
    onTogglePlay: (Boolean) -> Unit,
    songTitle: String,
    albumArtUrl: String?,
    onMenuClick: () -> Unit,
    publicidad: List<BloggerPost>
) {
    // Without flyers the carousel shows 3 pages with the bundled ads (a null imageUrl falls back
    // to ad_1..ad_3), so autoScrollAds always gets a non-empty list.
    val displayAds = remember(publicidad) {
        publicidad.ifEmpty { List(3) { BloggerPost(title = "", date = "", imageUrl = null) } }
    }
    val pagerState = rememberPagerState(pageCount = { displayAds.size })
    LaunchedEffect(displayAds) { autoScrollAds(pagerState, displayAds) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onMenuClick) {
                    Icon(Icons.Rounded.Menu, "Menú", tint = primaryBrand)
                }
                Spacer(Modifier.weight(1f))
                Surface(shape = RoundedCornerShape(8.dp), color = liveRed) {
                    Text(
                        "EN VIVO",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            // Carátula del tema, o el logo de la radio cuando no hay
            val artModifier = Modifier.size(220.dp).clip(RoundedCornerShape(24.dp))
            if (albumArtUrl != null) {
                AsyncImage(
                    model = albumArtUrl,
                    contentDescription = "Carátula",
                    contentScale = ContentScale.Crop,
                    modifier = artModifier
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.radio_logo_new),
                    contentDescription = "Logo de la radio",
                    contentScale = ContentScale.Crop,
                    modifier = artModifier
                )
            }
            Spacer(Modifier.height(18.dp))
            Text(
                songTitle.ifBlank { "Radio en Vivo" },
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = { onTogglePlay(!isPlaying) },
                shape = RoundedCornerShape(30.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryBrand),
                contentPadding = PaddingValues(horizontal = 28.dp, vertical = 14.dp)
            ) {
                Icon(if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null, Modifier.size(28.dp))
                Spacer(Modifier.width(8.dp))
                Text(if (isPlaying) "Pausar" else "Escuchar", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(26.dp))

            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().height(180.dp),
                pageSpacing = 12.dp
            ) { page ->
                HomeAdPageContent(displayAds, page)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
