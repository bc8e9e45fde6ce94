/*
 * Snapshot of online flag, current song, live DJ and listener count.
 */
package com.calteto.pampa.domain.models

data class StationLiveStatus(
    val isOnline: Boolean,
    val currentSong: String,
    val isDjLive: Boolean,
    val liveDjName: String,
    val listeners: Int
)
