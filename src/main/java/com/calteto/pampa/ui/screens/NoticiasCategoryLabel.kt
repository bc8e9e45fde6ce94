/*
 * Renders a category name as bold 12sp text with padding around it. Active labels are white;
 * inactive ones use the theme's onSurface colour, so they follow the current colour scheme.
 */
package com.calteto.pampa.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NoticiasCategoryLabel(
    active: Boolean,
    cat: String
) {
    Text(
        cat,
        color = if (active) Color.White else MaterialTheme.colorScheme.onSurface,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp)
    )
}
