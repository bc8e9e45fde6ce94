/*
 * Fills a refresh control with a small spinner or a refresh icon, then a 4dp gap and a label, all
 * in the brand colour. The three children are emitted without a container of their own, so the
 * calling layout arranges them.
 */
package com.calteto.pampa.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.pampa.ui.theme.primaryBrand

@Composable
internal fun NoticiasRefreshButtonContent(
    isLoading: Boolean
) {
    // While loading, a 14dp spinner replaces the 16dp icon and the label reads "Cargando..."
    // instead of "Actualizar". Only the icon carries a content description.
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = primaryBrand,
            strokeWidth = 2.dp
        )
    } else {
        Icon(Icons.Rounded.Refresh, "Actualizar", Modifier.size(16.dp), tint = primaryBrand)
    }
    Spacer(Modifier.width(4.dp))
    Text(
        if (isLoading) "Cargando..." else "Actualizar",
        color = primaryBrand,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
