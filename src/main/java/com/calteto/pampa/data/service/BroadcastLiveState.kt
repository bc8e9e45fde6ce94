package com.calteto.pampa.data.service

import com.calteto.pampa.domain.models.AudioQuality
import com.calteto.pampa.domain.models.BroadcastMode
import com.calteto.pampa.domain.models.BroadcastState

/**
 * Estado completo del motor de transmisión en vivo.
 */
data class BroadcastLiveState(
    val state: BroadcastState = BroadcastState.IDLE,
    val vuLevel: Float = 0f,          // 0.0 - 1.0 para el VU meter
    val elapsedSeconds: Int = 0,       // Duración de stream activo
    val isMuted: Boolean = false,
    val errorMessage: String? = null,
    val activeMode: BroadcastMode = BroadcastMode.REPORTERO_DUCKING,
    val activeQuality: AudioQuality = AudioQuality.RURAL_64
)
