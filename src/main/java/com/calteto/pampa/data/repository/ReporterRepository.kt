/*
 * Manages a reporter's login session against the radio's web panel and reads live station status
 * from an AzuraCast now-playing endpoint. loginWithRadioPanel and verifySessionWithPanel call the
 * panel on the IO dispatcher through one shared OkHttpClient, and both turn the response's "data"
 * object into a ReporterSession through parseSessionFromData. A session from either call can be
 * handed to saveSession, which stores it as a single JSON string in private SharedPreferences;
 * loadSession rebuilds it on a later launch. fetchStationStatus opens its own HttpURLConnection
 * with shorter timeouts and returns an offline status instead of throwing.
 */
package com.calteto.pampa.data.repository

import android.content.Context

import com.calteto.pampa.core.Constants
import com.calteto.pampa.domain.models.ReporterSession
import com.calteto.pampa.domain.models.StationLiveStatus

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Capa de datos del módulo "Zona de Reporteros".
 *
 * Se conecta al Panel de la Radio y persiste la sesión en SharedPreferences
 * (modo privado de la app) para que el reportero no tenga que volver a iniciar
 * sesión en cada apertura.
 */
class ReporterRepository() {

    /** Cliente HTTP para el Panel de la Radio. */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Persiste la sesión si "Recordarme" está activado; en caso contrario la limpia. */
    fun saveSession(context: Context, session: ReporterSession) {
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // When rememberMe is false, the whole preferences file is wiped through clearSession, not
        // only the session key, so a previously remembered session is also dropped.
        if (!session.rememberMe) {
            clearSession(context)
            return
        }

        // These keys must match the ones read in loadSession exactly. A renamed key makes
        // loadSession fall back to its default for that field, or return null when the key is
        // token or djUsername.
        val json = JSONObject().apply {
            put("token", session.token)
            put("userId", session.userId)
            put("nombre", session.nombre)
            put("email", session.email)
            put("rol", session.rol)
            put("puedeAireTotal", session.puedeAireTotal)
            put("servidor", session.servidor)
            put("ip", session.ip)
            put("puertoIcecast", session.puertoIcecast)
            put("puertoShoutcast", session.puertoShoutcast)
            put("puertoShoutcastAlt", session.puertoShoutcastAlt)
            put("mountLocutor", session.mountLocutor)
            put("mountReportero", session.mountReportero)
            put("wssReportero", session.wssReportero)
            put("wssLocutor", session.wssLocutor)
            put("djUsername", session.djUsername)
            put("djPassword", session.djPassword)
            put("rememberMe", true)
        }

        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a loadSession right after this call already sees the new JSON.
        sharedPrefs.edit()
            .putString(KEY_SESSION_JSON, json.toString())
            .apply()
    }

    /** Recupera la sesión persistida, o null si no existe o está incompleta. */
    fun loadSession(context: Context): ReporterSession? {
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // No stored session means null before any JSON parsing is attempted.
        val raw = sharedPrefs.getString(KEY_SESSION_JSON, null) ?: return null

        return try {
            val json = JSONObject(raw)
            // optString returns an empty string for a missing key. A stored session without a
            // token or djUsername is therefore treated as incomplete and yields null, not a
            // session with blank credentials.
            val token = json.optString("token")
            val djUsername = json.optString("djUsername")
            if (token.isBlank() || djUsername.isBlank()) return null

            // Every other field falls back to a literal or a Constants default when missing.
            // rememberMe is set to true because saveSession only stores remembered sessions.
            ReporterSession(
                token = token,
                userId = json.optInt("userId", 0),
                nombre = json.optString("nombre", "Reportero"),
                email = json.optString("email", ""),
                rol = json.optString("rol", "Reportero"),
                puedeAireTotal = json.optBoolean("puedeAireTotal", false),
                servidor = json.optString("servidor", Constants.AZURACAST_HOST),
                ip = json.optString("ip", Constants.AZURACAST_IP),
                puertoIcecast = json.optInt("puertoIcecast", Constants.AZURACAST_DJ_PORT),
                puertoShoutcast = json.optInt("puertoShoutcast", Constants.AZURACAST_DJ_PORT),
                puertoShoutcastAlt = json.optInt("puertoShoutcastAlt", Constants.AZURACAST_SHOUTCAST_ALT_PORT),
                mountLocutor = json.optString("mountLocutor", Constants.AZURACAST_MOUNT_LOCUTOR),
                mountReportero = json.optString("mountReportero", Constants.AZURACAST_MOUNT_REPORTERO),
                wssReportero = json.optString(
                    "wssReportero",
                    Constants.AZURACAST_WEBDJ_REPORTERO_WSS
                ),
                wssLocutor = json.optString(
                    "wssLocutor",
                    Constants.AZURACAST_WEBDJ_LOCUTOR_WSS
                ),
                djUsername = djUsername,
                djPassword = json.optString("djPassword", ""),
                rememberMe = true
            )
        } catch (_: Exception) {
            // Unparseable JSON gives the same null as having no session, and the stored string is
            // left in place.
            null
        }
    }

    /**
     * Removes every entry in the reporter preferences file. It serves both as an explicit logout
     * and as the path saveSession takes when rememberMe is off.
     */
    fun clearSession(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    // ─────────────────────────────────────── Autenticación con el Panel ───────────────────────────────────────

    /** Login contra el Panel: POST /api/auth/reportero-login. */
    suspend fun loginWithRadioPanel(
        email: String,
        password: String,
        rememberMe: Boolean
    ): ReporterAuthResult = withContext(Dispatchers.IO) {
        val cleanEmail = email.trim()
        // The password is sent exactly as typed, so leading or trailing spaces count. Only the
        // email is trimmed.
        // Empty input is rejected before any network call is made.
        if (cleanEmail.isEmpty() || password.isEmpty()) {
            return@withContext ReporterAuthResult.InvalidCredentials(
                "Ingresa tu correo y contraseña del Panel de la Radio."
            )
        }

        try {
            // JSONObject escapes both strings, so quotes or backslashes in the password cannot
            // break the request body.
            val payload = JSONObject().apply {
                put("email", cleanEmail)
                put("password", password)
            }

            val request = Request.Builder()
                .url("https://panel.station.example/api/auth/reportero-login")
                .post(payload.toString().toRequestBody(JSON_MEDIA))
                .build()

            // execute() blocks the calling thread, which is why the whole function runs on
            // Dispatchers.IO. use closes the response even when a return leaves the block early.
            okHttpClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // A body that is not JSON, such as an HTML error page, gives a null json instead
                // of throwing. The status code still chooses the result below, and the default
                // messages are used.
                val json = runCatching { JSONObject(raw) }.getOrNull()
                val message = json?.optString("message").orEmpty()

                // Both an HTTP 2xx and "success": true are required. A 200 with success false
                // falls through to the status mapping and becomes NetworkError, with the server's
                // message or "Error del servidor (200)".
                if (response.isSuccessful && json?.optBoolean("success", false) == true) {
                    // getJSONObject and getString throw when "data" or "token" is missing. The
                    // outer catch then reports the generic connection error even though the server
                    // did answer.
                    val data = json.getJSONObject("data")
                    val token = data.getString("token")
                    val session = parseSessionFromData(data, token, rememberMe)
                    return@withContext ReporterAuthResult.Success(session)
                }

                // Example: a 401 with {"message":"Usuario bloqueado"} becomes
                // InvalidCredentials("Usuario bloqueado"), while a 401 with an empty body gets the
                // default text.
                return@withContext when (response.code) {
                    401, 400 -> ReporterAuthResult.InvalidCredentials(
                        message.ifBlank { "Correo o contraseña incorrectos." }
                    )
                    403 -> ReporterAuthResult.ForbiddenRole(
                        message.ifBlank { "Tu rol no tiene acceso a la Zona Reporteros." }
                    )
                    else -> ReporterAuthResult.NetworkError(
                        message.ifBlank { "Error del servidor (${response.code}). Intenta nuevamente." }
                    )
                }
            }
        } catch (_: Exception) {
            // Timeouts from the client's 20 s connect and 25 s read limits end up here as well,
            // along with DNS and parsing failures.
            return@withContext ReporterAuthResult.NetworkError(
                "No se pudo conectar con el servidor de la radio. Verifica tu conexión a internet."
            )
        }
    }

    /** Re-valida una sesión persistida contra el Panel: GET /api/auth/reportero-session. */
    suspend fun verifySessionWithPanel(current: ReporterSession): ReporterAuthResult =
        withContext(Dispatchers.IO) {
            try {
                // Only the stored bearer token is sent; no email or password is needed to
                // re-validate.
                val request = Request.Builder()
                    .url("https://panel.station.example/api/auth/reportero-session")
                    .addHeader("Authorization", "Bearer ${current.token}")
                    .get()
                    .build()

                okHttpClient.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    val json = runCatching { JSONObject(raw) }.getOrNull()
                    val message = json?.optString("message").orEmpty()

                    if (response.isSuccessful && json?.optBoolean("success", false) == true) {
                        val data = json.getJSONObject("data")
                        // The token and rememberMe are carried over from the current session
                        // rather than read from the response. All user, permission and connection
                        // fields, including the DJ credentials, are replaced with what the panel
                        // returns now.
                        val refreshed = parseSessionFromData(
                            data = data,
                            token = current.token,
                            rememberMe = current.rememberMe
                        )
                        return@withContext ReporterAuthResult.Success(refreshed)
                    }

                    // Unlike login, a 400 here is not InvalidCredentials but falls into
                    // NetworkError, and that branch ignores the server's message.
                    return@withContext when (response.code) {
                        401 -> ReporterAuthResult.InvalidCredentials(
                            message.ifBlank { "Tu sesión expiró. Vuelve a iniciar sesión." }
                        )
                        403 -> ReporterAuthResult.ForbiddenRole(
                            message.ifBlank { "Tu acceso fue revocado desde el Panel de la Radio." }
                        )
                        else -> ReporterAuthResult.NetworkError(
                            "Error verificando sesión"
                        )
                    }
                }
            } catch (_: Exception) {
                // Failures without a panel answer stay distinct from the 401 and 403 outcomes,
                // which report an expired or revoked session.
                return@withContext ReporterAuthResult.NetworkError("Sin conexión temporal")
            }
        }

    /**
     * "usuario" is required: getJSONObject throws when it is absent, and the calling function's
     * catch handles that. "permisos" and "conexion" are optional. The elvis fallbacks apply only
     * when the whole object is missing, while a missing key inside a present object gets optX's
     * own default. For example, a conexion without "puerto_icecast" gives AZURACAST_DJ_PORT.
     */
    private fun parseSessionFromData(
        data: JSONObject,
        token: String,
        rememberMe: Boolean
    ): ReporterSession {
        // The panel uses snake_case keys here, unlike the camelCase keys that saveSession and
        // loadSession use for the local copy.
        val usuario = data.getJSONObject("usuario")
        val permisos = data.optJSONObject("permisos")
        val conexion = data.optJSONObject("conexion")

        return ReporterSession(
            token = token,
            userId = usuario.optInt("id", 0),
            nombre = usuario.optString("nombre", "Reportero Ejemplo"),
            email = usuario.optString("email", ""),
            rol = usuario.optString("rol", "Reportero"),
            puedeAireTotal = permisos?.optBoolean("puede_aire_total", false) ?: false,
            servidor = conexion?.optString("servidor", Constants.AZURACAST_HOST)
                ?: Constants.AZURACAST_HOST,
            ip = conexion?.optString("ip", Constants.AZURACAST_IP) ?: Constants.AZURACAST_IP,
            puertoIcecast = conexion?.optInt("puerto_icecast", Constants.AZURACAST_DJ_PORT) ?: Constants.AZURACAST_DJ_PORT,
            puertoShoutcast = conexion?.optInt("puerto_shoutcast", Constants.AZURACAST_DJ_PORT) ?: Constants.AZURACAST_DJ_PORT,
            puertoShoutcastAlt = conexion?.optInt("puerto_shoutcast_alt", Constants.AZURACAST_SHOUTCAST_ALT_PORT) ?: Constants.AZURACAST_SHOUTCAST_ALT_PORT,
            mountLocutor = conexion?.optString("mount_locutor", Constants.AZURACAST_MOUNT_LOCUTOR) ?: Constants.AZURACAST_MOUNT_LOCUTOR,
            mountReportero = conexion?.optString("mount_reportero", Constants.AZURACAST_MOUNT_REPORTERO) ?: Constants.AZURACAST_MOUNT_REPORTERO,
            wssReportero = conexion?.optString(
                "wss_reportero",
                Constants.AZURACAST_WEBDJ_REPORTERO_WSS
            ) ?: Constants.AZURACAST_WEBDJ_REPORTERO_WSS,
            wssLocutor = conexion?.optString(
                "wss_locutor",
                Constants.AZURACAST_WEBDJ_LOCUTOR_WSS
            ) ?: Constants.AZURACAST_WEBDJ_LOCUTOR_WSS,
            djUsername = conexion?.optString("dj_username", "") ?: "",
            djPassword = conexion?.optString("dj_password", "") ?: "",
            rememberMe = rememberMe
        )
    }

    /**
     * Consulta la API now-playing de AzuraCast para obtener el estado de la estación,
     * la transmisión activa y la cantidad de oyentes.
     */
    suspend fun fetchStationStatus(): StationLiveStatus = withContext(Dispatchers.IO) {
        try {
            val url = URL(Constants.AZURACAST_NOWPLAYING_URL)
            // The 8000 ms connect and read timeouts are shorter than the panel client's, so a
            // status poll gives up sooner than a login does.
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("User-Agent", "EstacionEjemploApp/1.0")
            }

            // HttpURLConnection's inputStream throws for HTTP error statuses (400 and above), so
            // those responses reach the catch block just as network failures do.
            val raw = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(raw)

            val stationOnline = root.optBoolean("is_online", false)
            val nowPlaying = root.optJSONObject("now_playing")
            // The station name is used when now_playing or song is missing. The ifBlank below also
            // covers a song text that is present but empty.
            val songText = nowPlaying
                ?.optJSONObject("song")
                ?.optString("text", "Estación Ejemplo FM")
                ?: "Estación Ejemplo FM"

            val live = root.optJSONObject("live")
            // A missing "live" object means not live with an empty streamer name.
            val streamingActive = live?.optBoolean("is_live", false) ?: false
            val streamerName = live?.optString("streamer_name", "") ?: ""

            val listeners = root.optJSONObject("listeners")
            // A missing "listeners" object counts as zero listeners.
            val listenersCount = listeners?.optInt("current", 0) ?: 0

            StationLiveStatus(
                isOnline = stationOnline,
                currentSong = songText.ifBlank { "Estación Ejemplo FM" },
                isDjLive = streamingActive,
                liveDjName = streamerName,
                listeners = listenersCount
            )
        } catch (_: Exception) {
            // Any exception inside the try, whether network, HTTP status or JSON, produces this
            // fixed offline status, so callers receive a value instead of an exception.
            StationLiveStatus(
                isOnline = false,
                currentSong = "Sin conexión con AzuraCast",
                isDjLive = false,
                liveDjName = "",
                listeners = 0
            )
        }
    }

    companion object {
        /**
         * Renaming the file or the key orphans sessions already stored under the old names, and
         * reporters would have to log in again.
         */
        private const val PREFS_NAME = "radio_lider_reporter_prefs_v2"
        private const val KEY_SESSION_JSON = "reporter_session_json"
        /**
         * Content type of the login POST body; the session GET sends no body.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
