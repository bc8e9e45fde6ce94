/*
 * Declares suspend operations for loading radio content as lists of BloggerPost (noticias,
 * programacion, fiestas, publicidad) and for looking up album art by song title. Each list getter
 * has a default method that wraps its return value in Result.
 */
package com.calteto.pampa.domain.repository

import com.calteto.pampa.domain.models.BloggerPost

interface IRadioRepository {
    suspend fun getNoticias(): List<BloggerPost>
    suspend fun getProgramacion(): List<BloggerPost>
    suspend fun getFiestas(): List<BloggerPost>
    suspend fun getPublicidad(): List<BloggerPost>
    /**
     * The nullable return means callers must handle a null URL.
     */
    suspend fun searchAlbumArtUrl(songTitle: String): String?

    // Result-wrapped variants of the getters; exceptions from the getters still propagate
    suspend fun fetchNoticiasResult(): Result<List<BloggerPost>> =
        Result.success(getNoticias())
    suspend fun fetchProgramacionResult(): Result<List<BloggerPost>> =
        Result.success(getProgramacion())
    suspend fun fetchFiestasResult(): Result<List<BloggerPost>> =
        Result.success(getFiestas())
    suspend fun fetchPublicidadResult(): Result<List<BloggerPost>> =
        Result.success(getPublicidad())
}
