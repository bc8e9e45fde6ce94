/*
 * Holds a reporter's login session, station status and mixer settings as StateFlows for the UI,
 * and passes broadcast commands to ReporterBroadcastService, whose liveState is exposed here as
 * broadcastState. The session is restored from storage by ensureSessionLoaded and checked again
 * with the panel in the background, replaced by login, and cleared by logout, which first stops a
 * broadcast that is on air or connecting. Mode and quality only change while the broadcast is IDLE
 * or ERROR, and a session without puedeAireTotal is held to REPORTERO_DUCKING. Mixer levels are
 * clamped, saved to SharedPreferences on each change and pushed to the service, with music-bed
 * pushes throttled.
 */
package com.calteto.pampa.presentation

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.pampa.data.repository.ReporterAuthResult
import com.calteto.pampa.data.repository.ReporterRepository
import com.calteto.pampa.data.service.BroadcastLiveState
import com.calteto.pampa.data.service.ReporterBroadcastService
import com.calteto.pampa.domain.models.AudioQuality
import com.calteto.pampa.domain.models.BroadcastMode
import com.calteto.pampa.domain.models.BroadcastState
import com.calteto.pampa.domain.models.ReporterSession
import com.calteto.pampa.domain.models.StationLiveStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReporterViewModel(
    private val repository: ReporterRepository = ReporterRepository()
) : ViewModel() {

    private val _session = MutableStateFlow<ReporterSession?>(null)
    val session: StateFlow<ReporterSession?> = _session.asStateFlow()

    private val _isAuthenticating = MutableStateFlow(false)
    val isAuthenticating: StateFlow<Boolean> = _isAuthenticating.asStateFlow()

    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError.asStateFlow()

    private val _stationStatus = MutableStateFlow<StationLiveStatus?>(null)
    val stationStatus: StateFlow<StationLiveStatus?> = _stationStatus.asStateFlow()

    private val _isRefreshingStatus = MutableStateFlow(false)
    val isRefreshingStatus: StateFlow<Boolean> = _isRefreshingStatus.asStateFlow()

    /**
     * Default mode, and also the mode forced back whenever a session lacks puedeAireTotal or the
     * user logs out.
     */
    private val _selectedMode = MutableStateFlow(BroadcastMode.REPORTERO_DUCKING)
    val selectedMode: StateFlow<BroadcastMode> = _selectedMode.asStateFlow()

    private val _selectedQuality = MutableStateFlow(AudioQuality.RURAL_64)
    val selectedQuality: StateFlow<AudioQuality> = _selectedQuality.asStateFlow()

    /**
     * Both defaults equal the fallback values read in ensureSessionLoaded and lie inside the clamp
     * ranges used there and in the setters: 0 to 0.25 for music bed, 1 to 2.2 for mic gain.
     */
    private val _musicBedLevel = MutableStateFlow(0.04f)
    val musicBedLevel: StateFlow<Float> = _musicBedLevel.asStateFlow()

    private val _micGain = MutableStateFlow(1.45f)
    val micGain: StateFlow<Float> = _micGain.asStateFlow()

    /**
     * Wall-clock time of the last level push from setMusicBedLevel; starting at 0 means the first
     * call always sends.
     */
    private var lastLevelSyncMs: Long = 0L

    val broadcastState: StateFlow<BroadcastLiveState> = ReporterBroadcastService.liveState

    /**
     * Makes the restore run once per ViewModel; logout does not reset it, so later calls only
     * refresh station status.
     */
    private var sessionLoaded = false

    fun ensureSessionLoaded(context: Context) {
        if (!sessionLoaded) {
            sessionLoaded = true
            val prefs = context.getSharedPreferences("radio_lider_mixer_prefs", Context.MODE_PRIVATE)
            // Stored values are clamped again, so a stored 0.4 becomes 0.25 and a stored 3.0
            // becomes 2.2.
            _musicBedLevel.value = prefs.getFloat("music_bed_level", 0.04f).coerceIn(0f, 0.25f)
            _micGain.value = prefs.getFloat("mic_gain", 1.45f).coerceIn(1f, 2.2f)
            val saved = repository.loadSession(context)
            _session.value = saved
            if (saved != null) {
                if (!saved.puedeAireTotal) {
                    _selectedMode.value = BroadcastMode.REPORTERO_DUCKING
                }
                // The saved session is published before the panel answers, so the UI shows it
                // right away and may then lose it if the check fails.
                revalidateSessionInBackground(context, saved)
            }
        }
        refreshStationStatus()
    }

    private fun revalidateSessionInBackground(context: Context, current: ReporterSession) {
        viewModelScope.launch {
            // Success re-saves and republishes the session. ForbiddenRole and InvalidCredentials
            // log out. NetworkError keeps the stored session untouched.
            when (val result = repository.verifySessionWithPanel(current)) {
                is ReporterAuthResult.Success -> {
                    repository.saveSession(context, result.session)
                    _session.value = result.session
                    if (!result.session.puedeAireTotal) {
                        _selectedMode.value = BroadcastMode.REPORTERO_DUCKING
                    }
                }
                is ReporterAuthResult.ForbiddenRole -> {
                    // The error is set after logout because logout nulls loginError; swapping the
                    // order would erase the message.
                    logout(context)
                    _loginError.value = result.message
                }
                is ReporterAuthResult.InvalidCredentials -> {
                    logout(context)
                    _loginError.value = result.message
                }
                is ReporterAuthResult.NetworkError -> {
                    // Offline: mantener sesión guardada (última validación válida).
                }
            }
        }
    }

    fun login(
        context: Context,
        email: String,
        password: String,
        rememberMe: Boolean
    ) {
        // Ignores a new login while one is still running.
        if (_isAuthenticating.value) return
        viewModelScope.launch {
            _isAuthenticating.value = true
            _loginError.value = null

            // Every result branch falls through to the reset of _isAuthenticating below, and only
            // Success changes the session.
            when (val result = repository.loginWithRadioPanel(email, password, rememberMe)) {
                is ReporterAuthResult.Success -> {
                    repository.saveSession(context, result.session)
                    _session.value = result.session
                    if (!result.session.puedeAireTotal) {
                        _selectedMode.value = BroadcastMode.REPORTERO_DUCKING
                    }
                    // Station status is fetched again once a login succeeds.
                    refreshStationStatus()
                }
                is ReporterAuthResult.InvalidCredentials -> {
                    _loginError.value = result.message
                }
                is ReporterAuthResult.ForbiddenRole -> {
                    _loginError.value = result.message
                }
                is ReporterAuthResult.NetworkError -> {
                    _loginError.value = result.message
                }
            }

            _isAuthenticating.value = false
        }
    }

    fun logout(context: Context) {
        // Only an ON_AIR or CONNECTING broadcast is stopped; other states are left to the service.
        if (broadcastState.value.state == BroadcastState.ON_AIR ||
            broadcastState.value.state == BroadcastState.CONNECTING
        ) {
            ReporterBroadcastService.stopBroadcast(context)
        }
        repository.clearSession(context)
        _session.value = null
        _loginError.value = null
        _selectedMode.value = BroadcastMode.REPORTERO_DUCKING
    }

    fun clearLoginError() {
        _loginError.value = null
    }

    fun refreshStationStatus() {
        // Each call launches its own fetch, so overlapping calls each set the flag and the first
        // to finish sets it back to false.
        viewModelScope.launch {
            _isRefreshingStatus.value = true
            _stationStatus.value = repository.fetchStationStatus()
            _isRefreshingStatus.value = false
        }
    }

    fun selectMode(mode: BroadcastMode) {
        // Without a session the call is ignored; LOCUTOR_CABINA is refused when puedeAireTotal is
        // false, and no mode changes while a broadcast is connecting or on air.
        val current = _session.value ?: return
        if (mode == BroadcastMode.LOCUTOR_CABINA && !current.puedeAireTotal) return
        if (broadcastState.value.state == BroadcastState.IDLE ||
            broadcastState.value.state == BroadcastState.ERROR
        ) {
            _selectedMode.value = mode
        }
    }

    fun selectQuality(quality: AudioQuality) {
        // Unlike selectMode this needs no session, but quality still cannot change mid-broadcast.
        if (broadcastState.value.state == BroadcastState.IDLE ||
            broadcastState.value.state == BroadcastState.ERROR
        ) {
            _selectedQuality.value = quality
        }
    }

    /**
     * @param forceSendNow true para enviar los niveles ya; si no, limita los envíos a uno cada 120 ms.
     */
    fun setMusicBedLevel(context: Context, level: Float, forceSendNow: Boolean = false) {
        // For example 0.3 is stored and sent as 0.25.
        val clamped = level.coerceIn(0f, 0.25f)
        _musicBedLevel.value = clamped
        // The value is saved before the throttle check, so storage always holds the latest level
        // even when the push is skipped.
        context.getSharedPreferences("radio_lider_mixer_prefs", Context.MODE_PRIVATE)
            .edit()
            .putFloat("music_bed_level", clamped)
            .apply()
        val now = System.currentTimeMillis()
        // With the last push at 1000 ms, a call at 1080 ms is skipped (80 < 120) and one at 1130
        // ms sends; a skipped value only reaches the service on a later call, on forceSendNow, or
        // through setMicGain, which sends the current music-bed level.
        if (forceSendNow || now - lastLevelSyncMs >= 120L) {
            lastLevelSyncMs = now
            ReporterBroadcastService.updateLevels(
                context = context,
                musicBedLevel = clamped,
                micGain = _micGain.value
            )
        }
    }

    fun setMicGain(context: Context, gain: Float) {
        // Mic gain is not throttled: each call saves and sends both levels.
        val clamped = gain.coerceIn(1f, 2.2f)
        _micGain.value = clamped
        context.getSharedPreferences("radio_lider_mixer_prefs", Context.MODE_PRIVATE)
            .edit()
            .putFloat("mic_gain", clamped)
            .apply()
        ReporterBroadcastService.updateLevels(
            context = context,
            musicBedLevel = _musicBedLevel.value,
            micGain = clamped
        )
    }

    fun startBroadcast(context: Context) {
        val current = _session.value ?: return
        // The mode is worked out again at start, so a session without puedeAireTotal always
        // broadcasts in REPORTERO_DUCKING whatever selectedMode holds.
        val mode = if (current.puedeAireTotal) _selectedMode.value else BroadcastMode.REPORTERO_DUCKING
        // Only LOCUTOR_CABINA uses wssLocutor; any other mode goes to wssReportero.
        val wss = if (mode == BroadcastMode.LOCUTOR_CABINA) current.wssLocutor else current.wssReportero
        // The session's DJ credentials and the current quality and levels are all passed to the
        // service as the broadcast starts.
        ReporterBroadcastService.startBroadcast(
            context = context,
            username = current.djUsername,
            password = current.djPassword,
            wssUrl = wss,
            mode = mode,
            quality = _selectedQuality.value,
            musicBedLevel = _musicBedLevel.value,
            micGain = _micGain.value
        )
    }

    fun stopBroadcast(context: Context) {
        // Unlike logout, this stops the broadcast whatever its current state.
        ReporterBroadcastService.stopBroadcast(context)
    }

    fun toggleMute(context: Context) {
        ReporterBroadcastService.toggleMute(context)
    }

    fun clearBroadcastError() {
        ReporterBroadcastService.clearError()
    }
}
