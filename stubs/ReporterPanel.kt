// Stand-in for the station's reporter panel https://panel.station.example/api/auth/{reportero-login,
// reportero-session}: users, roles, full-air permission and DJ accounts from stubs/panel-users.json,
// random session tokens, revocation by the tests.
package stubs

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class ReporterPanel {
    private val file = readData("panel-users.json")
    private val conexion: JSONObject = file.getJSONObject("conexion")
    val users: List<JSONObject> = file.getJSONArray("usuarios").objects()
    /** Issued tokens: token -> email. */
    val tokens = ConcurrentHashMap<String, String>()
    private val revoked = ConcurrentHashMap.newKeySet<String>()
    private val random = SecureRandom()

    fun revoke(email: String) { revoked.add(email.lowercase()) }

    /** True when a panel user has this WebDJ account. */
    fun djAccount(user: String, password: String) =
        users.any { it.optString("dj_username") == user && it.optString("dj_password") == password }

    fun handle(r: RecordedRequest, path: String): MockResponse = when {
        r.method == "POST" && path == "/api/auth/reportero-login" -> login(JSONObject(r.body.readUtf8()))
        r.method == "GET" && path == "/api/auth/reportero-session" -> {
            val token = r.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()
            val user = tokens[token]?.let { find(it) }
            when {
                user == null -> fail(401, "Tu sesión expiró. Vuelve a iniciar sesión.")
                isRevoked(user) -> fail(403, "Tu acceso fue revocado desde el Panel de la Radio.")
                else -> session(user, token)
            }
        }
        else -> notFound()
    }

    private fun login(o: JSONObject): MockResponse {
        val email = o.optString("email").trim()
        val password = o.optString("password")
        if (email.isEmpty() || password.isEmpty()) return fail(400, "Ingresa tu correo y contraseña.")
        val user = find(email)?.takeIf { it.getString("password") == password }
            ?: return fail(401, "Correo o contraseña incorrectos.")
        if (isRevoked(user)) return fail(403, "Tu acceso fue revocado desde el Panel de la Radio.")
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user.getString("email")
        return session(user, token)
    }

    private fun find(email: String) = users.firstOrNull { it.getString("email").equals(email, ignoreCase = true) }

    private fun isRevoked(user: JSONObject) = user.getString("email").lowercase() in revoked

    private fun session(user: JSONObject, token: String) = json(200, ok().put("data", JSONObject()
        .put("token", token)
        .put("usuario", JSONObject().put("id", user.getInt("id")).put("nombre", user.getString("nombre"))
            .put("email", user.getString("email")).put("rol", user.getString("rol")))
        .put("permisos", JSONObject().put("puede_aire_total", user.optBoolean("puede_aire_total")))
        .put("conexion", JSONObject(conexion.toString())
            .put("dj_username", user.getString("dj_username")).put("dj_password", user.getString("dj_password")))))
}
