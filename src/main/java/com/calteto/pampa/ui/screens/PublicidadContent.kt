package com.calteto.pampa.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.pampa.core.Constants
import com.calteto.pampa.ui.components.ContactButton
import com.calteto.pampa.ui.theme.primaryBrand

/**
 * How to advertise on the station, with buttons that dial the booth or open WhatsApp.
 */
@Composable
fun PublicidadContent() {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(30.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Rounded.Campaign, null, Modifier.size(60.dp), tint = primaryBrand)
        Text("ANUNCIA CON NOSOTROS", color = primaryBrand, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(
            "Lleva tu negocio a toda la provincia: spots en vivo, menciones en los programas y tu " +
                "flyer en el carrusel de la app. Llámanos o escríbenos y te enviamos las tarifas.",
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        ContactButton("Llamar para anunciar", Icons.Rounded.Phone, Color(0xFF1E88E5)) {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Constants.PHONE_NUMBER}")))
        }
        ContactButton("Escribir por WhatsApp", Icons.Rounded.Chat, Color(0xFF43A047)) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.WHATSAPP_URL)))
        }
    }
}

/** Content of the retry button on the festivals screen. */
@Composable
fun RetryButtonContent() {
    Icon(Icons.Rounded.Refresh, null, Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Reintentar", fontWeight = FontWeight.Bold)
}

/**
 * One poll option. Once voted it shows the option's share of total (total is never 0) and its
 * vote count.
 */
@Composable
fun VotoOption(label: String, votes: Int, total: Int, voted: Boolean) {
    Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (voted) {
            val percent = votes * 100 / total
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("$percent%", fontWeight = FontWeight.Black, color = primaryBrand)
                Text("$votes votos", color = Color.Gray, fontSize = 13.sp)
            }
            Spacer(Modifier.height(6.dp))
            LinearProgressIndicator(
                progress = { percent / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = primaryBrand
            )
        }
    }
}
