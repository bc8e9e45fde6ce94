/*
 * Shows a retry panel for when the news could not be loaded. It has a brand-tinted offline icon, a
 * bold heading and a smaller hint, all centred in a padded column with 10dp gaps. Below them, a
 * button hands control back to the caller through onRefresh.
 */
package com.calteto.pampa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.pampa.ui.theme.primaryBrand

@Composable
internal fun NoticiasEmptyState(
    onRefresh: () -> Unit
) {
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(
            imageVector = Icons.Rounded.WifiOff,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = primaryBrand
        )
        // The heading says the news could not be loaded yet. The next line suggests the web server
        // may be waking up or the signal may be slow.
        Text(
            "No se pudieron cargar las noticias todavía",
            color = Color(0xFF243049),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            "El servidor web podría estar despertando o la señal está lenta.",
            color = Color(0xFF5D4037),
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        // Each tap calls onRefresh directly. This composable keeps no loading state, so nothing
        // here blocks repeated taps.
        Button(
            onClick = onRefresh,
            colors = ButtonDefaults.buttonColors(containerColor = primaryBrand)
        ) {
            Icon(Icons.Rounded.Refresh, null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Intentar de nuevo", fontWeight = FontWeight.Bold)
        }
    }
}
