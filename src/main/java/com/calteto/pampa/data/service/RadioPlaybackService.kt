/*
 * Runs the radio stream as a media-session service: onCreate builds one ExoPlayer prepared on the
 * fixed stream URL, wraps it in a session handed to every controller, and onDestroy releases both.
 */
package com.calteto.pampa.data.service

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.calteto.pampa.core.Constants

class RadioPlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        // Passing true lets the player manage audio focus, and noisy handling pauses playback when
        // headphones are unplugged.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttrs, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        val mediaItem = MediaItem.Builder()
            .setUri(Constants.RADIO_STREAM_URL)
            .setMediaId("radio_lider_stream")
            .build()
        player.setMediaItem(mediaItem)
        player.prepare()
        
        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    override fun onDestroy() {
        // The player is released before its session, and clearing the field makes later
        // onGetSession calls return null.
        mediaSession?.run {
            player.release()
        }
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }
}
