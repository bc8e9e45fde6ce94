// Stand-in for the social backend https://social-backend.example: uploads (then served back),
// citizen reports, selfies, the active poll and its votes, the open-mic setting, audio greetings,
// likes and comments. Seeds (poll, mic setting, earlier reports) come from stubs/social.json.
package stubs

import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class SocialBackend {
    private val base = "https://social-backend.example"
    private val seed = readData("social.json")

    @Volatile var microfonoAbierto: Boolean = seed.getBoolean("microfono_abierto")
    /** The active poll, or null when there is none. */
    @Volatile var encuesta: JSONObject? = seed.optJSONObject("encuesta")
    /** Uploaded files: url -> (content type, bytes). */
    val files = LinkedHashMap<String, Pair<String, ByteArray>>()
    val reportes = seed.optJSONArray("reportes").objects().toMutableList()
    val selfies = mutableListOf<JSONObject>()
    val saludos = mutableListOf<JSONObject>()
    private val likes = HashMap<String, Int>()
    private val comentarios = HashMap<String, MutableList<JSONObject>>()
    private var nextId = (reportes.maxOfOrNull { it.getInt("id") } ?: 0) + 1
    private val votar = Regex("/api/interacciones/encuesta/(\\d+)/votar")
    private val socialGet = Regex("/api/social/([^/]+)/(\\d+)")

    @Synchronized
    fun handle(r: RecordedRequest, path: String): MockResponse {
        val post = r.method == "POST"
        val body by lazy { JSONObject(r.body.readUtf8()) }
        return when {
            post && path == "/api/upload" -> upload(r)
            path.startsWith("/files/") -> files[base + path]?.let { (type, bytes) ->
                MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
            } ?: notFound()
            path == "/api/reportes" ->
                if (post) add(reportes, body, "descripcion") else list(reportes)
            path == "/api/interacciones/selfies" ->
                if (post) add(selfies, body, "imagen_url") else list(selfies)
            path == "/api/interacciones/encuesta-activa" ->
                encuesta?.let { json(200, ok().put("data", it)) } ?: json(200, JSONObject()
                    .put("success", false).put("message", "No hay encuestas activas por ahora."))
            post && votar.matches(path) -> vote(votar.matchEntire(path)!!.groupValues[1].toInt(), body.optInt("opcion"))
            path == "/api/interacciones/ajustes/microfono" -> json(200, ok().put("abierto", microfonoAbierto))
            post && path == "/api/interacciones/audio" -> saludo(body)
            post && path == "/api/social/reaccionar" -> {
                val k = "${body.optString("tipo")}/${body.optInt("parent_id")}"
                likes[k] = (likes[k] ?: 0) + 1
                json(200, ok().put("likes", likes[k]))
            }
            post && path == "/api/social/comentar" -> {
                if (body.optString("comentario").isBlank()) return fail(400, "El comentario está vacío.")
                comentarios.getOrPut("${body.optString("tipo")}/${body.optInt("parent_id")}") { mutableListOf() }
                    .add(JSONObject().put("usuario", body.optString("usuario")).put("comentario", body.optString("comentario")))
                json(200, ok())
            }
            socialGet.matches(path) -> {
                val (tipo, id) = socialGet.matchEntire(path)!!.destructured
                json(200, JSONObject().put("likes", likes["$tipo/$id"] ?: 0)
                    .put("comentarios", JSONArray(comentarios["$tipo/$id"].orEmpty())))
            }
            else -> notFound()
        }
    }

    /** Multipart upload: stores the "image" part and answers the URL it is served at. */
    private fun upload(r: RecordedRequest): MockResponse {
        val boundary = r.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return fail(400, "Falta el boundary del formulario.")
        // Latin-1 keeps one char per byte, so the file bytes survive the string split.
        for (part in String(r.body.readByteArray(), Charsets.ISO_8859_1).split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            if (!head.contains("name=\"image\"")) continue
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
                .replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "archivo" }
            val type = Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
            val bytes = part.substring(head.length + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val url = "$base/files/${files.size + 1}-$name"
            files[url] = type to bytes
            return json(200, ok().put("data", JSONObject().put("url", url)))
        }
        return fail(400, "Falta el archivo 'image'.")
    }

    private fun add(to: MutableList<JSONObject>, o: JSONObject, required: String): MockResponse {
        if (o.optString(required).isBlank()) return fail(400, "Faltan datos: $required.")
        val item = JSONObject(o.toString()).put("id", nextId++)
        item.put("created_at", Instant.now().toString())
        to.add(0, item)
        return json(201, ok().put("data", item))
    }

    private fun list(items: List<JSONObject>) = json(200, ok().put("data", JSONArray(items)))

    private fun vote(id: Int, opcion: Int): MockResponse {
        val e = encuesta?.takeIf { it.getInt("id") == id } ?: return fail(404, "La encuesta no está activa.")
        if (opcion != 1 && opcion != 2) return fail(400, "Opción inválida.")
        e.put("votos$opcion", e.optInt("votos$opcion") + 1)
        return json(200, ok().put("data", e))
    }

    private fun saludo(o: JSONObject): MockResponse {
        if (o.optString("audio_url") !in files) return fail(400, "No encontramos tu audio; vuelve a enviarlo.")
        val nombre = o.optString("nombre")
        saludos.add(JSONObject().put("nombre", nombre).put("audio_url", o.optString("audio_url")).put("duracion", o.optInt("duracion")))
        return json(200, ok().put("message", "¡Gracias $nombre! Tu saludo de ${o.optInt("duracion")} s está en cola para salir al aire."))
    }
}
