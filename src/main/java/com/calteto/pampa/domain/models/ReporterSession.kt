package com.calteto.pampa.domain.models

// ── Sesion del reportero en memoria ──────────────────────────────
data class ReporterSession(
    val token          : String,
    val userId         : Int,
    val nombre         : String,
    val email          : String,
    val rol            : String,
    val puedeAireTotal : Boolean,
    val servidor       : String,
    val ip             : String,
    val puertoIcecast   : Int,
    val puertoShoutcast : Int,
    val puertoShoutcastAlt: Int,
    val mountLocutor   : String,
    val mountReportero : String,
    val wssReportero   : String,
    val wssLocutor     : String,
    val djUsername     : String,
    val djPassword     : String,
    val rememberMe     : Boolean = true
)
