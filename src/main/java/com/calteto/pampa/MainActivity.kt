/*
 * Hosts the radio app's Compose UI and links it to RadioPlaybackService through a Media3
 * MediaController. onStart builds the controller asynchronously and awaits it in a coroutine; a
 * listener on it then pushes the playing state and track titles into RadioViewModel. The UI
 * collects isPlaying from that view model and sends play or pause back through the controller.
 * onStop releases the future and clears both fields, so each start builds a fresh connection.
 */
package com.calteto.pampa

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.calteto.pampa.data.service.RadioPlaybackService
import com.calteto.pampa.presentation.RadioViewModel
import com.calteto.pampa.presentation.ReporterViewModel
import com.calteto.pampa.presentation.SocialViewModel
import com.calteto.pampa.ui.MainScreen
import com.calteto.pampa.ui.theme.RadioAppTheme
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch

@Suppress("UnstableApiUsage")
class MainActivity : ComponentActivity() {

    // Instancias de Media3
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Null until the connection completes and again after onStop; while it is null the play toggle
     * does nothing.
     */
    private var mediaController: MediaController? = null

    private val radioViewModel: RadioViewModel by viewModels()
    private val socialViewModel: SocialViewModel by viewModels()
    private val reporterViewModel: ReporterViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            // Compose state mirroring radioViewModel.isPlaying, which stays false until the
            // collector below delivers a value.
            var isPlaying by remember { mutableStateOf(false) }

            // Libera el controlador cuando la composición se destruye
            DisposableEffect(Unit) {
                onDispose {
                    // onStop sets this field to null, so this only releases a future that is still
                    // held when the composition leaves.
                    controllerFuture?.let {
                        MediaController.releaseFuture(it)
                    }
                }
            }

            RadioAppTheme {
                MainContent(
                    isPlaying = isPlaying
                )
            }

            // Refleja el estado de reproducción del ViewModel en la UI
            LaunchedEffect(Unit) {
                // Runs for the life of the composition, and each emitted value recomposes
                // MainContent with the new flag.
                radioViewModel.isPlaying.collect { playing ->
                    isPlaying = playing
                }
            }
        }
    }

    /** Shows MainScreen with the activity's view models; the play toggle drives the connected controller. */
    @Composable
    private fun MainContent(isPlaying: Boolean) {
        MainScreen(
            radioViewModel = radioViewModel,
            socialViewModel = socialViewModel,
            reporterViewModel = reporterViewModel,
            exoPlayerIsPlaying = isPlaying,
            onPlayToggle = { play -> if (play) mediaController?.play() else mediaController?.pause() }
        )
    }

    override fun onStart() {
        super.onStart()
        val sessionToken = SessionToken(this, ComponentName(this, RadioPlaybackService::class.java))
        // Returns at once, and the connection to the service completes later.
        controllerFuture = MediaController.Builder(this, sessionToken).buildAsync()

        lifecycleScope.launch {
            // Suspends without blocking the main thread, and lifecycleScope cancels the wait if
            // the activity is destroyed.
            mediaController = controllerFuture?.await()
            setupControllerListener()
        }
    }

    private fun setupControllerListener() {
        // Returns without registering anything if no controller is set.
        val controller = mediaController ?: return
        
        // Seeds the view model with the current state, since the listener only reports later
        // changes.
        radioViewModel.setPlayingState(controller.isPlaying)
        controller.mediaMetadata.title?.let { 
            radioViewModel.updateSongTitle(it.toString()) 
        }

        controller.addListener(object : Player.Listener {
            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                // Actualiza el título de la canción
                radioViewModel.updateSongTitle(mediaMetadata.title?.toString() ?: "")
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                radioViewModel.setPlayingState(isPlaying)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        controllerFuture?.let {
            // Disconnects a completed controller, along with its listener, or cancels a connection
            // that is still pending.
            MediaController.releaseFuture(it)
        }
        mediaController = null
        controllerFuture = null
    }
}
