/*
 * Holds the social screen's state as read-only StateFlows, each backed by a private
 * MutableStateFlow, and fills them by launching coroutines in viewModelScope that call an
 * ISocialRepository. Load methods set a loading flag, store the repository result, then clear the
 * flag. Send methods report their outcome through a callback and reload the matching list only on
 * success. Reactions and comments share one map keyed by type and parent id, and each reaction or
 * comment re-fetches its entry afterwards.
 */
package com.calteto.pampa.presentation

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.pampa.data.repository.SocialRepositoryImpl
import com.calteto.pampa.domain.models.Encuesta
import com.calteto.pampa.domain.models.ReporteCiudadano
import com.calteto.pampa.domain.models.Selfie
import com.calteto.pampa.domain.models.SocialData
import com.calteto.pampa.domain.repository.ISocialRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Built without an argument, each instance creates its own SocialRepositoryImpl; any other
 * ISocialRepository can be passed instead.
 */
class SocialViewModel(
    private val socialRepository: ISocialRepository = SocialRepositoryImpl()
) : ViewModel() {

    /**
     * The mic is reported enabled until checkMicStatus returns; null means its status is unknown.
     */
    private val _isMicEnabled = MutableStateFlow<Boolean?>(true)
    val isMicEnabled: StateFlow<Boolean?> = _isMicEnabled.asStateFlow()

    /**
     * Loading flags start true, so they read as loading until the first matching load finishes.
     */
    private val _isLoadingMicStatus = MutableStateFlow(true)
    val isLoadingMicStatus: StateFlow<Boolean> = _isLoadingMicStatus.asStateFlow()

    private val _reportes = MutableStateFlow<List<ReporteCiudadano>>(emptyList())
    val reportes: StateFlow<List<ReporteCiudadano>> = _reportes.asStateFlow()

    private val _isLoadingReportes = MutableStateFlow(true)
    val isLoadingReportes: StateFlow<Boolean> = _isLoadingReportes.asStateFlow()

    private val _selfies = MutableStateFlow<List<Selfie>>(emptyList())
    val selfies: StateFlow<List<Selfie>> = _selfies.asStateFlow()

    private val _isLoadingSelfies = MutableStateFlow(true)
    val isLoadingSelfies: StateFlow<Boolean> = _isLoadingSelfies.asStateFlow()

    private val _encuestaActiva = MutableStateFlow<Encuesta?>(null)
    val encuestaActiva: StateFlow<Encuesta?> = _encuestaActiva.asStateFlow()

    private val _encuestaError = MutableStateFlow<String?>(null)
    val encuestaError: StateFlow<String?> = _encuestaError.asStateFlow()

    /**
     * Keys join type and parent id with a dash: tipo "a" and parentId 7 give "a-7".
     */
    private val _socialInteractions = MutableStateFlow<Map<String, SocialData>>(emptyMap())
    val socialInteractions: StateFlow<Map<String, SocialData>> = _socialInteractions.asStateFlow()

    fun checkMicStatus() {
        viewModelScope.launch {
            _isLoadingMicStatus.value = true
            // The repository result replaces the initial true, which may turn the status to null.
            _isMicEnabled.value = socialRepository.getMicrofonoStatus()
            _isLoadingMicStatus.value = false
        }
    }

    fun sendAudio(nombre: String, file: File, durationSeconds: Int, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so onResult is called on the main
            // thread.
            val (success, message) = socialRepository.sendAudio(nombre, file, durationSeconds)
            onResult(success, message)
        }
    }

    fun loadReportes() {
        viewModelScope.launch {
            _isLoadingReportes.value = true
            _reportes.value = socialRepository.getReportes()
            _isLoadingReportes.value = false
        }
    }

    fun sendReporte(context: Context, nombre: String, descripcion: String, imageUri: Uri?, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val success = socialRepository.sendReporte(context, nombre, descripcion, imageUri)
            if (success) {
                // loadReportes starts its own coroutine, so onResult below fires before the
                // refreshed list arrives.
                loadReportes()
            }
            onResult(success)
        }
    }

    fun loadSelfies() {
        viewModelScope.launch {
            _isLoadingSelfies.value = true
            _selfies.value = socialRepository.getSelfies()
            _isLoadingSelfies.value = false
        }
    }

    fun sendSelfies(context: Context, nombre: String, uris: List<Uri>, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Uploads run one after another, and a failed one does not stop the rest. One failure
            // among three makes the result false and skips the reload. An empty list gives true
            // and still reloads the selfies.
            var allSuccess = true
            for (uri in uris) {
                val success = socialRepository.sendSelfie(context, nombre, uri)
                if (!success) allSuccess = false
            }
            if (allSuccess) {
                loadSelfies()
            }
            onResult(allSuccess)
        }
    }

    fun loadEncuesta() {
        viewModelScope.launch {
            // After a load exactly one of the poll and its error message is set: success clears
            // the error, and failure clears the poll.
            socialRepository.getEncuestaActiva().fold(
                onSuccess = {
                    _encuestaActiva.value = it
                    _encuestaError.value = null
                },
                onFailure = {
                    _encuestaActiva.value = null
                    _encuestaError.value = it.message ?: "No hay encuestas activas"
                }
            )
        }
    }

    fun votar(encuestaId: Int, opcion: Int) {
        viewModelScope.launch {
            socialRepository.votar(encuestaId, opcion).fold(
                onSuccess = { _encuestaActiva.value = it },
                onFailure = { _encuestaError.value = it.message }
            )
        }
    }

    fun loadSocialData(tipo: String, parentId: Int) {
        viewModelScope.launch {
            val data = socialRepository.getSocialData(tipo, parentId)
            // A null result leaves any cached entry for this key as it was.
            if (data != null) {
                // A new map is assigned instead of mutating the old one, because StateFlow emits
                // only when the new value differs by equals.
                val current = _socialInteractions.value.toMutableMap()
                current["$tipo-$parentId"] = data
                _socialInteractions.value = current
            }
        }
    }

    fun toggleReaction(tipo: String, parentId: Int) {
        viewModelScope.launch {
            // Local optimistic update
            val current = _socialInteractions.value[ "$tipo-$parentId" ]
            // Only an entry that is already cached gets the local bump, and the bump is always one
            // like. The re-fetch below replaces it, but if that fetch returns null the bumped
            // count stays.
            if (current != null) {
                 val updated = _socialInteractions.value.toMutableMap()
                 updated["$tipo-$parentId"] = current.copy(likes = current.likes + 1)
                 _socialInteractions.value = updated
            }
            
            // The result of postReaction is not checked, so the re-fetch runs whether or not the
            // reaction was stored.
            socialRepository.postReaction(tipo, parentId)
            // Re-fetch to ensure sync
            loadSocialData(tipo, parentId)
        }
    }

    fun postComment(tipo: String, parentId: Int, usuario: String, comentario: String) {
        viewModelScope.launch {
            // As with reactions, the re-fetch runs even if posting the comment failed.
            socialRepository.postComment(tipo, parentId, usuario, comentario)
            // Re-fetch to show new comment
            loadSocialData(tipo, parentId)
        }
    }
}
