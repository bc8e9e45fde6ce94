/*
 * Loads the radio app's section lists (news, festivals, programming and flyers) from a JSON
 * backend and turns each row into a BloggerPost. The public getters wrap the Result-returning
 * fetchers, and all four fetchers go through fetchRenderDataResult. That function adds a
 * cache-busting parameter, downloads the body on the IO dispatcher through executeGetWithRetry,
 * accepts either a bare array or an object with a "data" array, and maps the fields using key
 * fallbacks. The backend calls and the iTunes album-art lookup share one lazily built OkHttp
 * client in the companion. Private helpers clean strings, resolve media URLs, format dates and
 * shorten summaries.
 */
package com.calteto.pampa.data.repository

import com.calteto.pampa.domain.models.BloggerPost
import com.calteto.pampa.domain.repository.IRadioRepository
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class RadioRepositoryImpl : IRadioRepository {

    companion object {
        /**
         * Used to parse patterns that have no 'Z' suffix and as the display zone for every
         * formatted date.
         */
        private val limaTz = TimeZone.getTimeZone("America/Lima")

        private val utcTz = TimeZone.getTimeZone("UTC")

        /**
         * Spanish (Peru) locale, used for the lowercasing in district matching and for month names
         * in formatted dates.
         */
        private val localeEsPe = Locale("es", "PE")

        // ── Distritos de la provincia de Yauyos ──
        private val DISTRITOS_YAUYOS = listOf(
            "Alis", "Ayaviri", "Azángaro", "Cacra", "Carania", "Catahuasi", "Chocos", "Cochas",
            "Colonia", "Hongos", "Huampará", "Huancaya", "Huangáscar", "Huantán", "Huañec",
            "Laraos", "Lincha", "Madean", "Miraflores", "Omas", "Putinza", "Quinches",
            "Quinocay", "San Joaquín", "San Lorenzo de Quinti", "San Pedro de Pilas",
            "Tanta", "Tauripampa", "Tomas", "Tupe", "Viñac", "Vitis", "Yauyos"
        )

        // ── Cliente HTTP compartido (OkHttp) ──
        private val httpClient: OkHttpClient by lazy {
            // Built on first use and shared by every instance, because it lives in the companion.
            // retryOnConnectionFailure lets OkHttp retry some connection failures on its own, on
            // top of the attempts made in executeGetWithRetry.
            OkHttpClient.Builder()
                .connectTimeout(25, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }

    /**
     * Any failure becomes an empty list, so callers cannot tell an empty section from a failed
     * one. The Result variants keep that difference.
     */
    override suspend fun getNoticias(): List<BloggerPost> {
        return fetchNoticiasResult().getOrDefault(emptyList())
    }

    override suspend fun getFiestas(): List<BloggerPost> {
        return fetchFiestasResult().getOrDefault(emptyList())
    }

    override suspend fun getProgramacion(): List<BloggerPost> {
        return fetchProgramacionResult().getOrDefault(emptyList())
    }

    override suspend fun getPublicidad(): List<BloggerPost> {
        return fetchPublicidadResult().getOrDefault(emptyList())
    }

    /**
     * News and festivals request only rows with publicado=true. Programas and flyers_app send no
     * filter, so their URL gets only the timestamp parameter.
     */
    override suspend fun fetchNoticiasResult(): Result<List<BloggerPost>> {
        return fetchRenderDataResult(endpoint = "noticias", query = "publicado=true")
    }

    override suspend fun fetchFiestasResult(): Result<List<BloggerPost>> {
        return fetchRenderDataResult(endpoint = "fiestas", query = "publicado=true")
    }

    override suspend fun fetchProgramacionResult(): Result<List<BloggerPost>> {
        return fetchRenderDataResult(endpoint = "programas")
    }

    override suspend fun fetchPublicidadResult(): Result<List<BloggerPost>> {
        return fetchRenderDataResult(endpoint = "flyers_app")
    }

    /**
     * Returns null for a non-2xx response, a missing body, an absent artwork field or any
     * exception, so it never throws to the caller.
     */
    override suspend fun searchAlbumArtUrl(songTitle: String): String? = withContext(Dispatchers.IO) {
        try {
            // Example: "Artist - Song" becomes the search term "Artist Song".
            val query = songTitle.replace(" - ", " ").trim()
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            val urlString = "https://itunes.apple.com/search?term=$encodedQuery&limit=1&entity=song"

            val request = Request.Builder()
                .url(urlString)
                .header("User-Agent", "Mozilla/5.0")
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val jsonStr = response.body?.string() ?: return@withContext null
                
                // Extraer artworkUrl100 de la respuesta
                val regex = "\"artworkUrl100\":\"(.*?)\"".toRegex()
                // The body is searched as raw text and not parsed as JSON, and only the first
                // artworkUrl100 found is used.
                val match = regex.find(jsonStr)
                if (match != null) {
                    val art100 = match.groupValues[1]
                    // The raw JSON escapes slashes as "\/", so they are restored first. Swapping
                    // the size segment then asks for a larger image, for example
                    // ".../100x100bb.jpg" becomes ".../600x600bb.jpg".
                    return@withContext art100.replace("\\/", "/").replace("100x100", "600x600")
                }
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * execute() blocks, so this is only called inside withContext(Dispatchers.IO). It returns the
     * first successful body, or throws the last error once maxAttempts calls have failed.
     */
    private suspend fun executeGetWithRetry(urlString: String, maxAttempts: Int = 3): String {
        var lastError: Exception? = null
        repeat(maxAttempts) { attempt ->
            try {
                val request = Request.Builder()
                    .url(urlString)
                    .header("User-Agent", "RadioApp-Android/1.0")
                    .header("Cache-Control", "no-cache")
                    .build()

                // Because repeat is inline, "return body" leaves the whole function, and use still
                // closes the response on that early return.
                httpClient.newCall(request).execute().use { response ->
                    val body = response.body?.string()
                    if (response.isSuccessful && body != null) {
                        return body
                    }
                    // A non-2xx status or a null body is turned into an exception so that the
                    // catch below counts it as a failed attempt.
                    throw IOException("HTTP ${response.code}")
                }
            } catch (e: Exception) {
                lastError = e
                if (attempt < maxAttempts - 1) {
                    // Linear backoff: with the default 3 attempts it waits 1200 ms after the first
                    // failure and 2400 ms after the second. It does not wait after the last
                    // attempt.
                    delay(1_200L * (attempt + 1))
                }
            }
        }
        // lastError is set whenever at least one attempt ran. The fallback message is used only
        // when maxAttempts is 0 or less, because repeat then runs nothing.
        throw lastError ?: IOException("No se pudo conectar al servidor")
    }

    private suspend fun fetchRenderDataResult(
        endpoint: String,
        query: String? = null
    ): Result<List<BloggerPost>> = withContext(Dispatchers.IO) {
        try {
            // The current milliseconds make every URL unique, so intermediate caches cannot serve
            // a stale list. For example, "publicado=true" becomes "publicado=true&_t=" followed by
            // that number.
            val cacheBuster = System.currentTimeMillis()
            val cleanQuery = when {
                query.isNullOrBlank() -> "_t=$cacheBuster"
                else -> "$query&_t=$cacheBuster"
            }

            val urlString = "https://backend.example/api/$endpoint?$cleanQuery"
            val jsonStr = executeGetWithRetry(urlString)

            val list = mutableListOf<BloggerPost>()
            val trimmed = jsonStr.trim()
            // An object without a "data" array gives an empty list rather than an error. Any body
            // that is neither an object nor an array makes JSONArray throw, and the fetch fails.
            val dataArray = if (trimmed.startsWith("{")) {
                JSONObject(trimmed).optJSONArray("data") ?: JSONArray()
            } else {
                JSONArray(trimmed)
            }

            // Flyers keep only id, title and image, with an empty date. The other BloggerPost
            // fields take their constructor defaults.
            if (endpoint == "flyers_app") {
                for (i in 0 until dataArray.length()) {
                    // getJSONObject throws if an element is not an object, and that fails the
                    // whole fetch, not just the row.
                    val obj = dataArray.getJSONObject(i)
                    val id = obj.optString("id")
                    // Flyers prefer nombre over titulo, the reverse of the order used for the
                    // other sections.
                    val title = obj.optCleanString("nombre")
                        ?: obj.optCleanString("titulo")
                        ?: ""
                    val rawImage = obj.optCleanString("imagen")
                    list.add(
                        BloggerPost(
                            id = id,
                            title = title,
                            date = "",
                            imageUrl = resolveMediaUrl(rawImage),
                        )
                    )
                }
            } else {
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    val rawImage = obj.optCleanString("imagen")
                        ?: obj.optCleanString("foto")

                    val resolvedImage = resolveMediaUrl(rawImage)
                    val rowTitle = obj.optCleanString("titulo")
                        ?: obj.optCleanString("nombre")
                        ?: obj.optCleanString("programa")
                        ?: ""

                    // Removes a trailing hyphen followed by exactly 13 digits. For example,
                    // "Fiesta en Tupe-1234567890123" becomes "Fiesta en Tupe".
                    val cleanTitle = rowTitle
                        .replace(Regex("-[0-9]{13}$"), "")
                        .trim()

                    // For programas the date slot shows the time slot. take(5) turns "08:00:00"
                    // into "08:00", so a start of 08:00:00 and an end of 10:30:00 give "08:00 -
                    // 10:30". If either is missing, it falls back to horario and then dia.
                    val datePart = if (endpoint == "programas") {
                        // Recortar segundos (HH:mm)
                        val inicio = obj.optCleanString("horario_inicio")?.take(5)
                        val fin = obj.optCleanString("horario_fin")?.take(5)
                        if (inicio != null && fin != null) {
                            "$inicio - $fin"
                        } else {
                            obj.optCleanString("horario")
                                ?: obj.optCleanString("dia")
                                ?: ""
                        }
                    } else {
                        // The first non-empty date-like key is formatted. Text that matches no
                        // date pattern, such as a day name, is passed through unchanged.
                        val rawDate = obj.optCleanString("fecha_publicacion")
                            ?: obj.optCleanString("created_at")
                            ?: obj.optCleanString("fecha")
                            ?: obj.optCleanString("horario")
                            ?: obj.optCleanString("dia")
                            ?: ""
                        formatReadableDate(rawDate)
                    }

                    val contentVal = obj.optCleanString("contenido")
                        ?: obj.optCleanString("descripcion")
                        ?: ""
                    val summaryRaw = obj.optCleanString("resumen") ?: ""
                    val smartSummary = buildCleanSummary(summaryRaw, contentVal)

                    val category = obj.optCleanString("categoria") ?: ""

                    // Either a numeric 1 or a boolean true marks the row as featured.
                    val isFeaturedVal = obj.optInt("destacada", 0) == 1 || obj.optBoolean("destacada", false)

                    val slug = obj.optCleanString("slug") ?: ""
                    val postId = obj.optString("id")

                    // News and festival links prefer the slug, then the id, and otherwise point to
                    // the section index. Other endpoints get an empty URL.
                    val route = when (endpoint) {
                        "noticias" -> if (slug.isNotEmpty()) {
                            "https://radio.example/noticias/articulo.html?slug=$slug"
                        } else if (postId.isNotEmpty()) {
                            "https://radio.example/noticias/articulo.html?id=$postId"
                        } else {
                            "https://radio.example/noticias/"
                        }
                        "fiestas" -> if (slug.isNotEmpty()) {
                            "https://radio.example/fiestas/evento.html?slug=$slug"
                        } else if (postId.isNotEmpty()) {
                            "https://radio.example/fiestas/evento.html?id=$postId"
                        } else {
                            "https://radio.example/fiestas/"
                        }
                        else -> ""
                    }

                    // A location is inferred only when the backend sends no usable ubicacion.
                    var ubicacion = obj.optCleanString("ubicacion") ?: ""
                    if (ubicacion.isEmpty()) {
                        val fullText = "$cleanTitle $contentVal".lowercase(localeEsPe)
                        val matchedDistritos = DISTRITOS_YAUYOS.filter {
                            // The lookarounds reject letters on either side, so "Tomas" does not
                            // match inside "tomaste". A new Regex is compiled for each district on
                            // each row.
                            Regex("(?<!\\p{L})${Regex.escape(it.lowercase(localeEsPe))}(?!\\p{L})").containsMatchIn(fullText)
                        }
                        ubicacion = when {
                            // Districts are matched as case-insensitive whole words of the title
                            // and raw content. Three or more matches give the province label, one
                            // or two are listed comma-separated, and none gives "Yauyos".
                            matchedDistritos.size > 2 -> "Provincia de Yauyos"
                            matchedDistritos.isNotEmpty() -> matchedDistritos.joinToString(", ")
                            else -> "Yauyos"
                        }
                    }

                    list.add(
                        BloggerPost(
                            id = postId,
                            title = cleanTitle,
                            date = datePart,
                            imageUrl = resolvedImage,
                            content = contentVal,
                            url = route,
                            location = ubicacion,
                            category = category,
                            summary = smartSummary,
                            isFeatured = isFeaturedVal,
                        )
                    )
                }
            }
            // Rows keep the order the backend returned them in.
            Result.success(list)
        } catch (e: Exception) {
            // Network errors left after the retries, malformed JSON and mapping errors all end up
            // here. They are logged and returned as a failure instead of being thrown.
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Returns null for a missing key, a JSON null, a blank value or the literal text "null" in any
     * case. Otherwise it returns the value trimmed.
     */
    private fun JSONObject.optCleanString(key: String): String? {
        if (isNull(key)) return null
        return optString(key, "").trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }

    private fun resolveMediaUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var value = raw.trim().replace("&amp;", "&")
        if (!value.startsWith("http://", true) && !value.startsWith("https://", true)) {
            if (!value.startsWith("/")) value = "/$value"
            value = if (value.startsWith("/assets")) {
                "https://radio.example$value"
            } else {
                "https://backend.example$value"
            }
        }
        return value
    }

    private fun formatReadableDate(raw: String): String {
        if (raw.isBlank()) return ""

        val formats = listOf(
            Pair("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true),
            Pair("yyyy-MM-dd'T'HH:mm:ss'Z'", true),
            Pair("yyyy-MM-dd HH:mm:ss", false),
            Pair("yyyy-MM-dd", false),
        )

        // The order matters. SimpleDateFormat.parse(String) accepts a matching prefix, so trying
        // "yyyy-MM-dd" earlier would read full timestamps and drop their time. Only a pattern
        // without a time gets the date-only output.
        for ((pattern, isUtc) in formats) {
            try {
                val parser = SimpleDateFormat(pattern, Locale.US)
                // Values ending in 'Z' are read as UTC and shown in Lima time, so a value ending
                // "T15:00:00Z" displays as 3:00 a.m. Values without 'Z' are assumed to already be
                // in Lima time.
                parser.timeZone = if (isUtc) utcTz else limaTz
                parser.isLenient = true
                val date = parser.parse(raw) ?: continue
                val outFormat = if (pattern == "yyyy-MM-dd") {
                    "dd MMM yyyy"
                } else {
                    "dd MMM yyyy · h:mm a"
                }
                val formatter = SimpleDateFormat(outFormat, localeEsPe)
                formatter.timeZone = limaTz
                return formatter.format(date)
            } catch (_: Exception) {
                continue
            }
        }
        // When no pattern parses, the original text is returned unchanged.
        return raw
    }

    /**
     * Prefers resumen and falls back to the content. The HTML is rendered to plain text, and
     * non-breaking spaces and runs of whitespace become single spaces.
     */
    private fun buildCleanSummary(resumen: String, contentHtml: String): String {
        val text = if (resumen.isNotBlank()) resumen else contentHtml
        if (text.isBlank()) return ""

        val plain = androidx.core.text.HtmlCompat.fromHtml(text, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY)
            .toString()
            .replace('\u00A0', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()

        // Caps the result at 140 characters: longer text keeps its first 137 characters, trimmed
        // at the end, plus "...".
        return if (plain.length > 140) plain.take(137).trimEnd() + "..." else plain
    }
}
