package com.calteto.pampa.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.text.HtmlCompat
import coil.compose.AsyncImage
import com.calteto.pampa.domain.models.BloggerPost
import com.calteto.pampa.ui.components.NativeBaseScreen
import com.calteto.pampa.ui.theme.primaryBrand

/**
 * Full view of a news or festival post. The type ("NOTICIA", "FIESTA PATRONAL") is the bar title.
 */
@Composable
fun DetailScreen(post: BloggerPost?, type: String, onBack: () -> Unit) {
    val context = LocalContext.current
    NativeBaseScreen(type, onBack) {
        if (post == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("No se encontró la publicación.", color = Color.Gray, fontSize = 14.sp)
            }
        } else {
            // El contenido llega como HTML; se muestra como texto plano
            val body = remember(post.content) {
                HtmlCompat.fromHtml(post.content, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
            }
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (post.imageUrl != null) {
                    AsyncImage(
                        model = post.imageUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp))
                    )
                }
                if (post.category.isNotBlank()) {
                    Text(post.category.uppercase(), color = primaryBrand, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Text(post.title, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text(post.date, color = Color.Gray, fontSize = 13.sp)
                if (post.location.isNotBlank()) {
                    Text("Lugar: ${post.location}", color = Color.Gray, fontSize = 13.sp)
                }
                Spacer(Modifier.height(6.dp))
                Text(body, fontSize = 15.sp, lineHeight = 22.sp)
                if (post.url.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(post.url))) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = primaryBrand)
                    ) {
                        Text("Ver en la web", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
