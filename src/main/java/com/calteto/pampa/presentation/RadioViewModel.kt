/*
 * Holds the screen state for a radio app: four lists of BloggerPost items (noticias, fiestas,
 * publicidad, programacion) fetched through IRadioRepository, plus the playing flag, the current
 * song title and its album art URL. Each value lives in a private MutableStateFlow exposed
 * read-only, so only this class writes it. Construction starts loadData, which fetches all four
 * lists in parallel, and the refresh methods fetch again on demand. A song title reported by the
 * caller triggers an album art lookup whose result is dropped if the title has changed in the
 * meantime.
 */
package com.calteto.pampa.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.pampa.data.repository.RadioRepositoryImpl
import com.calteto.pampa.domain.models.BloggerPost
import com.calteto.pampa.domain.repository.IRadioRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * When no repository is passed, the default argument builds a RadioRepositoryImpl.
 */
class RadioViewModel(
    private val radioRepository: IRadioRepository = RadioRepositoryImpl()
) : ViewModel() {

    // Blogger state
    private val _noticias = MutableStateFlow<List<BloggerPost>>(emptyList())
    val noticias: StateFlow<List<BloggerPost>> = _noticias.asStateFlow()

    private val _isLoadingNoticias = MutableStateFlow(false)
    val isLoadingNoticias: StateFlow<Boolean> = _isLoadingNoticias.asStateFlow()

    private val _noticiasError = MutableStateFlow<String?>(null)
    val noticiasError: StateFlow<String?> = _noticiasError.asStateFlow()

    private val _fiestas = MutableStateFlow<List<BloggerPost>>(emptyList())
    val fiestas: StateFlow<List<BloggerPost>> = _fiestas.asStateFlow()

    private val _isLoadingFiestas = MutableStateFlow(false)
    val isLoadingFiestas: StateFlow<Boolean> = _isLoadingFiestas.asStateFlow()

    private val _fiestasError = MutableStateFlow<String?>(null)
    val fiestasError: StateFlow<String?> = _fiestasError.asStateFlow()

    private val _publicidad = MutableStateFlow<List<BloggerPost>>(emptyList())
    val publicidad: StateFlow<List<BloggerPost>> = _publicidad.asStateFlow()

    private val _programacion = MutableStateFlow<List<BloggerPost>>(emptyList())
    val programacion: StateFlow<List<BloggerPost>> = _programacion.asStateFlow()

    // Playback state
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * updateSongTitle rejects titles containing "RADIO LIDER", so this placeholder is replaced
     * only by some other title.
     */
    private val _songTitle = MutableStateFlow("RADIO LIDER YAUYOS")
    val songTitle: StateFlow<String> = _songTitle.asStateFlow()

    private val _albumArtUrl = MutableStateFlow<String?>(null)
    val albumArtUrl: StateFlow<String?> = _albumArtUrl.asStateFlow()

    /**
     * These are set only on a successful fetch, and failures leave them unchanged. Starting at 0
     * makes the first staleness check true, because the current time minus 0 exceeds any window.
     */
    private var lastNoticiasSyncMs: Long = 0L
    private var lastFiestasSyncMs: Long = 0L

    init {
        loadData()
    }

    private fun loadData() {
        viewModelScope.launch {
            coroutineScope {
                // The four requests run concurrently. The two internal fetches record their own
                // errors, while a failed publicidad or programacion result is ignored and leaves
                // that list as it was.
                val jobNoticias = async { fetchNoticiasInternal() }
                val jobFiestas = async { fetchFiestasInternal() }
                val jobPub = async { radioRepository.fetchPublicidadResult() }
                val jobProg = async { radioRepository.fetchProgramacionResult() }

                jobNoticias.await()
                jobFiestas.await()
                jobPub.await().onSuccess { _publicidad.value = it }
                jobProg.await().onSuccess { _programacion.value = it }
            }
        }
    }

    /** Fetches posts if forced, stale, empty or after an error, unless a fetch is already running. */
    fun refreshNoticias(force: Boolean = false) {
        // Example: with lastNoticiasSyncMs = 1_000_000 and a current time of 1_061_000, the
        // difference is 61_000, which is over 60_000, so a fetch is due even when posts are
        // present and no error is set.
        val staleDue = System.currentTimeMillis() - lastNoticiasSyncMs > 60_000
        val shouldFetch = force || staleDue || _noticias.value.isEmpty() || _noticiasError.value != null
        if (!shouldFetch || _isLoadingNoticias.value) return
        viewModelScope.launch { fetchNoticiasInternal() }
    }

    /** Fetches posts if forced, stale, empty or after an error, unless a fetch is already running. */
    fun refreshFiestas(force: Boolean = false) {
        // Fiestas use a 90-second window instead of the 60 seconds used for noticias.
        val staleDue = System.currentTimeMillis() - lastFiestasSyncMs > 90_000
        val shouldFetch = force || staleDue || _fiestas.value.isEmpty() || _fiestasError.value != null
        if (!shouldFetch || _isLoadingFiestas.value) return
        viewModelScope.launch { fetchFiestasInternal() }
    }

    fun refreshProgramacion() {
        // There is no staleness check here: once loaded, the list is never refetched by this
        // method. A failure keeps the list empty, so the next call tries again.
        if (_programacion.value.isNotEmpty()) return
        viewModelScope.launch {
            radioRepository.fetchProgramacionResult().onSuccess { _programacion.value = it }
        }
    }

    private suspend fun fetchNoticiasInternal() {
        _isLoadingNoticias.value = true
        // An error message is set only when there are no posts to show. After a failed refresh,
        // existing posts stay visible and the error stays null.
        _noticiasError.value = null
        radioRepository.fetchNoticiasResult()
            .onSuccess {
                _noticias.value = it
                lastNoticiasSyncMs = System.currentTimeMillis()
            }
            .onFailure { e ->
                if (_noticias.value.isEmpty())
                    _noticiasError.value = e.message ?: "Error al conectar con la web"
            }
        // This runs after either outcome of the returned Result, so the loading flag returns to
        // false on success or failure.
        _isLoadingNoticias.value = false
    }

    private suspend fun fetchFiestasInternal() {
        _isLoadingFiestas.value = true
        _fiestasError.value = null
        radioRepository.fetchFiestasResult()
            .onSuccess {
                _fiestas.value = it
                lastFiestasSyncMs = System.currentTimeMillis()
            }
            .onFailure { e ->
                if (_fiestas.value.isEmpty())
                    _fiestasError.value = e.message ?: "Error al conectar con la web"
            }
        _isLoadingFiestas.value = false
    }

    fun setPlayingState(isPlaying: Boolean) { _isPlaying.value = isPlaying }

    fun updateSongTitle(title: String) {
        // Empty titles and any title containing "radio lider" in any letter case are ignored,
        // which keeps the previous title and album art.
        if (title.isNotEmpty() && !title.contains("RADIO LIDER", ignoreCase = true)) {
            _songTitle.value = title
            fetchAlbumArt(title)
        }
    }

    /** Looks up album art for the given title and keeps it only while that title is current. */
    private fun fetchAlbumArt(title: String) {
        viewModelScope.launch {
            // A null result leaves the previous art in place. The comparison discards a late
            // result for an older title, for example art for title A arriving after title B has
            // been set.
            radioRepository.searchAlbumArtUrl(title)?.let { if (title == _songTitle.value) _albumArtUrl.value = it }
        }
    }
}
