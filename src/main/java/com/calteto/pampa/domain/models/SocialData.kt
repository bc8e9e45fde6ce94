/*
 * Pairs a like count with a list of Comentario values.
 */
package com.calteto.pampa.domain.models

data class SocialData(val likes: Int, val comentarios: List<Comentario>)
