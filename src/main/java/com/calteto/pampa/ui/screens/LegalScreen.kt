package com.calteto.pampa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.pampa.ui.components.NativeBaseScreen
import com.calteto.pampa.ui.theme.primaryBrand

// Título y texto de cada sección
private val secciones = listOf(
    "Uso de la app" to "La app reproduce la señal en vivo de la radio y muestra noticias, fiestas, " +
        "programación y publicidad publicadas por la emisora.",
    "Lo que envías" to "Los reportes, fotos, selfies, saludos de audio, votos y comentarios solo se " +
        "envían cuando tú lo eliges, y pueden publicarse en la app y en la radio. No envíes contenido " +
        "ajeno ni ofensivo.",
    "Permisos" to "La galería y el micrófono se usan solo cuando tú lo pides, para el contenido " +
        "que decides enviar o para transmitir como reportero.",
    "Zona Reporteros" to "El acceso de reporteros usa la cuenta que entrega la radio. Si eliges " +
        "recordar la sesión, los datos de acceso quedan guardados en este teléfono hasta que cierres sesión.",
    "Privacidad" to "Lo que envías va a los servidores de la emisora. Para mostrar la carátula, el " +
        "título del tema que suena se busca en un catálogo de música en línea."
)

@Composable
fun LegalScreen(onBack: () -> Unit) {
    NativeBaseScreen("TÉRMINOS Y PRIVACIDAD", onBack) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            secciones.forEach { (titulo, texto) ->
                Text(titulo, color = primaryBrand, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(texto, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
}
