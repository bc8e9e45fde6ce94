/*
 * Lists the four states a broadcast session can be in.
 */
package com.calteto.pampa.domain.models

enum class BroadcastState { IDLE, CONNECTING, ON_AIR, ERROR }
