package com.calteto.pampa

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.calteto.pampa.data.service.RadioPlaybackService
import com.calteto.pampa.data.service.ReporterBroadcastService
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaRecorder
import stubs.StationStubs

/**
 * The phone's part of a run under Robolectric, shared by the tests and the start: the stand-ins of stubs/ up,
 * RadioPlaybackService bound for the MediaController, runtime permissions granted, a microphone that hears a
 * tone, an AAC encoder, started services run, and picture-picker answers. Used as the outermost rule; robolectric.properties adds RecordingMediaRecorder for every run.
 */
object Host : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private var playback: ServiceController<RadioPlaybackService>? = null
    private var broadcast: ServiceController<ReporterBroadcastService>? = null

    /** The player of the bound playback service. */
    val player get() = playback!!.get().sessions.first().player

    public override fun before() {
        StationStubs.start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val cn = ComponentName(app, RadioPlaybackService::class.java)
        val service = Robolectric.buildService(RadioPlaybackService::class.java).create()
        playback = service
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn))
        shadowOf(app).setComponentNameAndServiceForBindService(cn, binder)
        var n = 0L
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(size * 1000L / 44_100) // a real mic hands its samples in real time
                    for (i in 0 until size) a[off + i] = (6000 * sin(2 * PI * 440 * n++ / 44_100)).toInt().toShort()
                    return size
                }
            }
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(16384, 16384) { i, o -> o.put(i) })
    }

    public override fun after() {
        broadcast?.destroy()
        broadcast = null
        playback?.destroy()
        ShadowAudioRecord.clearSource()
        ShadowMediaCodec.clearCodecs()
    }

    /** Runs the services the app started, as the phone would, and stops those that stopped themselves. */
    private fun runStartedServices() {
        val endStopped = { broadcast?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); broadcast = null } } }
        endStopped()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != ReporterBroadcastService::class.java.name) continue
            endStopped()
            val controller = broadcast ?: Robolectric.buildService(ReporterBroadcastService::class.java, intent).create()
            broadcast = controller
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Lets the clock and the looper move, with real time for the network, until [done] holds. */
    fun await(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            runStartedServices()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Lets [ms] of time pass: pictures load, animations end. */
    fun settle(ms: Long) = runCatching { await("time", ms) { false } }

    /** A picture on the phone, to be picked. */
    fun picture(name: String): File =
        File(app.cacheDir, name).apply { writeBytes(File("src/main/res/drawable/ad_2.png").readBytes()) }

    /** Answers the picker that the activity opened last with [files]. */
    fun pick(activity: Activity, vararg files: File) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val uris = files.map { Uri.fromFile(it) }
        val data = Intent().setData(uris[0])
        data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

/** The microphone behind MediaRecorder: Robolectric's own writes no file, this one writes what it heard on stop(). */
@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    private var file: File? = null

    @Implementation
    protected fun setOutputFile(f: File) {
        file = f
    }

    @Implementation
    override fun stop() {
        super.stop()
        file?.writeBytes(ByteArray(4096) { (it * 7).toByte() })
    }
}
