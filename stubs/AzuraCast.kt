// Stand-in for the station's AzuraCast https://radio.station.example: the now-playing API, the live
// stream /listen.mp3 (a generated PCM WAV tone, with ICY stream titles when asked) and the WebDJ
// WebSocket /webdj/station/ and /webdj/station/reportero (webcast: JSON hello and metadata, binary
// ADTS AAC frames). Songs come from stubs/playlist.json; DJ accounts are the panel users'.
package stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONObject

class AzuraCast(private val panel: ReporterPanel) {
    val playlist: List<String> = readData("playlist.json").getJSONArray("canciones").objects()
        .map { "${it.getString("artista")} - ${it.getString("titulo")}" }
    @Volatile var songIndex = 0
    val currentSong: String get() = playlist[songIndex % playlist.size]

    /** /listen.mp3 requests served. */
    val listeners = AtomicInteger()
    /** ADTS frames with a valid sync word received from the DJ, and broken ones. */
    val framesReceived = AtomicInteger()
    val badFrames = AtomicInteger()
    @Volatile var lastMusicLevel: String? = null
    @Volatile var lastTitle: String? = null
    @Volatile var isLive = false
    @Volatile var streamerName = ""
    /** WebDJ path of the last accepted connection ("/webdj/station/" or ".../reportero"). */
    @Volatile var mountPath: String? = null

    private val metaint = 8192

    /** 20 s of a 440 Hz tone, 16-bit 44100 Hz mono. */
    private val wav: ByteArray by lazy {
        val samples = 44100 * 20
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(44100).putInt(44100 * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) b.putShort((sin(2 * PI * 440 * i / 44100) * 9000).toInt().toShort())
        b.array()
    }

    fun handle(r: RecordedRequest, path: String): MockResponse = when (path) {
        "/api/nowplaying/1" -> json(200, JSONObject().put("is_online", true)
            .put("now_playing", JSONObject().put("song", JSONObject().put("text", currentSong)))
            .put("live", JSONObject().put("is_live", isLive).put("streamer_name", if (isLive) streamerName else ""))
            .put("listeners", JSONObject().put("current", listeners.get())))
        "/listen.mp3" -> stream(r.getHeader("Icy-MetaData") == "1")
        "/webdj/station/", "/webdj/station/reportero" -> MockResponse().withWebSocketUpgrade(Dj(path))
        else -> notFound()
    }

    private fun stream(icy: Boolean): MockResponse {
        listeners.incrementAndGet()
        // Sent at the pace of the audio (88200 bytes a second), as a live stream is.
        val res = MockResponse().setHeader("Content-Type", "audio/wav").throttleBody(8820, 100, TimeUnit.MILLISECONDS)
        if (!icy) return res.setBody(Buffer().write(wav))
        // After every metaint audio bytes one metadata block: the title first, then empty ones.
        val body = Buffer()
        for (off in wav.indices step metaint) {
            val n = minOf(metaint, wav.size - off)
            body.write(wav, off, n)
            if (n < metaint) break
            if (off == 0) {
                val t = "StreamTitle='$currentSong';".toByteArray()
                val blocks = (t.size + 15) / 16
                body.writeByte(blocks).write(t).write(ByteArray(blocks * 16 - t.size))
            } else {
                body.writeByte(0)
            }
        }
        return res.setHeader("icy-metaint", metaint).setBody(body)
    }

    private inner class Dj(private val path: String) : WebSocketListener() {
        private var authed = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            val data = msg.optJSONObject("data") ?: JSONObject()
            if (!authed) {
                val user = data.optString("user")
                if (msg.optString("type") != "hello" || !panel.djAccount(user, data.optString("password"))) {
                    webSocket.close(1008, "auth failed")
                    return
                }
                authed = true
                streamerName = user
                mountPath = path
                isLive = true
            } else if (msg.optString("type") == "metadata") {
                data.optString("music_level").ifEmpty { null }?.let { lastMusicLevel = it }
                data.optString("title").ifEmpty { null }?.let { lastTitle = it }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!authed) {
                webSocket.close(1008, "auth failed")
                return
            }
            var i = 0
            while (i < bytes.size) {
                val ok = i + 7 <= bytes.size && bytes[i] == 0xFF.toByte() && (bytes[i + 1].toInt() and 0xF0) == 0xF0
                val len = if (!ok) 0 else ((bytes[i + 3].toInt() and 3) shl 11) or
                    ((bytes[i + 4].toInt() and 0xFF) shl 3) or ((bytes[i + 5].toInt() and 0xFF) ushr 5 and 7)
                if (len < 7 || i + len > bytes.size) {
                    badFrames.incrementAndGet()
                    return
                }
                framesReceived.incrementAndGet()
                i += len
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            offAir()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = offAir()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = offAir()

        private fun offAir() {
            if (authed) isLive = false
            authed = false
        }
    }
}
