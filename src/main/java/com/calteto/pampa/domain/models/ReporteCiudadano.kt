package com.calteto.pampa.domain.models

// ── Modelos de Datos para Reportes Ciudadanos ──────────────────────────────────────────
data class ReporteCiudadano(
    val id: Int,
    val nombreUsuario: String,
    val descripcion: String,
    val imageUrl: String?,
    val fecha: String
)
