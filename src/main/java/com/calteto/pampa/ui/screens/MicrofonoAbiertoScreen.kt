package com.calteto.pampa.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.calteto.pampa.presentation.SocialViewModel
import com.calteto.pampa.ui.components.NativeBaseScreen
import com.calteto.pampa.ui.theme.liveRed
import com.calteto.pampa.ui.theme.primaryBrand
import java.io.File
import kotlinx.coroutines.delay

/**
 * isRadioPlaying es el estado de reproducción de la radio que pasa MainScreen: si suena, se avisa
 * que conviene pausarla para que el teléfono no grabe la transmisión.
 */
@Composable
fun MicrofonoAbiertoScreen(vm: SocialViewModel, isRadioPlaying: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    // null = no se pudo consultar el estado
    val micEnabled: Boolean? by vm.isMicEnabled.collectAsState()
    val isLoading by vm.isLoadingMicStatus.collectAsState()

    var nombre by remember { mutableStateOf("") }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var grabando by remember { mutableStateOf(false) }
    var grabado by remember { mutableStateOf(false) }
    var segundos by remember { mutableIntStateOf(0) }
    var enviando by remember { mutableStateOf(false) }
    var mensaje by remember { mutableStateOf<String?>(null) }
    val file = remember { File(context.cacheDir, "saludo.m4a") }

    @Suppress("DEPRECATION")
    fun iniciarGrabacion() {
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(file)
            r.prepare()
            r.start()
            recorder = r
            segundos = 0
            grabado = false
            grabando = true
            mensaje = null
        } catch (e: Exception) {
            r.release()
            mensaje = "No se pudo iniciar la grabación."
        }
    }

    fun detenerGrabacion() {
        recorder?.let {
            // stop() falla si casi no se grabó nada
            runCatching { it.stop() }
            it.release()
        }
        recorder = null
        grabando = false
        grabado = true
    }

    val permisoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) iniciarGrabacion() else mensaje = "Se necesita el permiso del micrófono para grabar."
    }

    LaunchedEffect(Unit) { vm.checkMicStatus() }

    // Contador de segundos mientras se graba
    LaunchedEffect(grabando) {
        while (grabando) {
            delay(1000)
            segundos++
        }
    }

    DisposableEffect(Unit) {
        onDispose { recorder?.release() }
    }

    NativeBaseScreen("MICRÓFONO ABIERTO", onBack) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(Icons.Rounded.Mic, null, Modifier.size(50.dp), tint = primaryBrand)
            if (isLoading) {
                CircularProgressIndicator(color = primaryBrand)
            } else when (micEnabled) {
                null -> {
                    Text("No se pudo consultar el micrófono", color = Color.Gray, textAlign = TextAlign.Center)
                    Button(
                        onClick = { vm.checkMicStatus() },
                        colors = ButtonDefaults.buttonColors(containerColor = primaryBrand)
                    ) { Text("Reintentar") }
                }
                false -> Text("El micrófono está cerrado por ahora.", color = Color.Gray, textAlign = TextAlign.Center)
                true -> {
                    Text("Envía tu saludo al aire", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = primaryBrand)
                    if (isRadioPlaying) {
                        Text("La radio está sonando: páusala antes de grabar.", color = Color.Gray, fontSize = 13.sp)
                    }
                    OutlinedTextField(nombre, { nombre = it }, Modifier.fillMaxWidth(), label = { Text("Tu nombre") })
                    if (grabando) {
                        Text("Grabando… $segundos s", fontWeight = FontWeight.Bold)
                        Button(
                            onClick = { detenerGrabacion() },
                            colors = ButtonDefaults.buttonColors(containerColor = liveRed)
                        ) { Text("Detener") }
                    } else {
                        Button(
                            onClick = {
                                val concedido = ContextCompat.checkSelfPermission(
                                    context, Manifest.permission.RECORD_AUDIO
                                ) == PackageManager.PERMISSION_GRANTED
                                if (concedido) iniciarGrabacion() else permisoLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            },
                            enabled = !enviando,
                            colors = ButtonDefaults.buttonColors(containerColor = primaryBrand)
                        ) { Text("Grabar saludo") }
                    }
                    if (grabado && !grabando) {
                        Text("Saludo grabado: $segundos s", color = Color.Gray)
                        Button(
                            onClick = {
                                enviando = true
                                mensaje = null
                                vm.sendAudio(nombre, file, segundos) { _, message ->
                                    enviando = false
                                    mensaje = message
                                }
                            },
                            enabled = !enviando,
                            colors = ButtonDefaults.buttonColors(containerColor = primaryBrand)
                        ) { Text("Enviar saludo") }
                    }
                }
            }
            mensaje?.let { Text(it, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
        }
    }
}
