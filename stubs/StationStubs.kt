// Stand-in for the station's outside servers as seen by the app: one local HTTPS proxy
// (okhttp3 MockWebServer) that takes CONNECT host:443, speaks TLS with the build's test
// certificate and routes each request on its host name to the stand-in for that server.
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StationStubs {
    val content = ContentBackend()
    val social = SocialBackend()
    val panel = ReporterPanel()
    val azuracast = AzuraCast(panel)
    val itunes = ITunes()

    private var server: MockWebServer? = null

    /** Starts the proxy once and points the JVM's https proxy settings at it. */
    @Synchronized
    fun start() {
        if (server != null) return
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("target/stub-tls/server.p12").inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, pass)
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)

        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            // The tunnel ends (and TLS starts) only when peek() names this policy.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = route(request)
        }
        s.useHttps(tls.socketFactory, true)
        s.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", s.port.toString())
        server = s
    }

    private fun route(r: RecordedRequest): MockResponse {
        if (r.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        val host = (r.getHeader(":authority") ?: r.getHeader("Host") ?: "").substringBefore(':')
        val url = r.requestUrl ?: return notFound()
        return try {
            when (host) {
                "backend.example", "radio.example" -> content.handle(host, url)
                "social-backend.example" -> social.handle(r, url.encodedPath)
                "panel.station.example" -> panel.handle(r, url.encodedPath)
                "radio.station.example" -> azuracast.handle(r, url.encodedPath)
                "itunes.apple.com" -> itunes.handle(url)
                else -> notFound()
            }
        } catch (e: org.json.JSONException) {
            fail(400, "JSON inválido: ${e.message}")
        }
    }
}

internal fun readData(name: String) = JSONObject(File("stubs/$name").readText())

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

internal fun json(code: Int, body: JSONObject): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

internal fun ok(): JSONObject = JSONObject().put("success", true)

internal fun fail(code: Int, message: String) =
    json(code, JSONObject().put("success", false).put("message", message))

internal fun notFound() = fail(404, "No encontrado")

/** A small solid-colour PNG whose colour derives from [key], so different pictures differ. */
internal fun png(key: String): MockResponse {
    val rgb = Color.HSBtoRGB((key.hashCode() and 0x7fffffff) % 360 / 360f, 0.6f, 0.85f)
    val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
    img.setRGB(0, 0, 96, 96, IntArray(96 * 96) { rgb }, 0, 96)
    val out = Buffer()
    ImageIO.write(img, "png", out.outputStream())
    return MockResponse().setHeader("Content-Type", "image/png").setBody(out)
}
