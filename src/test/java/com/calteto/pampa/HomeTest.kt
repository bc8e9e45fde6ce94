/*
 * Drives MainActivity under Robolectric through the home screen, the side drawer, playback and the
 * contact screens, checking both the composed UI and the state of RadioViewModel and the bound
 * player. Each test finds nodes by visible Spanish text or content description and opens drawer
 * entries through open. Each waits with Host.await, which pumps the main looper in 10 ms steps
 * until a condition holds or 30 seconds pass. Back navigation goes through the activity's
 * dispatcher on the UI thread.
 */
package com.calteto.pampa

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.calteto.pampa.presentation.RadioViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StationStubs

/** J1 home, drawer and back (with J12 as the screen opened), J2 live stream, J6/J7 contact buttons. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Host is the outer rule, so its before() starts StationStubs, grants permissions and binds
     * RadioPlaybackService before the activity launches, and its after() runs only after the
     * activity has been torn down.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(Host).around(compose)

    /**
     * Counts matches instead of asserting on one node, so it answers false on zero matches and
     * does not fail when several nodes match.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun has(t: String) = has(hasText(t))
    /**
     * Opens the drawer, then scrolls the entry into view before clicking, since it may lie below
     * the visible part of the list.
     */
    private fun open(label: String) {
        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNodeWithText(label).performScrollTo().performClick(); compose.waitForIdle()
    }
    /**
     * Read from the activity's ViewModelStore on each access, so it returns the instance stored
     * there, creating one only if none exists.
     */
    private val vm get() = ViewModelProvider(compose.activity)[RadioViewModel::class.java]
    /**
     * The carousel is the node with a horizontal scroll range; onNode in page() fails if more than
     * one such node exists.
     */
    private val pager = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)
    /**
     * Returns the current horizontal scroll offset, which grows as the carousel moves to a later
     * page.
     */
    private fun page() = compose.onNode(pager).fetchSemanticsNode().config[SemanticsProperties.HorizontalScrollAxisRange].value()

    @Test fun homeShowsPlayerAndFlyersAndDrawerScreenGoesBackHome() {
        Host.await("player") { has("Escuchar") && has(vm.songTitle.value) }
        Host.await("flyers") { vm.publicidad.value.isNotEmpty() }
        // The exact order of the three flyer image URLs is checked, not just their presence.
        assertEquals(
            listOf("https://backend.example/uploads/flyers/ferreteria.png", "https://backend.example/uploads/flyers/transportes.png",
                "https://radio.example/assets/img/flyers/trucha.png"),
            vm.publicidad.value.map { it.imageUrl })
        compose.waitForIdle()
        val first = page()
        // Seven seconds of the Compose test clock, with no interaction, must be enough for the
        // carousel's own timer to move it forward.
        compose.mainClock.advanceTimeBy(7_000); compose.waitForIdle()
        assertTrue("carousel moves on by itself", page() > first)

        open("Términos y Privacidad")
        assertTrue(has("TÉRMINOS Y PRIVACIDAD") && has(hasText("quedan guardados en este teléfono", substring = true)))
        // onBackPressed must run on the main thread, hence runOnUiThread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        Host.await("home again") { has("Escuchar") && !has("TÉRMINOS Y PRIVACIDAD") }
    }

    @Test fun playPauseShowsStreamTitleAndArt() {
        val song = StationStubs.azuracast.currentSong
        // The expected art comes from the catalogue entry whose trackName ends the current song:
        // its artworkUrl100 with 100x100 replaced by 600x600, so a URL containing 100x100 must
        // come back with 600x600 in its place.
        val art = StationStubs.itunes.catalogue.first { song.endsWith(it.getString("trackName")) }
            .getString("artworkUrl100").replace("100x100", "600x600")
        compose.onNodeWithText("Escuchar").performClick()
        Host.await("playing with the stream's title") { has("Pausar") && has(song) && vm.isPlaying.value }
        compose.onNodeWithText("Pausar").performClick()
        // Checks the bound service's player, not just the button label, so the pause must reach
        // the player itself.
        Host.await("paused") { !Host.player.playWhenReady && has("Escuchar") }
        Host.await("600x600 art") { vm.albumArtUrl.value == art && has(hasContentDescription("Carátula")) }
    }

    @Test fun contactButtonsDialAndOpenWhatsApp() {
        // Each row is destructured as screen label, heading, dial button and chat button, so both
        // screens go through the same checks.
        listOf(
            listOf("Contacto", "CONTACTO", "Llamar a Cabina", "WhatsApp Directo"),
            listOf("Publicidad", "ANUNCIA CON NOSOTROS", "Llamar para anunciar", "Escribir por WhatsApp")
        ).forEach { (screen, text, dial, chat) ->
            open(screen)
            assertTrue(has(text))
            compose.onNodeWithText(dial).performClick()
            // nextStartedActivity takes the most recent intent the activity started, so each click
            // is checked against the intent it produced.
            val call = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL to "tel", call.action to call.data?.scheme)
            compose.onNodeWithText(chat).performClick()
            val wa = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "wa.me", wa.action to wa.data?.host)
            // Returns home so the next row's drawer entry can be opened; the final assertion
            // checks that the last back also lands home.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        }
        assertTrue(has("Escuchar"))
    }
}
