/*
 * Declares suspend operations for listener interaction: polls and voting, microphone status,
 * reactions and comments keyed by a tipo string plus parentId, citizen reports, selfies and audio
 * uploads. Poll calls return Result, other reads return nullable values or lists, and senders
 * return Boolean or a Boolean-String pair.
 */
package com.calteto.pampa.domain.repository

import android.content.Context
import android.net.Uri
import com.calteto.pampa.domain.models.Encuesta
import com.calteto.pampa.domain.models.ReporteCiudadano
import com.calteto.pampa.domain.models.Selfie
import com.calteto.pampa.domain.models.SocialData
import java.io.File

interface ISocialRepository {
    suspend fun getEncuestaActiva(): Result<Encuesta>
    suspend fun votar(encuestaId: Int, opcion: Int): Result<Encuesta>
    /**
     * The nullable Boolean gives callers three states to handle: true, false and null.
     */
    suspend fun getMicrofonoStatus(): Boolean?
    suspend fun getSocialData(tipo: String, parentId: Int): SocialData?
    suspend fun postReaction(tipo: String, parentId: Int)
    suspend fun postComment(tipo: String, parentId: Int, usuario: String, comentario: String)
    suspend fun getReportes(): List<ReporteCiudadano>
    suspend fun sendReporte(context: Context, nombre: String, descripcion: String, imageUri: Uri?): Boolean
    suspend fun getSelfies(): List<Selfie>
    suspend fun sendSelfie(context: Context, nombre: String, imageUri: Uri): Boolean
    suspend fun sendAudio(nombre: String, file: File, durationSeconds: Int): Pair<Boolean, String>
}
