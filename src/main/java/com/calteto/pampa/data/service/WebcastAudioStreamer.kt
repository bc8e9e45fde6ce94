/*
 * Captures microphone audio, encodes it as stereo AAC and streams it to a WebSocket server in
 * bursts of ADTS frames, reporting connection state and a VU level through the two constructor
 * callbacks. start() opens the socket. Its listener sends a JSON hello with the credentials and
 * initial metadata, then launches a capture thread. That thread reads 16-bit mono PCM, shapes it
 * with BroadcastVocalProcessor, duplicates it to stereo, feeds MediaCodec and sends the
 * ADTS-wrapped output. The atomic isRunning flag is shared by the public methods, the socket
 * callbacks and the capture thread. The callbacks and stop() report a state only when they are the
 * one that clears it.
 */
package com.calteto.pampa.data.service

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Process
import com.calteto.pampa.domain.models.BroadcastState
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Both callbacks are invoked from the caller's thread, from OkHttp listener threads and from the
 * capture thread, so receivers cannot assume the main thread; onVuLevel gets values from 0 to 1
 * once per 1024-sample block, and 0 whenever audio stops or is muted.
 */
class WebcastAudioStreamer(
    private val onStateChanged: (BroadcastState, String?) -> Unit,
    private val onVuLevel: (Float) -> Unit
) {
    /**
     * One client per streamer, shared by every session that start() opens on this instance;
     * connect and write give up after 12 and 15 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // Crítico para streaming infinito
        .writeTimeout(15, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS) // Mantiene la conexión viva ante caídas de señal
        .build()

    /**
     * Set by start() and cleared by stop(), stopWithError() or a socket callback; the capture loop
     * polls it once per block, so clearing it is how every path ends the capture thread.
     */
    private val isRunning = AtomicBoolean(false)
    private val isMuted = AtomicBoolean(false)
    /**
     * Guards the single ON_AIR report per session; start() resets it and the capture loop claims
     * it with compareAndSet.
     */
    private val isOnAirNotified = AtomicBoolean(false)
    /**
     * Written from the caller's thread and read by the capture thread and socket listener, hence
     * volatile; kept within 0 to 0.25 by every writer.
     */
    @Volatile
    private var musicBedLevel: Float = 0.04f
    /**
     * Kept within 1.0 to 2.2 and sampled once per block, so a change applies from the next 1024
     * samples (about 23 ms).
     */
    @Volatile
    private var micGain: Float = 1.45f

    @Volatile
    private var webSocket: WebSocket? = null
    /**
     * The capture loop compares this reference with its own thread, so nulling or replacing it
     * makes an older thread exit on its next check.
     */
    @Volatile
    private var captureThread: Thread? = null

    companion object {
        /**
         * 256 KiB; at 128000 bps this is roughly 16 seconds of queued audio before bursts start
         * being dropped.
         */
        private const val MAX_WS_QUEUE_BYTES = 256 * 1024L
        private const val SAMPLE_RATE = 44_100
        private const val OUTPUT_CHANNELS = 2
        /**
         * 1024 mono samples per read is about 23.2 ms at 44100 Hz and fills 4096 bytes once
         * duplicated to stereo.
         */
        private const val SAMPLES_PER_READ = 1024
        /**
         * An AAC LC frame carries 1024 samples per channel, so six frames make each WebSocket
         * message about 139 ms of audio.
         */
        private const val ADTS_FRAMES_PER_PACKET = 6
    }

    /**
     * The capture loop reads the flag per block and sends zeros while muted, so the stream keeps
     * running with silence instead of pausing.
     */
    fun setMuted(muted: Boolean) {
        isMuted.set(muted)
        if (muted) {
            onVuLevel(0f)
        }
    }

    /**
     * Out-of-range input is clamped, for example 0.3 becomes 0.25; the new level is pushed to the
     * server at once only while a session is running, and otherwise it is sent on the next
     * connection.
     */
    fun setMusicBedLevel(level: Float) {
        musicBedLevel = level.coerceIn(0f, 0.25f)
        val socket = webSocket
        if (socket != null && isRunning.get()) {
            sendMusicLevelMetadata(socket, musicBedLevel)
        }
    }

    /**
     * For example 3.0 is stored as 2.2 and 0.5 as 1.0.
     */
    fun setMicGain(gain: Float) {
        micGain = gain.coerceIn(1.0f, 2.2f)
    }

    /**
     * Clamps again because the socket callbacks pass the stored field directly; Locale.US keeps a
     * dot as decimal separator, so 0.04 is sent as "0.040" on every device locale.
     */
    private fun sendMusicLevelMetadata(socket: WebSocket, level: Float) {
        try {
            val clamped = level.coerceIn(0f, 0.25f)
            val levelText = String.format(Locale.US, "%.3f", clamped)
            socket.send(
                JSONObject().apply {
                    put("type", "metadata")
                    put(
                        "data",
                        JSONObject().apply {
                            put("music_level", levelText)
                        }
                    )
                }.toString()
            )
        } catch (_: Exception) {
            // Ignoramos fallos temporales de metadata para no interrumpir el aire.
        }
    }

    @SuppressLint("MissingPermission")
    fun start(
        wssUrl: String,
        username: String,
        password: String,
        bitrateBps: Int,
        sendLiveMetadata: Boolean,
        initialMusicBedLevel: Float = 0.04f,
        initialMicGain: Float = 1.45f
    ) {
        // A second call while a session is running returns without any state callback.
        if (!isRunning.compareAndSet(false, true)) return
        
        // Reset so the new session reports ON_AIR once even if a previous session already did.
        isOnAirNotified.set(false)
        musicBedLevel = initialMusicBedLevel.coerceIn(0f, 0.25f)
        micGain = initialMicGain.coerceIn(1f, 2.2f)
        onStateChanged(BroadcastState.CONNECTING, null)

        val request = Request.Builder()
            .url(wssUrl)
            .addHeader("Sec-WebSocket-Protocol", "webcast")
            .build()

        // The listener below runs on OkHttp threads; the returned socket is stored so stop() and
        // stopWithError() can close it before the handshake completes.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(socket: WebSocket, response: Response) {
                // stop() may run before the handshake finishes; closing here keeps a cancelled
                // session from starting capture.
                if (!isRunning.get()) {
                    socket.close(1000, "Cancelado")
                    return
                }

                // 1. Enviar el saludo JSON de AzuraCast
                try {
                    val helloJson = JSONObject().apply {
                        put("type", "hello")
                        put("data", JSONObject().apply {
                            put("mime", "audio/aac")
                            put("user", username)
                            put("password", password)
                        })
                    }
                    socket.send(helloJson.toString())

                    // 2. Enviar metadatos iniciales o el nivel de la cama musical.
                    if (sendLiveMetadata) {
                        val metadataJson = JSONObject().apply {
                            put("type", "metadata")
                            put("data", JSONObject().apply {
                                put("title", "Despacho en Vivo - $username")
                                put("artist", "Emisora Ejemplo")
                            })
                        }
                        socket.send(metadataJson.toString())
                    } else {
                        sendMusicLevelMetadata(socket, musicBedLevel)
                    }

                    // 3. Iniciar bucle de extracción y compresión a ráfagas ADTS
                    startAudioCaptureLoop(socket, bitrateBps)
                } catch (e: Exception) {
                    // Any send or JSON failure here ends the session as ERROR before capture
                    // starts.
                    stopWithError("Error iniciando enlace: ${e.localizedMessage}")
                }
            }

            override fun onClosing(socket: WebSocket, code: Int, reason: String) {
                // Only the first of onClosing, onClosed, onFailure or stop() to clear isRunning
                // reports a state. Claimed before close(): OkHttp may call onClosed at once.
                val wasRunning = isRunning.getAndSet(false)
                socket.close(1000, null)
                if (wasRunning) {
                    onVuLevel(0f)
                    // Auth-like reasons and codes 1008 or 1011 are reported as rejected
                    // credentials; any other code except 1000 is an error carrying the server's
                    // reason, and a normal 1000 close becomes IDLE.
                    val errorMessage = when {
                        reason.lowercase().contains("auth") || code == 1011 || code == 1008 -> "Credenciales rechazadas por AzuraCast."
                        code != 1000 -> "Enlace cerrado por AzuraCast: $reason"
                        else -> null
                    }
                    if (errorMessage != null) {
                        onStateChanged(BroadcastState.ERROR, errorMessage)
                    } else {
                        onStateChanged(BroadcastState.IDLE, null)
                    }
                }
            }

            override fun onClosed(socket: WebSocket, code: Int, reason: String) {
                // Usually a no-op after onClosing, which has already cleared the flag; it reports
                // only when this is the first close signal, treating code 1000 or a blank reason
                // as a normal end.
                if (isRunning.getAndSet(false)) {
                    onVuLevel(0f)
                    if (code == 1000 || reason.isBlank()) {
                        onStateChanged(BroadcastState.IDLE, null)
                    } else {
                        onStateChanged(BroadcastState.ERROR, "Transmisión cerrada ($reason).")
                    }
                }
            }

            override fun onFailure(socket: WebSocket, t: Throwable, response: Response?) {
                // A null response, for example a dropped network, falls to the generic message;
                // 401/403 and 502/503 handshake responses map to their specific texts.
                if (isRunning.getAndSet(false)) {
                    onVuLevel(0f)
                    val msg = when {
                        response?.code == 401 || response?.code == 403 -> "Usuario o contraseña rechazados por AzuraCast."
                        response?.code == 503 || response?.code == 502 -> "La radio está fuera de horario (06:00 a 18:00) o el AutoDJ está apagado en AzuraCast."
                        else -> "Conexión interrumpida: ${t.localizedMessage ?: "verifica tu señal móvil"}"
                    }
                    onStateChanged(BroadcastState.ERROR, msg)
                }
            }
        })
    }

    @SuppressLint("MissingPermission")
    private fun startAudioCaptureLoop(socket: WebSocket, bitrateBps: Int) {
        // All capture, encoding and sending happen on this one thread, so the recorder, encoder
        // and packet buffers need no locking.
        captureThread = Thread {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            var audioRecord: AudioRecord? = null
            var encoder: MediaCodec? = null

            try {
                // The platform minimum may be small or negative on error; coercion gives at least
                // 4096 bytes, and doubling yields, for example, 8192 bytes when the minimum is
                // 3584.
                val minBufferSize = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                ).coerceAtLeast(4096)

                val audioBufferSize = minBufferSize * 2

                // Sources are tried in order and the first that initializes is used; only when all
                // three fail does the thread end with an error.
                audioRecord = createAudioRecord(MediaRecorder.AudioSource.MIC, audioBufferSize)
                    ?: createAudioRecord(MediaRecorder.AudioSource.CAMCORDER, audioBufferSize)
                    ?: createAudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, audioBufferSize)
                    ?: throw IllegalStateException("No se pudo inicializar el micrófono del dispositivo.")

                val format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    SAMPLE_RATE,
                    OUTPUT_CHANNELS
                ).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, bitrateBps)
                    // 16384 bytes leaves room above the 4096 bytes each block produces.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
                }

                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                }

                val shortBuffer = ShortArray(SAMPLES_PER_READ)
                val byteBuffer = ByteArray(SAMPLES_PER_READ * 4) // Mono a Estéreo intercalado
                val info = MediaCodec.BufferInfo()
                val packetOutBuffer = ByteArrayOutputStream(4096)
                var packetsAccumulated = 0
                // Counts samples actually queued; it drives the presentation timestamps, for
                // example 1024 samples give 1024 * 1000000 / 44100 = 23219 microseconds for the
                // second buffer.
                var queuedSamples = 0L
                val broadcastVocalProcessor = BroadcastVocalProcessor(SAMPLE_RATE)
                val streamStartedAtMillis = System.currentTimeMillis()
                // ON_AIR is reported only at the first burst boundary at least 1.1 s after capture
                // starts.
                val onAirGraceMillis = 1100L

                audioRecord.startRecording()

                // A thread that stop() has replaced or dropped leaves even if a new session runs.
                while (isRunning.get() && captureThread === Thread.currentThread()) {
                    // Blocks until up to 1024 samples arrive; a negative result is an error code
                    // and ends the session.
                    val readCount = audioRecord.read(shortBuffer, 0, SAMPLES_PER_READ)
                    if (readCount < 0) throw IllegalStateException("El micrófono dejó de responder ($readCount).")
                    if (readCount > 0) {
                        val muted = isMuted.get()
                        val selectedMicGain = micGain
                        
                        // 1. Preparar datos PCM para el VU Meter en la interfaz gráfica
                        var sumOfSquares = 0.0
                        var bytesWritten = 0

                        for (i in 0 until readCount) {
                            val sampleValue = if (muted) {
                                0
                            } else {
                                // Maps the signed 16-bit sample into -1.0 to 1.0 before
                                // processing; the result is scaled back and clamped, so a
                                // processed 0.5 becomes 16383.
                                val normalized = shortBuffer[i] / 32768.0
                                val processed = broadcastVocalProcessor.processSample(
                                    input = normalized,
                                    userGain = selectedMicGain.toDouble()
                                )
                                (processed * 32767.0).toInt().coerceIn(-32768, 32767)
                            }
                            // RMS is taken over the output values, so mic gain and processing show
                            // on the meter.
                            sumOfSquares += (sampleValue * sampleValue).toDouble()

                            // Little-endian 16-bit PCM: for -1 both bytes are 0xFF, and for 256
                            // they are 0x00 and 0x01.
                            val lowByte = (sampleValue and 0xFF).toByte()
                            val highByte = (sampleValue shr 8 and 0xFF).toByte()

                            // Duplicar muestra para estéreo L-R
                            byteBuffer[bytesWritten++] = lowByte
                            byteBuffer[bytesWritten++] = highByte
                            byteBuffer[bytesWritten++] = lowByte
                            byteBuffer[bytesWritten++] = highByte
                        }

                        if (muted) {
                            onVuLevel(0f)
                        } else {
                            val rms = sqrt(sumOfSquares / readCount)
                            // Full scale saturates the meter; a steady amplitude of 5750 reads
                            // 0.5.
                            val levelRatio = (rms / 11500.0).toFloat().coerceIn(0f, 1f) // Sensibilidad micrófono vocal móvil
                            onVuLevel(levelRatio)
                        }

                        // 2. Introducir muestras PCM al encoder
                        val inputBufferIndex = encoder.dequeueInputBuffer(10_000L)
                        if (inputBufferIndex >= 0) {
                            val inBuffer = encoder.getInputBuffer(inputBufferIndex)
                            if (inBuffer != null) {
                                inBuffer.clear()
                                // Copies at most the buffer's capacity.
                                val writeSize = bytesWritten.coerceAtMost(inBuffer.capacity())
                                inBuffer.put(byteBuffer, 0, writeSize)

                                encoder.queueInputBuffer(
                                    inputBufferIndex,
                                    0,
                                    writeSize,
                                    queuedSamples * 1_000_000L / SAMPLE_RATE,
                                    0
                                )
                                queuedSamples += readCount.toLong()
                            }
                        }

                        // 3. Procesar salida comprimida de trama AAC y reempaquetar
                        var outputBufferIndex = encoder.dequeueOutputBuffer(info, 0L)
                        while (outputBufferIndex >= 0) {
                            if (!isRunning.get()) break

                            val outBuffer = encoder.getOutputBuffer(outputBufferIndex)
                            // Codec-config buffers are skipped because each ADTS header carries
                            // the profile, rate and channel settings instead.
                            val isCodecConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0

                            if (outBuffer != null && info.size > 0 && !isCodecConfig) {
                                // Anteponer cabecera ADTS de 7 bytes al frame AAC crudo
                                val packetSize = info.size + 7
                                val packetData = ByteArray(packetSize)
                                fillAdtsHeader(packetData, packetSize)

                                outBuffer.position(info.offset)
                                outBuffer.limit(info.offset + info.size)
                                outBuffer.get(packetData, 7, info.size)
                                
                                packetOutBuffer.write(packetData)
                                packetsAccumulated++

                                // Enviar por la red en ráfagas de varios frames
                                if (packetsAccumulated >= ADTS_FRAMES_PER_PACKET) {
                                    // Back-pressure protection: never let outgoing queue grow unbounded.
                                    // If queue is too large, drop this burst to keep latency stable.
                                    if (socket.queueSize() < MAX_WS_QUEUE_BYTES) {
                                        val payload = packetOutBuffer.toByteArray()
                                        socket.send(payload.toByteString(0, payload.size))
                                    }
                                    packetOutBuffer.reset()
                                    if (!isOnAirNotified.get() &&
                                        (System.currentTimeMillis() - streamStartedAtMillis) >= onAirGraceMillis &&
                                        isOnAirNotified.compareAndSet(false, true)
                                    ) {
                                        // Rechecked because stop() may have run since the loop
                                        // condition; the music level is resent here so the server
                                        // has it once audio is flowing.
                                        if (isRunning.get()) {
                                            sendMusicLevelMetadata(socket, musicBedLevel)
                                            onStateChanged(BroadcastState.ON_AIR, null)
                                        }
                                    }
                                    packetsAccumulated = 0
                                }
                            }
                            encoder.releaseOutputBuffer(outputBufferIndex, false)
                            outputBufferIndex = encoder.dequeueOutputBuffer(info, 0L)
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures caused by a stop already in progress are not reported; only an error
                // during a live session becomes ERROR.
                if (isRunning.get()) {
                    stopWithError("Error de audio: ${e.localizedMessage}")
                }
            } finally {
                // Runs on every exit path, so the recorder and encoder are released by this thread
                // even when stop() did not wait for it.
                onVuLevel(0f)
                try {
                    if (audioRecord != null && audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop()
                    }
                    // release() runs even if the recorder never reached the recording state.
                    audioRecord?.release()
                } catch (_: Exception) {}
                try {
                    encoder?.stop()
                    encoder?.release()
                } catch (_: Exception) {}
            }
        }.apply { name = "ReporterAudioCapture" }
        captureThread?.start()
    }

    @SuppressLint("MissingPermission")
    private fun createAudioRecord(audioSource: Int, bufferSize: Int): AudioRecord? {
        // A constructor exception or an uninitialized record both yield null, letting the caller
        // try the next source.
        return try {
            val candidate = AudioRecord(
                audioSource,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            )
            if (candidate.state == AudioRecord.STATE_INITIALIZED) {
                candidate
            } else {
                candidate.release()
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Fills the 7-byte ADTS header for one frame; the 13-bit frame length covers header plus
     * payload, so packetLen must stay below 8192.
     */
    private fun fillAdtsHeader(packet: ByteArray, packetLen: Int) {
        val profile = 2 // AAC LC
        val freqIdx = 4 // 44100 Hz
        val chanCfg = 2 // 2 Canales Estéreo

        packet[0] = 0xFF.toByte()
        packet[1] = 0xF1.toByte() // Sin CRC
        // Object type is stored as profile minus 1; with the values above this byte is 64 + 16 + 0
        // = 80.
        packet[2] = (((profile - 1) shl 6) + (freqIdx shl 2) + (chanCfg shr 2)).toByte()
        // Kotlin infix calls evaluate left to right, so this is (chanCfg and 3) shl 6 = 128 plus
        // the top two length bits.
        packet[3] = ((chanCfg and 3 shl 6) + (packetLen shr 11)).toByte()
        // Middle eight bits of the length; for 378 this is 47.
        packet[4] = ((packetLen and 0x7FF) shr 3).toByte()
        // Last three length bits in the top of the byte, OR-ed with the upper bits of the 11-bit
        // buffer-fullness field; for 378 this gives 64 + 31 = 95.
        packet[5] = (((packetLen and 7) shl 5) + 0x1F).toByte()
        packet[6] = 0xFC.toByte()
    }

    /**
     * Unlike stop(), this reports ERROR regardless of who cleared isRunning, and it leaves
     * captureThread set, so the capture loop ends through the flag check.
     */
    private fun stopWithError(message: String) {
        isRunning.set(false)
        onVuLevel(0f)
        try {
            webSocket?.close(1000, "Error local")
        } catch (_: Exception) {}
        webSocket = null
        onStateChanged(BroadcastState.ERROR, message)
    }

    fun stop() {
        // The capture thread is not joined. It exits on its next loop check and releases the
        // recorder and encoder in its finally block.
        val wasRunning = isRunning.getAndSet(false)
        // Zeroes the meter even when no session was running.
        onVuLevel(0f)
        try {
            webSocket?.close(1000, "Despacho finalizado")
        } catch (_: Exception) {}
        webSocket = null
        // Nulling the reference makes the old thread leave its loop even if start() runs again
        // before it notices the cleared flag.
        captureThread = null
        if (wasRunning) {
            onStateChanged(BroadcastState.IDLE, null)
        }
    }
}
