package com.calteto.pampa

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StationStubs

/**
 * The start: opens the app as a person would, with the stand-ins up, taps play, and writes a picture of the
 * home screen; then one picture of each drawer entry named in -Dscreens (comma-separated labels).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStart {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(Host).around(compose)

    private fun shot(name: String) {
        compose.waitForIdle()
        println("Picture: " + Host.screenshot(compose.activity, File("target/start/$name.png")).absolutePath)
    }

    @Test
    fun start() {
        compose.onNodeWithText("Escuchar").performClick()
        Host.await("the stream's title") { compose.onAllNodes(hasText(StationStubs.azuracast.currentSong)).fetchSemanticsNodes().isNotEmpty() }
        Host.await("the album art") { compose.onAllNodes(hasContentDescription("Carátula")).fetchSemanticsNodes().isNotEmpty() }
        Host.settle(3_000)
        shot("home")
        System.getProperty("screens").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { label ->
            compose.onNodeWithContentDescription("Menú").performClick()
            compose.onNodeWithText(label).performScrollTo().performClick()
            compose.waitForIdle()
            Host.settle(3_000)
            shot(label.replace(Regex("\\W+"), "_"))
            compose.activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
