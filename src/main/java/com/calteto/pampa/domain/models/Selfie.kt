/*
 * Immutable record of id, name and image URL, equal when fields match.
 */
package com.calteto.pampa.domain.models

data class Selfie(
    val id: Int,
    val nombre: String,
    val imageUrl: String
)
