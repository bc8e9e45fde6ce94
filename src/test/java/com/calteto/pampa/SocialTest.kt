/*
 * Runs the community screens of MainActivity end to end: a citizen report with picture, likes and
 * comments, a recorded greeting, a two-picture selfie upload and a poll, then the branches for an
 * unreachable server, a closed microphone, no active poll and a report without picture. Screens
 * are opened from the drawer and fields found by label. Results are checked on screen and in the
 * records StationStubs.social keeps, with tag making this run's entries unique. Pictures come from
 * Host.picture and Host.pick, and recordings from RecordingMediaRecorder, which writes a fixed
 * 4096-byte file on stop.
 */
package com.calteto.pampa

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.calteto.pampa.data.repository.SocialRepositoryImpl
import com.calteto.pampa.presentation.SocialViewModel
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StationStubs

/** J8-J11 (Reporte Ciudadano, Micrófono Abierto, Galería Comunidad, Votación) through MainActivity and the social stand-in. */
@RunWith(RobolectricTestRunner::class)
class SocialTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(Host).around(compose)

    private val social get() = StationStubs.social
    private val vm get() = ViewModelProvider(compose.activity)[SocialViewModel::class.java]
    /**
     * Last six digits of System.nanoTime, appended to names and texts so a test can find its own
     * entries among those already on the server.
     */
    private val tag = System.nanoTime().toString().takeLast(6)

    private fun open(label: String) {
        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNodeWithText(label).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size
    /**
     * Waits instead of asserting, because text appears only after network answers; substring
     * matches part of a longer line.
     */
    private fun see(text: String, substring: Boolean = false) =
        Host.await("\"$text\"") { count(hasText(text, substring)) > 0 }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matches only editable nodes with this label; i chooses among several such fields, as with
     * one comment field per report.
     */
    private fun type(label: String, text: String, i: Int = 0) =
        compose.onAllNodes(hasSetTextAction() and hasText(label))[i].performScrollTo().performTextInput(text)

    @Test fun reporteCiudadano_sendWithPicture_likeAndComment() {
        open("Reporte Ciudadano")
        // A report already on the server appearing shows the list has loaded before typing.
        see("Rosa Quispe")
        val nombre = "Vecina $tag"
        val texto = "Bache en la plaza $tag"
        type("Tu nombre", nombre)
        type("¿Qué está pasando?", texto)
        click("Adjuntar foto")
        // Host.pick answers the picker the click opened, with a copy of a drawable PNG in the
        // cache directory.
        Host.pick(compose.activity, Host.picture("bache-$tag.png"))
        see("Foto adjunta")
        click("Enviar reporte")
        Host.await("the report listed") { vm.reportes.value.any { it.descripcion == texto } }
        see(texto)
        val r = vm.reportes.value.first { it.descripcion == texto }
        // The URL must carry the upload prefix and be a key of social.files, so the picture itself
        // was uploaded; the URL doubles as the failure message.
        assertTrue(r.imageUrl, r.imageUrl!!.startsWith("https://social-backend.example/files/") && r.imageUrl in social.files)

        // The newest report comes first: its like button and comment field are the first ones.
        Host.await("its likes loaded") { vm.socialInteractions.value["reporte-${r.id}"] != null }
        compose.onAllNodes(hasText("❤", substring = true))[0].performScrollTo().performClick()
        Host.await("a like counted") { vm.socialInteractions.value["reporte-${r.id}"]?.likes == 1 }
        see("❤ 1")
        type("Comentario", "Ya avisamos $tag")
        compose.onAllNodes(hasText("Comentar"))[0].performScrollTo().performClick()
        // A comment shows as author name, colon and text.
        see("$nombre: Ya avisamos $tag")
    }

    @Test fun microfonoAbierto_recordAndSendGreeting() {
        open("Micrófono Abierto")
        see("Grabar saludo")
        val nombre = "Oyente $tag"
        type("Tu nombre", nombre)
        click("Grabar saludo")
        see("Detener")
        // 1.2 s of real time lets the test microphone, which hands over samples at real-time pace,
        // deliver audio before stopping.
        Host.settle(1_200)
        click("Detener")
        see("Enviar saludo")
        click("Enviar saludo")
        see("¡Gracias $nombre!", substring = true)
        val saludo = social.saludos.single { it.getString("nombre") == nombre }
        // The stored file must be the 4096 bytes RecordingMediaRecorder writes on stop, so the
        // recorded file itself was uploaded.
        assertEquals(4096, social.files.getValue(saludo.getString("audio_url")).second.size)
    }

    @Test fun galeriaComunidad_sendTwoPictures() {
        open("Galería Comunidad")
        see("Elegir fotos")
        val nombre = "Selfie $tag"
        type("Tu nombre", nombre)
        click("Elegir fotos")
        // Both files go into the result's ClipData, exercising multiple selection.
        Host.pick(compose.activity, Host.picture("a-$tag.png"), Host.picture("b-$tag.png"))
        see("2 foto(s) elegida(s)")
        click("Enviar selfies")
        see("¡Fotos enviadas!")
        // Each listed selfie carries the sender's name as content description, so two matching
        // nodes mean both were listed.
        Host.await("both selfies listed") { count(hasContentDescription(nombre)) == 2 }
        assertEquals(2, social.selfies.count { it.getString("nombre") == nombre })
    }

    @Test fun votacion_voteOnceAndSeeTotals() {
        val e = social.encuesta!!
        // Read under the lock on social, as the final assertion also does.
        val (v1, v2) = synchronized(social) { e.getInt("votos1") to e.getInt("votos2") }
        open("Votación Música")
        see(e.getString("pregunta"))
        click(e.getString("opcion1"))
        val total = v1 + v2 + 1
        see("Total: $total votos")
        compose.onNodeWithText("Total: $total votos").performScrollTo().assertIsDisplayed()
        // Integer percentage as computed here: with 3 and 1 votes before, total is 5 and option
        // one shows (3 + 1) * 100 / 5 = 80%.
        see("${(v1 + 1) * 100 / total}%")
        see("${v1 + 1} votos")
        // A second vote, for the other option, must change neither count after a second has
        // passed.
        click(e.getString("opcion2"))
        Host.settle(1_000)
        synchronized(social) { assertEquals(v1 + 1 to v2, e.getInt("votos1") to e.getInt("votos2")) }
    }

    // Rules and branches

    @Test fun microfono_unknownStaysDistinctFromClosed_andRetryAsks() {
        val port = ServerSocket(0).use { it.localPort } // nothing listens there: the request fails
        val proxy = System.getProperty("https.proxyPort")
        val abierto = social.microfonoAbierto
        try {
            System.setProperty("https.proxyPort", port.toString())
            open("Micrófono Abierto")
            see("No se pudo consultar el micrófono")
            // A failed check leaves isMicEnabled null, distinct from false, and shows neither the
            // closed notice nor the record button.
            assertEquals(null, vm.isMicEnabled.value)
            assertEquals(0, count(hasText("El micrófono está cerrado por ahora.")) + count(hasText("Grabar saludo")))
            System.setProperty("https.proxyPort", proxy)
            social.microfonoAbierto = false
            // With the proxy back and the microphone closed, Reintentar asks again; the closed
            // notice then replaces both the record and retry buttons.
            click("Reintentar")
            see("El micrófono está cerrado por ahora.")
            assertEquals(0, count(hasText("Grabar saludo")) + count(hasText("Reintentar")))
        } finally {
            System.setProperty("https.proxyPort", proxy)
            social.microfonoAbierto = abierto
        }
    }

    @Test fun votacion_noActivePoll_showsTheServersMessage() {
        val e = social.encuesta
        // Removed for this test and restored in finally, so later tests still find the poll.
        social.encuesta = null
        try {
            open("Votación Música")
            see("No hay encuestas activas por ahora.")
        } finally {
            social.encuesta = e
        }
    }

    /**
     * runBlocking because the repository methods are suspend functions, called here without the
     * UI.
     */
    @Test fun reporte_withoutPicture_isStillSent() = runBlocking {
        val repo = SocialRepositoryImpl()
        val texto = "Sin foto $tag"
        assertTrue(repo.sendReporte(Host.app, "Vecino $tag", texto, null))
        // A report sent without a picture comes back with an empty imageUrl rather than null.
        assertEquals("", repo.getReportes().single { it.descripcion == texto }.imageUrl)
    }
}
