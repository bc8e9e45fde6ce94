/*
 * Fixed set of fourteen screen constants, each distinct and carrying no extra data.
 */
package com.calteto.pampa.domain.models

// ── Navegación simple ──
enum class Screen {
    Home, Noticias, Fiestas, Programacion, Publicidad, Contacto, NoticiaDetail, FiestaDetail,
    ReporteCiudadano, MicrofonoAbierto, GaleriaComunidad, Votacion, TerminosPrivacidad,
    ZonaReporteros
}
