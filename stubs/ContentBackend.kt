// Stand-in for the content backend https://backend.example/api/{noticias,fiestas,programas,flyers_app}
// and the pictures named in its posts (backend.example/uploads/..., radio.example/assets/...).
// Posts come from stubs/content.json.
package stubs

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class ContentBackend {
    val data: JSONObject = readData("content.json")

    /** Paths of every picture the posts name ("/uploads/x.png", "/assets/y.png"). */
    private val images: Set<String> = data.keys().asSequence()
        .flatMap { data.optJSONArray(it).objects() }
        .mapNotNull { it.optString("imagen").ifBlank { null }?.let { p -> if (p.startsWith("/")) p else "/$p" } }
        .toSet()

    fun handle(host: String, url: HttpUrl): MockResponse {
        val path = url.encodedPath
        if (host == "backend.example" && path.startsWith("/api/")) {
            val posts = data.optJSONArray(path.removePrefix("/api/")) ?: return notFound()
            val onlyPublished = url.queryParameter("publicado") == "true"
            val shown = posts.objects().filter { !onlyPublished || it.optBoolean("publicado", true) }
            return json(200, JSONObject().put("data", JSONArray(shown)))
        }
        // The website serves /assets, the backend everything else it stores.
        val served = path in images && path.startsWith("/assets") == (host == "radio.example")
        return if (served) png(host + path) else notFound()
    }
}
