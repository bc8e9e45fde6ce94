package com.calteto.pampa.core

object Constants {
    // URLs
    const val RADIO_STREAM_URL = "https://radio.station.example/listen.mp3"
    const val API_BASE_URL = "https://api.station.example"

    // Contacto
    const val PHONE_NUMBER = "900000000"
    /**
     * Built from PHONE_NUMBER, which must stay digits only because wa.me links reject other
     * characters; "51" is always prepended.
     */
    const val WHATSAPP_URL = "https://wa.me/51$PHONE_NUMBER"
    const val WEBSITE_BASE_URL = "https://station.example"

    // AzuraCast API
    const val AZURACAST_NOWPLAYING_URL = "https://radio.station.example/api/nowplaying/1"

    // AzuraCast WebDJ
    const val AZURACAST_DJ_PORT = 8005
    const val AZURACAST_SHOUTCAST_ALT_PORT = 8006
    const val AZURACAST_HOST = "radio.station.example"
    const val AZURACAST_IP = "203.0.113.10"
    const val AZURACAST_MOUNT_LOCUTOR = "/"
    const val AZURACAST_MOUNT_REPORTERO = "/reportero"
    
    /** WSS directo a AzuraCast WebDJ para Canal A (Locutor) */
    const val AZURACAST_WEBDJ_LOCUTOR_WSS = "wss://$AZURACAST_HOST/webdj/station/"
    
    /** WSS directo a AzuraCast WebDJ para Canal B (Reportero en campo) */
    const val AZURACAST_WEBDJ_REPORTERO_WSS = "wss://$AZURACAST_HOST/webdj/station/reportero"
}
