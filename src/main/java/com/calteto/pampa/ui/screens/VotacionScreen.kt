/*
 * Renders the active two-option poll from SocialViewModel and lets the user vote once per visit.
 * It collects the poll and error flows, asks the view model to load on first composition, and then
 * shows a spinner, an error message or the poll itself. Tapping either option sets a local flag
 * and sends the poll id with option number 1 or 2 to votar. The flag blocks further votes and is
 * passed to both VotoOption rows, along with each option's count and a total floored at 1.
 */
package com.calteto.pampa.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HowToVote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calteto.pampa.presentation.SocialViewModel
import com.calteto.pampa.ui.components.NativeBaseScreen
import com.calteto.pampa.ui.theme.primaryBrand

@Composable
fun VotacionScreen(viewModel: SocialViewModel, onBack: () -> Unit) {
    // Both values are read through collectAsState, so each new emission from the view model
    // recomposes the screen and picks a branch again.
    val encuesta by viewModel.encuestaActiva.collectAsState()
    val errorMsg by viewModel.encuestaError.collectAsState()

    // Estado local para saber si el usuario ya votó en esta sesión
    var votoRealizado by remember { mutableStateOf(false) }

    // Carga inicial
    LaunchedEffect(Unit) { viewModel.loadEncuesta() }

    NativeBaseScreen("VOTACIÓN MUSICAL", onBack) {
        // Both null means nothing has arrived yet, so the spinner shows. Any error wins over a
        // loaded poll in the next branch, because that branch is checked before the poll view.
        if (encuesta == null && errorMsg == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = primaryBrand)
            }
        } else if (errorMsg != null || encuesta == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Rounded.HowToVote, null, Modifier.size(60.dp), tint = Color.LightGray)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        errorMsg ?: "No hay encuestas activas",
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                }
            }
        } else {
            // By this point the earlier branches have handled every case where the poll is null.
            val enc = encuesta!!
            val v1 = enc.votos1
            val v2 = enc.votos2
            // The raw total is shown in the thank-you text, while safeTotal goes to the option
            // rows. For example, 0 and 0 votes give a total of 0 but a safeTotal of 1, and 3 and 1
            // give 4 for both.
            val total = v1 + v2
            val safeTotal = total.coerceAtLeast(1) // Evitar división por cero

            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(30.dp))

                Icon(
                    Icons.Rounded.HowToVote,
                    null,
                    Modifier.size(50.dp),
                    tint = primaryBrand
                )
                Spacer(Modifier.height(16.dp))

                Text(
                    "ENCUESTA EN VIVO",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    color = primaryBrand
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    enc.pregunta,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(40.dp))

                // OPCIÓN 1
                Surface(
                    onClick = {
                        if (!votoRealizado) {
                            // The flag is set before the call, so later taps on either option fall
                            // through the check. It lives in remember, so it resets when the
                            // screen leaves composition or the activity is recreated, and the user
                            // can then vote again.
                            votoRealizado = true
                            // Option number 1 always pairs with opcion1, matching the row drawn
                            // inside this Surface.
                            viewModel.votar(enc.id, 1)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),

                    color = if (votoRealizado) primaryBrand.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(2.dp, primaryBrand)
                ) {
                    // The row gets its own count and the shared floored total, plus the flag that
                    // says whether a vote was cast.
                    VotoOption(enc.opcion1, v1, safeTotal, votoRealizado)
                }

                Spacer(Modifier.height(16.dp))
                Text("VS", color = Color.Gray, fontWeight = FontWeight.Black, fontSize = 20.sp)
                Spacer(Modifier.height(16.dp))

                // OPCIÓN 2
                Surface(
                    onClick = {
                        if (!votoRealizado) {
                            votoRealizado = true
                            // Option number 2 pairs with opcion2, and this row uses the blue
                            // accent instead of primaryBrand.
                            viewModel.votar(enc.id, 2)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = if (votoRealizado) Color(0xFF2196F3).copy(alpha = 0.1f) else MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(2.dp, Color(0xFF2196F3))
                ) {
                    VotoOption(enc.opcion2, v2, safeTotal, votoRealizado)
                }

                // These lines appear only after a tap in this session, not from anything the poll
                // data says about the user.
                if (votoRealizado) {
                    Spacer(Modifier.height(30.dp))
                    Text(
                        "¡Gracias por tu voto! 🎶",
                        color = primaryBrand,
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    // The counts come from the last poll the view model emitted. The tap itself
                    // does not change them here.
                    Text("Total: $total votos", color = Color.Gray, fontSize = 13.sp)
                }
            }
        }
    }
}
