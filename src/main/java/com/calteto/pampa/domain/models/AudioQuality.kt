/*
 * Defines two selectable stream quality presets, each with display text for the user.
 */
package com.calteto.pampa.domain.models

/**
 * bitrateBps is in bits per second, so 160_000 stands for 160 kbps.
 */
enum class AudioQuality(val label: String, val bitrateBps: Int, val detail: String) {
    RURAL_64  ("Broadcast · 96 kbps", 96_000,  "Alta nitidez FM optimizada para red móvil"),
    ESTUDIO_128("Estudio HD · 160 kbps", 160_000, "Máxima fidelidad de cabina para 4G / WiFi")
}
