/*
 * Holds one comment's author name and text; id defaults to 0.
 */
package com.calteto.pampa.domain.models

data class Comentario(
    val id: Int = 0,
    val usuario: String,
    val comentario: String
)
