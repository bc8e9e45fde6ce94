package com.calteto.pampa.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Color de marca de la radio
val primaryBrand = Color(0xFF7B1FA2)

// Marca de "al aire"
val liveRed = Color(0xFFD32F2F)

@Composable
fun RadioAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = primaryBrand, secondary = primaryBrand),
        content = content
    )
}
