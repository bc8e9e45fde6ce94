/*
 * Exercises the reporter area of MainActivity: login and saved-session rules in ReporterViewModel,
 * the station status screen, and the live broadcast run by ReporterBroadcastService against the
 * AzuraCast and panel objects in StationStubs. Some tests drive the screens through text labels,
 * others call the view model or the service's companion directly, and all poll with Host.await,
 * which also runs the services the app started. Broadcast progress is read from
 * ReporterBroadcastService.liveState, while counters and recorded fields on StationStubs.azuracast
 * show what reached the station.
 */
package com.calteto.pampa

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.calteto.pampa.data.repository.ReporterRepository
import com.calteto.pampa.data.service.BroadcastVocalProcessor
import com.calteto.pampa.data.service.ReporterBroadcastService
import com.calteto.pampa.domain.models.AudioQuality
import com.calteto.pampa.domain.models.BroadcastMode
import com.calteto.pampa.domain.models.BroadcastState
import com.calteto.pampa.presentation.ReporterViewModel
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StationStubs

/** Zona Reporteros (J13), station status (J14) and the live broadcast (J15) against the panel and AzuraCast stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ReporterTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(Host).around(compose)

    // Lucía is revoked by the J13 test; the other tests log in as Marco.
    private val lucia = "reportera@station.example"
    private val marco = "locutor@station.example"
    private val azura = StationStubs.azuracast
    /**
     * A getter, so every read inside an await sees the latest state the service has published.
     */
    private val live get() = ReporterBroadcastService.liveState.value

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun openZona() {
        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNodeWithText("Zona Reporteros").performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * performTextReplacement replaces the whole field, so a second attempt after a failed login
     * does not append to the old text.
     */
    private fun typeLogin(email: String, password: String) {
        compose.onNodeWithText("Correo").performTextReplacement(email)
        compose.onNodeWithText("Contraseña").performTextReplacement(password)
        compose.onNodeWithText("Ingresar").performScrollTo().performClick()
    }

    private fun activityVm() = ViewModelProvider(compose.activity)[ReporterViewModel::class.java]

    /**
     * Logs in through the view model rather than the form; remember is passed through and defaults
     * to true.
     */
    private fun loginMarco(vm: ReporterViewModel, remember: Boolean = true) {
        vm.login(Host.app, marco, "cabina2026", remember)
        Host.await("Marco's login") { vm.session.value != null }
    }

    @Test
    fun j13_loginRememberRevalidateRevokeLogout() {
        openZona()
        compose.onNodeWithText("Ingresar").performClick()
        Host.await("empty-field message") { shown("Ingresa tu correo y contraseña del Panel de la Radio.") }
        compose.onNodeWithText("Cerrar").performClick()
        compose.waitForIdle()
        assertTrue(!shown("Ingresa tu correo y contraseña del Panel de la Radio."))
        typeLogin(lucia, "clave-mala")
        Host.await("401 message") { shown("Correo o contraseña incorrectos.") }
        typeLogin(lucia, "campo2026") // "Recordarme" is on by default
        Host.await("the reporter's panel") { shown("Lucía Huamán") }

        // A restart loads the remembered session at once, then the panel's revocation (403) ends it.
        StationStubs.panel.revoke(lucia)
        // A fresh view model outside the activity acts as a restart; the revocation comes first so
        // its revalidation meets it.
        val restarted = ReporterViewModel().apply { ensureSessionLoaded(Host.app) }
        // Asserted without waiting: ensureSessionLoaded must set the saved session at once, before
        // revalidation answers.
        assertEquals(lucia, restarted.session.value?.email)
        Host.await("revalidation") { restarted.loginError.value != null }
        assertNull(restarted.session.value)
        assertEquals("Tu acceso fue revocado desde el Panel de la Radio.", restarted.loginError.value)

        // The activity's own view model still holds the session, so logging out there brings back
        // the form, and logging in again is refused with the same revocation message.
        compose.onNodeWithText("Cerrar sesión").performClick()
        Host.await("login form") { shown("Ingresar") }
        typeLogin(lucia, "campo2026")
        Host.await("403 at login") { shown("Tu acceso fue revocado desde el Panel de la Radio.") }
    }

    @Test
    fun j14_stationStatusShowsSongListenersAndLiveDj() {
        // Logging in first, on the activity's view model, means the zone opens with the session
        // already set.
        loginMarco(activityVm())
        openZona()
        Host.await("now playing and listeners") {
            // Before broadcasting, the status must show the current song, the listener count read
            // from the AzuraCast object, online state and AutoDJ.
            shown(azura.currentSong) && shown("${azura.listeners.get()} oyentes") && shown("En línea") && shown("AutoDJ")
        }
        compose.onNodeWithText("Iniciar transmisión").performScrollTo().performClick()
        Host.await("on air") { live.state == BroadcastState.ON_AIR }
        // Actualizar refreshes the status so the live streamer's name appears after the broadcast
        // starts.
        compose.onNodeWithText("Actualizar").performScrollTo().performClick()
        Host.await("live DJ") { shown("En vivo: marco_cabina") }
        compose.onNodeWithText("Detener transmisión").performScrollTo().performClick()
        Host.await("idle") { live.state == BroadcastState.IDLE }
    }

    @Test
    fun j15_liveBroadcastWithLevelsMuteAndNotificationStop() {
        val vm = activityVm()
        loginMarco(vm)
        // Quality is chosen before starting because, as checked below, it is locked while on air.
        vm.selectQuality(AudioQuality.ESTUDIO_128)
        // Counters are read before starting so the checks below compare against their values
        // before this broadcast.
        val frames = azura.framesReceived.get()
        val bad = azura.badFrames.get()
        vm.startBroadcast(Host.app)
        Host.await("on air") { live.state == BroadcastState.ON_AIR }
        assertEquals(AudioQuality.ESTUDIO_128, live.activeQuality)
        assertEquals("marco_cabina", azura.streamerName)
        // The station records the streamer name and mount path it received, which must match the
        // logged-in account and the reporter mount.
        assertEquals("/webdj/station/reportero", azura.mountPath)

        // Mode and quality are locked while on air.
        vm.selectMode(BroadcastMode.LOCUTOR_CABINA)
        vm.selectQuality(AudioQuality.RURAL_64)
        // REPORTERO_DUCKING is expected because no mode was selected before starting.
        assertEquals(BroadcastMode.REPORTERO_DUCKING, vm.selectedMode.value)
        assertEquals(AudioQuality.ESTUDIO_128, vm.selectedQuality.value)

        // forceSendNow sends the level at once; the station keeps it as the string 0.123, so its
        // formatting is checked too.
        vm.setMusicBedLevel(Host.app, 0.123f, forceSendNow = true)
        Host.await("music level at the station") { azura.lastMusicLevel == "0.123" }
        vm.setMicGain(Host.app, 2.2f)
        // The test microphone feeds a 440 Hz sine of amplitude 6000, about 0.18 of full 16-bit
        // scale, so the VU bounds depend on gain: above 0.7 at 2.2, between 0.1 and 0.6 at 1.
        Host.await("loud VU at full gain") { live.vuLevel > 0.7f }
        vm.setMicGain(Host.app, 1f)
        Host.await("quieter VU at unity gain") { live.vuLevel in 0.1f..0.6f }
        Host.await("elapsed time") { live.elapsedSeconds >= 1 }
        // Frames must have arrived during the broadcast and none of them counted as bad.
        assertTrue(azura.framesReceived.get() > frames)
        assertEquals(bad, azura.badFrames.get())

        vm.toggleMute(Host.app)
        // Muting must drop the meter to exactly zero, not merely lower it.
        Host.await("muted") { live.isMuted && live.vuLevel == 0f }

        // The foreground notification's "Cortar al aire" action ends the broadcast.
        val nm = Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The last posted notification is read; single fails unless exactly one action carries
        // this title.
        val action = shadowOf(nm).allNotifications.last().actions.single { it.title == "Cortar al aire" }
        // Sending the PendingIntent acts as the notification button would; Host.await then runs
        // the started service.
        action.actionIntent.send()
        Host.await("stopped") { live.state == BroadcastState.IDLE && !azura.isLive }
        // Stopping also resets the elapsed counter to zero.
        assertEquals(0, live.elapsedSeconds)
    }

    @Test
    fun rejectedDjPasswordEndsInAnErrorThatClears() {
        // Started through the companion with a wrong password, skipping login and the view model.
        ReporterBroadcastService.startBroadcast(
            Host.app, "marco_cabina", "clave-mala", "wss://radio.station.example/webdj/station/reportero",
            BroadcastMode.REPORTERO_DUCKING, AudioQuality.RURAL_64
        )
        Host.await("error") { live.state == BroadcastState.ERROR }
        assertEquals("Credenciales rechazadas por AzuraCast.", live.errorMessage)
        // clearBroadcastError acts synchronously: IDLE and a null message are asserted without
        // waiting.
        activityVm().clearBroadcastError()
        assertEquals(BroadcastState.IDLE, live.state)
        assertNull(live.errorMessage)
    }

    @Test
    fun softClipNeverMakesALouderSampleQuieter() {
        // A fresh processor each time, so every first sample meets the same filters and gains.
        val out = (50..100).map { BroadcastVocalProcessor(44_100).processSample(it / 100.0, 1.0) }
        assertEquals(out.sorted(), out)
    }

    @Test
    fun savedSessionRules_notRememberedOfflineKeptExpiredEnded() {
        // Without "Recordarme" nothing is restored.
        val first = ReporterViewModel()
        loginMarco(first, remember = false)
        // With remember off, a new view model finds no session to restore.
        assertNull(ReporterViewModel().apply { ensureSessionLoaded(Host.app) }.session.value)

        // A saved session whose token the panel no longer knows: kept while the panel can't be reached...
        val saved = first.session.value!!.copy(token = "caducado-${System.nanoTime()}", rememberMe = true)
        ReporterRepository().saveSession(Host.app, saved)
        val port = System.getProperty("https.proxyPort")
        // Points https.proxyPort at a port just released by a ServerSocket, where nothing listens,
        // so HTTPS requests fail until the finally block restores it.
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        val offline = try {
            ReporterViewModel().apply {
                ensureSessionLoaded(Host.app)
                Host.await("offline status") { stationStatus.value != null }
                // A further 300 ms so the failed revalidation can finish before the session is
                // checked.
                Host.settle(300)
            }
        } finally {
            System.setProperty("https.proxyPort", port)
        }
        assertEquals(false, offline.stationStatus.value?.isOnline)
        assertEquals(saved, offline.session.value)
        assertNull(offline.loginError.value)

        // ...and ended with the panel's 401 message once it answers.
        val online = ReporterViewModel().apply { ensureSessionLoaded(Host.app) }
        // With the proxy restored the panel answers the unknown token with a 401, which clears the
        // session.
        Host.await("expired") { online.loginError.value != null }
        assertNull(online.session.value)
        assertEquals("Tu sesión expiró. Vuelve a iniciar sesión.", online.loginError.value)
    }
}
