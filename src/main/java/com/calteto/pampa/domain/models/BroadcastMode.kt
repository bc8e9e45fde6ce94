/*
 * Defines two broadcast modes, each pairing display text with a mount path and the secure
 * WebSocket URL to connect to.
 */
package com.calteto.pampa.domain.models

enum class BroadcastMode(val title: String, val subtitle: String, val mountPath: String, val wssUrl: String) {
    /**
     * Its URL ends in the same /reportero segment as its mount path.
     */
    REPORTERO_DUCKING(
        title      = "Reportero (Ducking)",
        subtitle   = "Baja la música de fondo al 18% mientras hablas",
        mountPath  = "/reportero",
        wssUrl     = "wss://stream.emisora.example/webdj/estacion/reportero"
    ),
    /**
     * With mount path "/", its URL ends at the station root with a trailing slash.
     */
    LOCUTOR_CABINA(
        title      = "Locutor (Aire Total)",
        subtitle   = "Toma el control completo de la señal al aire",
        mountPath  = "/",
        wssUrl     = "wss://stream.emisora.example/webdj/estacion/"
    )
}
