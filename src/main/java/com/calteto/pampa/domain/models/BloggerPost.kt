package com.calteto.pampa.domain.models

// ── Modelos de Datos del Feed de Blogger ─────────────────────────────────────────

/**
 * Modelo UI/Dominio de un post de Blogger.
 */
data class BloggerPost(
    val id: String = "",
    val title: String,
    val date: String,
    val imageUrl: String?,
    val content: String = "",
    val url: String = "",
    val location: String = "",
    val time: String = "",
    val category: String = "",
    val summary: String = "",
    val isFeatured: Boolean = false
)
