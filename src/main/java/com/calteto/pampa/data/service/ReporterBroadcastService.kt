/*
 * Runs live microphone broadcasting as a foreground service driven by Intent actions: the
 * companion helpers build START, STOP, TOGGLE_MUTE and UPDATE_LEVELS intents, and onStartCommand
 * dispatches them. handleStart tears down any previous session, publishes CONNECTING, enters the
 * foreground and creates a WebcastAudioStreamer whose callbacks feed state changes and VU levels
 * into one MutableStateFlow. That flow sits in the companion object, so the UI reads it without
 * binding, and it outlives any single service instance. Reaching ON_AIR starts a one-second
 * elapsed timer, while ERROR, IDLE or STOP take the service out of the foreground and stop it.
 */
package com.calteto.pampa.data.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.calteto.pampa.MainActivity
import com.calteto.pampa.R
import com.calteto.pampa.domain.models.AudioQuality
import com.calteto.pampa.domain.models.BroadcastMode
import com.calteto.pampa.domain.models.BroadcastState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Foreground service que hospeda WebcastAudioStreamer: mantiene el micrófono
 * y el WebSocket vivos aunque pongan el teléfono en el bolsillo.
 *
 * Comandos vía Intent:
 *   - ACTION_START : inicia transmisión. Extras: EXTRA_USERNAME,
 *                    EXTRA_PASSWORD, EXTRA_WSS_URL, EXTRA_MODE, EXTRA_QUALITY.
 *                    Extras opcionales: EXTRA_MUSIC_LEVEL, EXTRA_MIC_GAIN.
 *   - ACTION_STOP  : detiene todo y cierra el servicio.
 *   - ACTION_TOGGLE_MUTE : silencia/activa el micrófono sin cortar la sesión.
 *   - ACTION_UPDATE_LEVELS : actualiza caliente el volumen del bed y la
 *                    ganancia del micro (mientras se transmite) SIN
 *                    reconectar. Extras: EXTRA_MUSIC_LEVEL, EXTRA_MIC_GAIN.
 *
 * Estado en vivo (vu-meter, modo, calidad, mute, contador) se expone como
 * StateFlow estático para que el ViewModel/UI lo consuma sin necesidad de
 * binder.
 */
class ReporterBroadcastService : Service() {

    companion object {
        const val ACTION_START = "com.calteto.pampa.action.REPORTER_START"
        const val ACTION_STOP = "com.calteto.pampa.action.REPORTER_STOP"
        const val ACTION_TOGGLE_MUTE = "com.calteto.pampa.action.REPORTER_TOGGLE_MUTE"
        const val ACTION_UPDATE_LEVELS = "com.calteto.pampa.action.REPORTER_UPDATE_LEVELS"

        const val EXTRA_USERNAME = "extra_username"
        const val EXTRA_PASSWORD = "extra_password"
        const val EXTRA_WSS_URL = "extra_wss_url"
        const val EXTRA_MODE = "extra_mode"
        const val EXTRA_QUALITY = "extra_quality"
        const val EXTRA_MUSIC_LEVEL = "extra_music_level"
        const val EXTRA_MIC_GAIN = "extra_mic_gain"

        /**
         * One notification id is shared by startForegroundCompat and updateNotification, so every
         * later notify replaces the foreground notification instead of adding a second one.
         */
        private const val CHANNEL_ID = "radio_lider_reporter_live_channel"
        private const val NOTIFICATION_ID = 4047

        /**
         * Process-wide state: handleStart replaces it whole, while callbacks, mute, stop and
         * clearError patch it with copy, so fields not named in a patch keep their last values.
         */
        private val _liveState = MutableStateFlow(BroadcastLiveState())
        val liveState: StateFlow<BroadcastLiveState> = _liveState.asStateFlow()

        /**
         * Mode and quality travel as enum names and are parsed back with valueOf in
         * onStartCommand. On Android O and later startForegroundService requires the service to
         * call startForeground soon after, which handleStart does before creating the streamer.
         */
        fun startBroadcast(
            context: Context,
            username: String,
            password: String,
            wssUrl: String,
            mode: BroadcastMode,
            quality: AudioQuality,
            musicBedLevel: Float = 0.04f,
            micGain: Float = 1.45f
        ) {
            val intent = Intent(context, ReporterBroadcastService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_USERNAME, username)
                putExtra(EXTRA_PASSWORD, password)
                putExtra(EXTRA_WSS_URL, wssUrl)
                putExtra(EXTRA_MODE, mode.name)
                putExtra(EXTRA_QUALITY, quality.name)
                putExtra(EXTRA_MUSIC_LEVEL, musicBedLevel)
                putExtra(EXTRA_MIC_GAIN, micGain)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Actualiza caliente el volumen de la música de fondo y la ganancia
         * del micrófono mientras se está transmitiendo. No requiere
         * reconectar el WebSocket ni relanzar el stream.
         *
         * Solo envía el intent si la transmisión está conectando o al aire.
         */
        fun updateLevels(
            context: Context,
            musicBedLevel: Float,
            micGain: Float
        ) {
            // In IDLE or ERROR nothing is sent, so levels chosen before a session starts must be
            // passed to startBroadcast instead.
            if (_liveState.value.state != BroadcastState.ON_AIR &&
                _liveState.value.state != BroadcastState.CONNECTING
            ) return

            val intent = Intent(context, ReporterBroadcastService::class.java).apply {
                action = ACTION_UPDATE_LEVELS
                putExtra(EXTRA_MUSIC_LEVEL, musicBedLevel)
                putExtra(EXTRA_MIC_GAIN, micGain)
            }
            context.startService(intent)
        }

        fun stopBroadcast(context: Context) {
            val intent = Intent(context, ReporterBroadcastService::class.java).apply {
                action = ACTION_STOP
            }
            // If the service is not running this creates it, and handleStop then runs with a null
            // streamer, resets the state and stops the service again.
            context.startService(intent)
        }

        fun toggleMute(context: Context) {
            val intent = Intent(context, ReporterBroadcastService::class.java).apply {
                action = ACTION_TOGGLE_MUTE
            }
            context.startService(intent)
        }

        /**
         * Only ERROR falls back to IDLE; any other state keeps its value and just loses the
         * message, so an ON_AIR session with a message stays ON_AIR.
         */
        fun clearError() {
            _liveState.update {
                if (it.state == BroadcastState.ERROR) it.copy(state = BroadcastState.IDLE, errorMessage = null)
                else it.copy(errorMessage = null)
            }
        }
    }

    /**
     * Main dispatcher means the timer updates run on the main thread; the scope is cancelled only
     * in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Null before the first START and after STOP; handleStart replaces it on every START.
     */
    private var streamer: WebcastAudioStreamer? = null
    private var timerJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * A null intent or an unknown action does nothing. START_NOT_STICKY tells the system not to
     * recreate the service after killing it, so a killed broadcast stays down until a new START.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A missing extra yields the default name, and an unknown name makes valueOf
                // throw, which runCatching turns into the same REPORTERO_DUCKING default.
                val mode = runCatching {
                    BroadcastMode.valueOf(
                        intent.getStringExtra(EXTRA_MODE) ?: BroadcastMode.REPORTERO_DUCKING.name
                    )
                }.getOrDefault(BroadcastMode.REPORTERO_DUCKING)
                // Missing credentials become empty strings; a missing or blank URL falls back to
                // the URL tied to the parsed mode.
                handleStart(
                    user = intent.getStringExtra(EXTRA_USERNAME).orEmpty(),
                    pass = intent.getStringExtra(EXTRA_PASSWORD).orEmpty(),
                    wssUrl = intent.getStringExtra(EXTRA_WSS_URL)
                        ?.takeIf { it.isNotBlank() }
                        ?: mode.wssUrl,
                    mode = mode,
                    quality = runCatching {
                        AudioQuality.valueOf(
                            intent.getStringExtra(EXTRA_QUALITY) ?: AudioQuality.RURAL_64.name
                        )
                    }.getOrDefault(AudioQuality.RURAL_64),
                    musicLevel = intent.getFloatExtra(
                        EXTRA_MUSIC_LEVEL, 0.04f
                    ),
                    micGain = intent.getFloatExtra(
                        EXTRA_MIC_GAIN, 1.45f
                    )
                )
            }
            ACTION_STOP -> handleStop()
            ACTION_TOGGLE_MUTE -> handleToggleMute()
            // Levels go straight to the streamer; with no session the safe calls skip both
            // setters. The fallback values match the defaults of startBroadcast.
            ACTION_UPDATE_LEVELS -> {
                val music = intent.getFloatExtra(
                    EXTRA_MUSIC_LEVEL, 0.04f
                )
                val mic = intent.getFloatExtra(
                    EXTRA_MIC_GAIN, 1.45f
                )
                streamer?.setMusicBedLevel(music)
                streamer?.setMicGain(mic)
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun handleStart(
        user: String,
        pass: String,
        wssUrl: String,
        mode: BroadcastMode,
        quality: AudioQuality,
        musicLevel: Float,
        micGain: Float
    ) {
        // Si ya hay una sesión activa, limpiarla para evitar dobles WebSockets.
        streamer?.stop()
        // The old streamer is stopped and the timer cancelled before the state is replaced, so no
        // stale callback counting or session overlaps the new one.
        timerJob?.cancel()

        // A fresh object rather than copy, so elapsed time, mute, VU level and error message
        // return to BroadcastLiveState's defaults for the new session.
        _liveState.value = BroadcastLiveState(
            state = BroadcastState.CONNECTING,
            activeMode = mode,
            activeQuality = quality
        )

        val notification = buildNotification(
            title = "Conectando con AzuraCast...",
            subtitle = "${mode.title} · ${quality.label}"
        )
        // Must come before any network work so the startForegroundService deadline is met even if
        // connecting is slow.
        startForegroundCompat(notification)

        streamer = WebcastAudioStreamer(
            onStateChanged = { newState, message ->
                _liveState.update {
                    // VU level survives only ON_AIR; any other state zeroes it. The message is
                    // overwritten on every change, including with null.
                    val nextLevel = if (newState == BroadcastState.ON_AIR) it.vuLevel else 0f
                    it.copy(state = newState, errorMessage = message, vuLevel = nextLevel)
                }
                when (newState) {
                    BroadcastState.ON_AIR -> {
                        // Called after the state update above on purpose: the timer loop runs only
                        // while the state is ON_AIR, so starting it first would exit at once.
                        startElapsedTimer()
                        updateNotification(
                            "AL AIRE · Emisora Aurora 88.5",
                            "${mode.title} · Micrófono activo"
                        )
                    }
                    // Leaving the foreground and stopping the service leads to onDestroy, which
                    // stops this streamer and cancels the scope.
                    BroadcastState.ERROR, BroadcastState.IDLE -> {
                        timerJob?.cancel()
                        stopForegroundAndSelf()
                    }
                    else -> Unit
                }
            },
            onVuLevel = { level ->
                _liveState.update { it.copy(vuLevel = level) }
            }
        )

        // Live metadata is sent only in LOCUTOR_CABINA mode; bitrate comes from the chosen
        // quality.
        streamer?.start(
            wssUrl = wssUrl,
            username = user,
            password = pass,
            bitrateBps = quality.bitrateBps,
            sendLiveMetadata = mode == BroadcastMode.LOCUTOR_CABINA,
            initialMusicBedLevel = musicLevel,
            initialMicGain = micGain
        )
    }

    private fun handleToggleMute() {
        // The new mute value is derived from the shared flow, not the streamer, so the flag flips
        // even when no streamer exists.
        val currentlyMuted = _liveState.value.isMuted
        val newMuted = !currentlyMuted
        streamer?.setMuted(newMuted)
        // Muting zeroes the VU level at once; unmuting keeps the last value until the next
        // onVuLevel callback.
        _liveState.update {
            it.copy(
                isMuted = newMuted,
                vuLevel = if (newMuted) 0f else it.vuLevel
            )
        }
        val state = _liveState.value
        updateNotification(
            title = "AL AIRE · Emisora Aurora 88.5",
            subtitle = "${state.activeMode.title} · " +
                    if (newMuted) "Micrófono silenciado" else "Micrófono activo"
        )
    }

    /**
     * activeMode and activeQuality are kept, so the UI can still show the last session's settings
     * after stopping.
     */
    private fun handleStop() {
        timerJob?.cancel()
        streamer?.stop()
        streamer = null
        _liveState.update {
            it.copy(
                state = BroadcastState.IDLE,
                elapsedSeconds = 0,
                vuLevel = 0f,
                isMuted = false,
                errorMessage = null
            )
        }
        stopForegroundAndSelf()
    }

    /**
     * Delay comes first and the state is checked again before counting, so a session that leaves
     * ON_AIR mid-second is not credited; ON_AIR for 3.5 seconds ends at 3.
     */
    private fun startElapsedTimer() {
        timerJob?.cancel()
        timerJob = serviceScope.launch {
            while (_liveState.value.state == BroadcastState.ON_AIR) {
                delay(1_000)
                if (_liveState.value.state == BroadcastState.ON_AIR) {
                    _liveState.update { it.copy(elapsedSeconds = it.elapsedSeconds + 1) }
                }
            }
        }
    }

    private fun startForegroundCompat(notification: Notification) {
        // From Android R the microphone foreground type is passed so the service may keep
        // capturing audio in the background; older versions use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun stopForegroundAndSelf() {
        // STOP_FOREGROUND_REMOVE also removes the notification, so no stale ongoing notification
        // remains after stopSelf.
        @Suppress("DEPRECATION")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun updateNotification(title: String, subtitle: String) {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.notify(NOTIFICATION_ID, buildNotification(title, subtitle))
    }

    private fun buildNotification(title: String, subtitle: String): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct; FLAG_IMMUTABLE
        // prevents other apps from changing their intents.
        val openPending = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The notification's stop button goes through onStartCommand exactly like stopBroadcast,
        // ending in handleStop.
        val stopIntent = Intent(this, ReporterBroadcastService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPending = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Ongoing keeps the notification from being swiped away while the service is in the
        // foreground; low priority matches the channel's low importance.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setSmallIcon(R.drawable.radio_logo_new)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(openPending)
            .addAction(
                android.R.drawable.ic_media_pause,
                "Cortar al aire",
                stopPending
            )
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O; creating a channel with an existing id
        // does not create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Transmisión de Reporteros en Vivo",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Mantiene el micrófono al aire conectado con Emisora Aurora 88.5"
                setShowBadge(false)
            }
            val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(channel)
        }
    }

    /**
     * Cancelling the scope ends the timer coroutine; stopping the streamer here covers ERROR and
     * IDLE exits that stop the service without clearing the streamer field.
     */
    override fun onDestroy() {
        timerJob?.cancel()
        streamer?.stop()
        serviceScope.cancel()
        super.onDestroy()
    }
}
