/*
 * Connects the app to a JSON-over-HTTP backend for listener interaction: microphone status, audio
 * greetings, citizen reports, selfies, polls, and likes and comments. Each public method switches
 * to Dispatchers.IO, opens its own connection, and turns any failure into a neutral result (null,
 * an empty list, false, Result.failure or nothing) instead of throwing. Submissions that carry a
 * file work in two steps. The file is first sent as multipart data to /api/upload, and the
 * returned URL is then posted in a JSON body. Both poll endpoints build their Encuesta through
 * parseEncuesta, and baseUrl is the only state the calls share.
 */
package com.calteto.pampa.data.repository

import android.content.Context
import android.net.Uri
import com.calteto.pampa.domain.models.Comentario
import com.calteto.pampa.domain.models.Encuesta
import com.calteto.pampa.domain.models.ReporteCiudadano
import com.calteto.pampa.domain.models.Selfie
import com.calteto.pampa.domain.models.SocialData
import com.calteto.pampa.domain.repository.ISocialRepository
import java.io.File
import java.io.FileInputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SocialRepositoryImpl : ISocialRepository {
    /**
     * Every endpoint is built by appending a path to this prefix, and both multipart uploads go to
     * the same /api/upload path.
     */
    private val baseUrl = "https://social-backend.example"

    /**
     * Returns a three-state value: true or false from the server, or null when the status could
     * not be read.
     */
    override suspend fun getMicrofonoStatus(): Boolean? = withContext(Dispatchers.IO) {
        try {
            val url = URL("$baseUrl/api/interacciones/ajustes/microfono")
            val json = JSONObject(url.readText())
            // A refused answer reports a closed microphone; network errors, malformed JSON and
            // missing keys leave it unknown (null).
            if (json.getBoolean("success")) json.getBoolean("abierto") else false
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uploads the recording first, then registers it with its name and duration. The pair holds
     * the success flag and a message ready to show the user.
     */
    override suspend fun sendAudio(nombre: String, file: File, durationSeconds: Int): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            val uploadUrl = URL("$baseUrl/api/upload")
            val uploadConn = uploadUrl.openConnection() as HttpURLConnection
            uploadConn.requestMethod = "POST"
            uploadConn.connectTimeout = 20000
            uploadConn.readTimeout = 30000
            uploadConn.doOutput = true
            // The boundary string here must match the delimiter lines written below; changing one
            // without the others breaks the multipart parsing on the server.
            uploadConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****")

            val writer = OutputStreamWriter(uploadConn.outputStream, Charsets.UTF_8)
            writer.write("--*****\r\n")
            // The form field is named "image" here as well, the same field name the image upload
            // uses.
            writer.write("Content-Disposition: form-data; name=\"image\"; filename=\"audio.m4a\"\r\n")
            writer.write("Content-Type: audio/m4a\r\n\r\n")
            // Flushing pushes the buffered header text out before the raw file bytes go straight
            // to outputStream; without it the headers could land after the audio data.
            writer.flush()
            val inputStream = FileInputStream(file)
            // copyTo streams the file in chunks instead of loading it whole, and use closes only
            // the file stream, leaving the connection open for the closing boundary.
            inputStream.use { it.copyTo(uploadConn.outputStream) }
            uploadConn.outputStream.flush()
            writer.write("\r\n--*****--\r\n")
            writer.flush()

            // Reading responseCode sends the request. Only 200 and 201 count as success, so any
            // other code, including a redirect, returns a message containing that code.
            val uploadCode = uploadConn.responseCode
            if (uploadCode != 200 && uploadCode != 201) {
                return@withContext Pair(false, "No se pudo subir el audio (error $uploadCode).")
            }

            // A successful upload must return success true and a data.url string. If data or url
            // is missing, the parse throws and the catch returns the generic connection message.
            val uploadResponse = uploadConn.inputStream.bufferedReader().readText()
            val uploadJson = JSONObject(uploadResponse)
            if (!uploadJson.optBoolean("success", false)) {
                return@withContext Pair(false, uploadJson.optString("message", "Error al subir el audio."))
            }
            val audioUrl = uploadJson.getJSONObject("data").getString("url")

            val jsonUrl = URL("$baseUrl/api/interacciones/audio")
            val connection = jsonUrl.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 25000
            connection.readTimeout = 45000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().apply {
                put("nombre", nombre)
                put("audio_url", audioUrl)
                put("duracion", durationSeconds)
            }
            connection.outputStream.write(body.toString().toByteArray())
            val responseCode = connection.responseCode
            // For a non-2xx code the error stream is read so the server's message can still be
            // shown; that stream may be null, which leaves responseText null.
            val responseText = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText()
            // An absent or non-JSON body yields a null json here instead of an exception.
            val json = runCatching { JSONObject(responseText ?: "") }.getOrNull()
            // Success needs both a 2xx code and "success": true in the body. For example, 200 with
            // {"success":false,"message":"X"} gives (false, "X"), while 500 with no body gives
            // (false, "No se pudo emitir el audio.").
            val success = responseCode in 200..299 && json?.optBoolean("success", false) ?: false
            // optString gives an empty string when "message" is absent, so a missing or blank
            // server message falls back to a default chosen by the success flag.
            val message = json?.optString("message").orEmpty().ifBlank {
                if (success) "¡Tu saludo fue aprobado y salió al aire en 104.7 FM!" else "No se pudo emitir el audio."
            }
            Pair(success, message)
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, "Error de conexión al enviar tu audio. Intenta de nuevo.")
        }
    }

    /**
     * Returns an empty list when success is false, on any network error, or when any single entry
     * lacks a required field, because one bad item throws out of the whole loop.
     */
    override suspend fun getReportes(): List<ReporteCiudadano> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$baseUrl/api/reportes")
            val json = JSONObject(url.readText())
            if (json.getBoolean("success")) {
                val data = json.getJSONArray("data")
                val list = mutableListOf<ReporteCiudadano>()
                for (i in 0 until data.length()) {
                    val obj = data.getJSONObject(i)
                    // id, descripcion and created_at are required. A missing nombre_usuario
                    // becomes "Vecino", and a missing imagen_url becomes an empty string.
                    list.add(
                        ReporteCiudadano(
                            id = obj.getInt("id"),
                            nombreUsuario = obj.optString("nombre_usuario", "Vecino"),
                            descripcion = obj.getString("descripcion"),
                            imageUrl = obj.optString("imagen_url", ""),
                            fecha = obj.getString("created_at")
                        )
                    )
                }
                list
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The image is optional. If its upload fails, imageUrl stays null and the report is still
     * posted without a picture.
     */
    override suspend fun sendReporte(context: Context, nombre: String, descripcion: String, imageUri: Uri?): Boolean = withContext(Dispatchers.IO) {
        try {
            var imageUrl: String? = null
            if (imageUri != null) {
                imageUrl = uploadImageToCloudinary(context, imageUri)
            }
            val url = URL("$baseUrl/api/reportes")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().apply {
                put("nombre_usuario", nombre)
                put("descripcion", descripcion)
                // With a null value, JSONObject.put leaves the key out, so a report with no image
                // carries no imagen_url field at all.
                put("imagen_url", imageUrl)
            }
            connection.outputStream.write(body.toString().toByteArray())
            // HttpURLConnection throws when inputStream is read for an error status, so a rejected
            // post ends in the catch and returns false.
            val responseText = connection.inputStream.bufferedReader().readText()
            JSONObject(responseText).getBoolean("success")
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * nombre defaults to "Oyente", but id and imagen_url are required, so one entry missing either
     * empties the whole result.
     */
    override suspend fun getSelfies(): List<Selfie> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$baseUrl/api/interacciones/selfies")
            val json = JSONObject(url.readText())
            if (json.getBoolean("success")) {
                val data = json.getJSONArray("data")
                val list = mutableListOf<Selfie>()
                for (i in 0 until data.length()) {
                    val obj = data.getJSONObject(i)
                    list.add(
                        Selfie(
                            id = obj.getInt("id"),
                            nombre = obj.optString("nombre", "Oyente"),
                            imageUrl = obj.getString("imagen_url")
                        )
                    )
                }
                list
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    override suspend fun sendSelfie(context: Context, nombre: String, imageUri: Uri): Boolean = withContext(Dispatchers.IO) {
        try {
            // A failed image upload returns false before anything is posted; a selfie is never
            // sent without an image.
            val imageUrl = uploadImageToCloudinary(context, imageUri) ?: return@withContext false
            val url = URL("$baseUrl/api/interacciones/selfies")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().apply {
                put("nombre", nombre)
                put("imagen_url", imageUrl)
            }
            connection.outputStream.write(body.toString().toByteArray())
            val responseText = connection.inputStream.bufferedReader().readText()
            JSONObject(responseText).getBoolean("success")
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * When success is false, the failure carries the server's message or "Sin encuestas".
     * Exceptions, including parse errors from parseEncuesta, are passed through as the failure
     * cause.
     */
    override suspend fun getEncuestaActiva(): Result<Encuesta> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$baseUrl/api/interacciones/encuesta-activa")
            val json = JSONObject(url.readText())
            if (json.getBoolean("success")) {
                val data = json.getJSONObject("data")
                Result.success(parseEncuesta(data))
            } else {
                Result.failure(Exception(json.optString("message", "Sin encuestas")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends the chosen option number as given and, on success, returns the poll with its counts as
     * the server sends them back.
     */
    override suspend fun votar(encuestaId: Int, opcion: Int): Result<Encuesta> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$baseUrl/api/interacciones/encuesta/$encuestaId/votar")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().apply {
                put("opcion", opcion)
            }
            connection.outputStream.write(body.toString().toByteArray())
            val responseText = connection.inputStream.bufferedReader().readText()
            val json = JSONObject(responseText)
            if (json.getBoolean("success")) {
                val data = json.getJSONObject("data")
                Result.success(parseEncuesta(data))
            } else {
                Result.failure(Exception("Error al votar"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * No success flag is checked here. The body must hold "likes" and "comentarios" directly, and
     * any missing field or malformed comment returns null.
     */
    override suspend fun getSocialData(tipo: String, parentId: Int): SocialData? = withContext(Dispatchers.IO) {
        try {
            val url = URL("$baseUrl/api/social/$tipo/$parentId")
            val json = JSONObject(url.readText())
            val likes = json.getInt("likes")
            val commentsArray = json.getJSONArray("comentarios")
            val comentarios = mutableListOf<Comentario>()
            for (i in 0 until commentsArray.length()) {
                val obj = commentsArray.getJSONObject(i)
                comentarios.add(
                    Comentario(
                        usuario = obj.getString("usuario"),
                        comentario = obj.getString("comentario")
                    )
                )
            }
            SocialData(likes, comentarios)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The caller gets no result. Errors are only printed, so a lost reaction cannot be detected
     * from this call.
     */
    override suspend fun postReaction(tipo: String, parentId: Int): Unit = withContext(Dispatchers.IO) {
        try {
            val url = URL("$baseUrl/api/social/reaccionar")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().apply {
                put("tipo", tipo)
                put("parent_id", parentId)
            }
            connection.outputStream.write(body.toString().toByteArray())
            // Reading the response forces the request to be sent and completed; the body itself is
            // discarded.
            connection.inputStream.bufferedReader().readText()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override suspend fun postComment(tipo: String, parentId: Int, usuario: String, comentario: String): Unit = withContext(Dispatchers.IO) {
        try {
            val url = URL("$baseUrl/api/social/comentar")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().apply {
                put("tipo", tipo)
                put("parent_id", parentId)
                put("usuario", usuario)
                put("comentario", comentario)
            }
            connection.outputStream.write(body.toString().toByteArray())
            connection.inputStream.bufferedReader().readText()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the whole image into memory, sends it as one multipart part, and returns the URL from
     * data.url. It returns null when the URI cannot be opened, when the server reports failure, or
     * when any step throws.
     */
    private suspend fun uploadImageToCloudinary(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        try {
            // openInputStream can return null for a URI with no content, and that ends the upload
            // before any connection is opened.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@withContext null
            val bytes = inputStream.use { it.readBytes() }
            
            val url = URL("$baseUrl/api/upload")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****")

            val writer = OutputStreamWriter(connection.outputStream, Charsets.UTF_8)
            writer.write("--*****\r\n")
            writer.write("Content-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\n")
            writer.write("Content-Type: image/jpeg\r\n\r\n")
            // The flush is needed for the same reason as in sendAudio: the part headers must reach
            // the stream before the raw bytes are written directly below.
            writer.flush()
            connection.outputStream.write(bytes)
            writer.write("\r\n--*****--\r\n")
            writer.flush()

            val responseText = connection.inputStream.bufferedReader().readText()
            val json = JSONObject(responseText)
            if (json.getBoolean("success")) {
                json.getJSONObject("data").getString("url")
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * id, pregunta, opcion1 and opcion2 are required and throw a JSONException when missing, which
     * callers turn into Result.failure. Missing vote counts default to 0.
     */
    private fun parseEncuesta(data: JSONObject): Encuesta {
        return Encuesta(
            id = data.getInt("id"),
            pregunta = data.getString("pregunta"),
            opcion1 = data.getString("opcion1"),
            opcion2 = data.getString("opcion2"),
            votos1 = data.optInt("votos1", 0),
            votos2 = data.optInt("votos2", 0)
        )
    }
}
