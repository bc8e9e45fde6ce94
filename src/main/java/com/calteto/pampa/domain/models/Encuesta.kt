package com.calteto.pampa.domain.models

// ── Modelos de Datos para Encuestas ──────────────────────────────────────────────
data class Encuesta(
    val id: Int,
    val pregunta: String,
    val opcion1: String,
    val opcion2: String,
    val votos1: Int,
    val votos2: Int
)
