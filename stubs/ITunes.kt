// Stand-in for the iTunes Search API https://itunes.apple.com/search?term=... and its artwork
// pictures (/art/<slug>/<size>bb.png, any size). Catalogue from stubs/itunes.json.
package stubs

import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class ITunes {
    val catalogue: List<JSONObject> = readData("itunes.json").getJSONArray("results").objects()
    private val art = Regex("/art/([^/]+)/\\d+x\\d+bb\\.png")

    fun handle(url: HttpUrl): MockResponse {
        if (url.encodedPath == "/search") {
            val words = url.queryParameter("term").orEmpty().lowercase(Locale.ROOT).split(' ').filter { it.isNotBlank() }
            // Best match: most term words found in artist + track; none when no word matches.
            val best = catalogue.map { c ->
                val text = "${c.getString("artistName")} ${c.getString("trackName")}".lowercase(Locale.ROOT)
                c to words.count { it in text }
            }.filter { it.second > 0 }.maxByOrNull { it.second }?.first
            return json(200, JSONObject().put("resultCount", if (best == null) 0 else 1)
                .put("results", JSONArray(listOfNotNull(best))))
        }
        val slug = art.matchEntire(url.encodedPath)?.groupValues?.get(1)
        val known = slug != null && catalogue.any { it.getString("artworkUrl100").contains("/art/$slug/") }
        return if (known) png("itunes/$slug") else notFound()
    }
}
