package app.ellelin.mobile.documents

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val BASE_URL = "https://prd.mobile-files.example"

private const val CONNECT_TIMEOUT_MS = 15_000
private const val READ_TIMEOUT_MS = 30_000

/**
 * Cliente HTTP de la API /api/files.
 *
 * Usa [HttpURLConnection] (sin dependencias extra). Las llamadas JSON son
 * BLOQUEANTES: invocar estos metodos fuera del hilo principal.
 *
 * La API key se envia en CADA request (header `Authorization: Bearer ...`) y
 * jamas va embebida en una URL — la descarga usa la signedUrl opaca de la API.
 *
 * Manejo de errores: cualquier respuesta no-2xx lanza [EllelinApiException] con
 * el `statusMessage` que devuelve el backend (o el texto crudo si no es JSON).
 */
class EllelinFilesApiClient(
  private val apiKey: String,
) {

  // ── Lectura ──────────────────────────────────────────────────

  /**
   * GET /api/teams. Devuelve la lista de equipos.
   */
  fun listTeams(): List<EllelinTeam> {
    val body = requestJson("GET", "/api/teams")
    // /api/teams returns a bare JSON array, unlike the tree endpoint, which wraps its rows in
    // items.
    val array = JSONArray(body)
    return (0 until array.length()).map { i ->
      val row = array.getJSONObject(i)
      EllelinTeam(
        id = row.getString("id"),
        name = row.optString("name", row.getString("id")),
        isPersonal = row.optBoolean("isPersonal", false),
      )
    }
  }

  /**
   * GET /api/files/tree. Sin [parentId] devuelve la raiz del equipo.
   */
  fun listTree(teamId: String, parentId: String?): List<EllelinFileItem> {
    val path = buildString {
      append("/api/files/tree?teamId=")
      append(urlEncode(teamId))
      if (parentId != null) {
        append("&parentId=")
        append(urlEncode(parentId))
      }
    }
    val body = requestJson("GET", path)
    val items = JSONObject(body).getJSONArray("items")
    return (0 until items.length()).map { i -> parseTreeRow(items.getJSONObject(i)) }
  }

  /**
   * GET /api/files/{id}. Devuelve los metadatos del archivo, incluido el sha256.
   */
  fun getFileMeta(id: String): EllelinFileItem {
    val body = requestJson("GET", "/api/files/${urlEncode(id)}")
    val o = JSONObject(body)
    return EllelinFileItem(
      id = o.getString("id"),
      parentId = o.optStringOrNull("parentId"),
      name = o.optString("name", o.getString("id")),
      isDirectory = o.optBoolean("isDirectory", false),
      size = o.optLong("size", 0L),
      sha256 = o.optStringOrNull("sha256"),
      contentType = o.optStringOrNull("contentType"),
      created = o.optString("created", ""),
      updated = o.optString("updated", ""),
    )
  }

  /**
   * GET /api/files/{id}/url?disposition=inline. Devuelve la signedUrl temporal.
   * La URL es opaca: se usa tal cual, sin Authorization.
   */
  @Throws(JSONException::class)
  fun getDownloadUrl(id: String): String {
    val body = requestJson("GET", "/api/files/${urlEncode(id)}/url?disposition=inline")
    // A response without url throws JSONException rather than returning an empty string.
    return JSONObject(body).getString("url")
  }

  // ── Escritura ────────────────────────────────────────────────

  /**
   * POST /api/files/mkdir. Crea una carpeta.
   * `teamId` va en el body (no como query param).
   */
  fun mkdir(name: String, teamId: String, parentId: String?): EllelinFileItem {
    val body = JSONObject().apply {
      put("name", name)
      put("teamId", teamId)
      if (parentId != null) put("parentId", parentId)
    }
    val resp = requestJson("POST", "/api/files/mkdir", body.toString())
    val o = JSONObject(resp)
    return EllelinFileItem(
      id = o.getString("id"),
      parentId = o.optStringOrNull("parentId"),
      name = o.getString("name"),
      isDirectory = true,
      size = 0L,
      sha256 = null,
      contentType = null,
      created = o.optString("created", ""),
      updated = o.optString("updated", ""),
    )
  }

  /**
   * POST /api/files/upload-url. Pide la URL de subida; si el contenido ya
   * existe, la respuesta lo indica con `alreadyExists` y `existingItemId`.
   */
  fun requestUploadUrl(
    sha256: String,
    size: Long,
    contentType: String,
    originalName: String,
    parentId: String?,
  ): EllelinUploadUrlResponse {
    val body = JSONObject().apply {
      put("sha256", sha256)
      put("size", size)
      put("contentType", contentType)
      put("originalName", originalName)
      if (parentId != null) put("parentId", parentId)
    }
    val resp = requestJson("POST", "/api/files/upload-url", body.toString())
    val o = JSONObject(resp)
    return EllelinUploadUrlResponse(
      alreadyExists = o.optBoolean("alreadyExists", false),
      existingItemId = o.optStringOrNull("existingItemId"),
      uploadMode = o.optString("uploadMode", "direct"),
      uploadUrl = o.optStringOrNull("uploadUrl"),
      startUrl = o.optStringOrNull("startUrl"),
      chunkSizeBytes = if (o.has("chunkSizeBytes")) o.optLong("chunkSizeBytes") else null,
      contentType = o.optStringOrNull("contentType"),
    )
  }

  /**
   * PUT directo a la signedUrl. El body es el binario, enviado con el
   * `Content-Type` indicado.
   */
  fun putToSignedUrl(signedUrl: String, contentType: String, data: ByteArray) {
    // Signed URLs carry their own authorization, so neither the API key nor Accept is set here.
    val conn = URL(signedUrl).openConnection() as HttpURLConnection
    try {
      conn.requestMethod = "PUT"
      conn.doOutput = true
      conn.connectTimeout = CONNECT_TIMEOUT_MS
      conn.readTimeout = READ_TIMEOUT_MS
      conn.setRequestProperty("Content-Type", contentType)
      // Fixed-length mode sends Content-Length up front and streams the bytes instead of buffering
      // the whole payload a second time inside the connection.
      conn.setFixedLengthStreamingMode(data.size)
      // The body must be written before responseCode is read, because reading the code sends the
      // request.
      conn.outputStream.use { it.write(data) }
      val code = conn.responseCode
      if (code !in 200..299) {
        throw EllelinApiException(code, "PUT to storage failed: HTTP $code")
      }
    } finally {
      conn.disconnect()
    }
  }

  /**
   * POST /api/files/confirm. Registra el FileItem de la subida.
   * Si la respuesta no trae size, sha256 o contentType, se usan los enviados.
   */
  fun confirmUpload(
    sha256: String,
    originalName: String,
    contentType: String,
    size: Long,
    parentId: String?,
    teamId: String?,
  ): EllelinFileItem {
    val body = JSONObject().apply {
      put("sha256", sha256)
      put("originalName", originalName)
      put("contentType", contentType)
      put("size", size)
      if (parentId != null) put("parentId", parentId)
      if (teamId != null) put("teamId", teamId)
    }
    val resp = requestJson("POST", "/api/files/confirm", body.toString())
    val o = JSONObject(resp)
    return EllelinFileItem(
      id = o.getString("id"),
      parentId = o.optStringOrNull("parentId"),
      name = o.getString("name"),
      isDirectory = false,
      size = o.optLong("size", size),
      sha256 = o.optStringOrNull("sha256") ?: sha256,
      contentType = o.optStringOrNull("contentType") ?: contentType,
      created = o.optStringOrNull("itemCreated") ?: "",
      updated = o.optString("updated", ""),
    )
  }

  /**
   * POST /api/files/move. Renombra y/o mueve un item.
   * `targetFolderId` solo se envia si [moveRequested] es true.
   */
  fun moveOrRename(
    id: String,
    targetFolderId: String?,
    moveRequested: Boolean,
    newName: String?,
  ) {
    val body = JSONObject().apply {
      put("ids", JSONArray(listOf(id)))
      // targetFolderId is included only when a move is requested, so a rename alone leaves the
      // parent untouched. A null target (the root) is sent as JSON null: put(key, null) would drop
      // the key.
      if (moveRequested) put("targetFolderId", targetFolderId ?: JSONObject.NULL)
      if (newName != null) put("newName", newName)
    }
    requestJson("POST", "/api/files/move", body.toString())
  }

  /**
   * DELETE /api/items/{id} — NO `/api/files/`.
   */
  fun deleteItem(id: String) {
    requestJson("DELETE", "/api/items/${urlEncode(id)}")
  }

  // ── Parseo / helpers ─────────────────────────────────────────

  /**
   * Una fila de /api/files/tree -> EllelinFileItem.
   * El nombre vive en data.title (carpetas), data.originalName (archivos) o
   * data.name. Los metadatos de archivo (size, contentType) quedan en `data`;
   * el sha256 se toma de `computedData.blobs.content`.
   */
  @Throws(JSONException::class)
  private fun parseTreeRow(row: JSONObject): EllelinFileItem {
    // A row without data still parses, with a directory flag of false and a size of 0.
    val data: JSONObject = row.optJSONObject("data") ?: JSONObject()
    val computed: JSONObject? = row.optJSONObject("computedData")
    // title wins over originalName, which wins over name. The id is used only when none of them is
    // present.
    val name = data.optStringOrNull("title")
      ?: data.optStringOrNull("originalName")
      ?: data.optStringOrNull("name")
      ?: row.getString("id")
    return EllelinFileItem(
      id = row.getString("id"),
      parentId = row.optStringOrNull("parentId"),
      name = name,
      isDirectory = data.optBoolean("isDirectory", false),
      size = data.optLong("size", 0L),
      sha256 = computed?.optJSONObject("blobs")?.optStringOrNull("content"),
      contentType = data.optStringOrNull("contentType"),
      created = row.optString("created", ""),
      updated = row.optString("updated", ""),
    )
  }

  /**
   * Ejecuta una request JSON y devuelve el body como String. Si el status es
   * no-2xx lanza [EllelinApiException] con el `statusMessage` del backend.
   * [body] es un JSON ya serializado; null = sin body.
   */
  private fun requestJson(method: String, path: String, body: String? = null): String {
    val conn = openConnection(method, path)
    try {
      if (body != null) {
        // doOutput is set only when there is a body, so GET and DELETE calls send none.
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      }
      val code = conn.responseCode
      // errorStream can be null when the server sends no error body, so the message then falls
      // back to an empty string.
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val response = stream?.bufferedReader()?.readText() ?: ""
      if (code !in 200..299) {
        // Extraer statusMessage del error de la API si es JSON; si no, el texto crudo.
        val msg = try {
          // A non-JSON or empty error body makes the JSONObject constructor throw and the raw text
          // is used instead; a JSON body without statusMessage also yields the raw text.
          JSONObject(response).optString("statusMessage", response)
        } catch (_: Exception) {
          response
        }
        throw EllelinApiException(code, "HTTP $code for $method $path: $msg")
      }
      return response
    } finally {
      conn.disconnect()
    }
  }

  /** Abre una conexion a [path] con la API key y timeouts, sin body. */
  @Throws(IOException::class)
  private fun openConnection(method: String, path: String): HttpURLConnection {
    // The path is appended verbatim, so callers must already have encoded every id and query
    // value.
    val conn = URL("$BASE_URL$path").openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.connectTimeout = CONNECT_TIMEOUT_MS
    conn.readTimeout = READ_TIMEOUT_MS
    conn.setRequestProperty("Authorization", "Bearer $apiKey")
    conn.setRequestProperty("Accept", "application/json")
    return conn
  }

  /**
   * Abre el stream de descarga de una signedUrl (sin Authorization). El caller
   * es responsable de cerrar el stream devuelto.
   */
  @Throws(IOException::class)
  fun openDownloadStream(signedUrl: String): java.io.InputStream {
    val conn = URL(signedUrl).openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = CONNECT_TIMEOUT_MS
    conn.readTimeout = READ_TIMEOUT_MS
    val code = conn.responseCode
    if (code !in 200..299) {
      // On failure no stream is handed back, so the connection is released here.
      conn.disconnect()
      throw EllelinApiException(code, "Download failed: HTTP $code")
    }
    // The connection stays open on success; closing the returned stream is the only cleanup.
    return conn.inputStream
  }

  companion object {
    /** sha256 en hex minúsculas de [data]. */
    fun sha256Hex(data: ByteArray): String {
      val digest = MessageDigest.getInstance("SHA-256").digest(data)
      // Each byte is formatted unsigned with two digits, so -1 becomes "ff" and 0x0a becomes "0a".
      // The 32-byte digest gives 64 characters.
      return digest.joinToString("") { "%02x".format(it) }
    }

    private fun urlEncode(value: String): String =
      java.net.URLEncoder.encode(value, "UTF-8")
  }
}

/** optString que devuelve null si la clave no existe o es null explícito. */
private fun JSONObject.optStringOrNull(key: String): String? =
  if (has(key) && !isNull(key)) getString(key) else null
