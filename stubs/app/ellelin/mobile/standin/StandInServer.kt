package app.ellelin.mobile.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import app.ellelin.mobile.documents.EllelinFilesApiClient.Companion.sha256Hex
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN, not part of the app: one in-process HTTP server on 127.0.0.1 for the servers the app
 * talks to, with real state in memory and no canned answers.
 *
 * - The files backend (`/api/teams`, `/api/files/...`, `/api/items/{id}`) per account (bearer
 *   token): teams, file items, stored content by sha256, signed upload and download URLs.
 * - The calendar backend (`/api/calendar/sync-events`): the events a test put in the account.
 * - Supabase REST (`/rest/v1/passkeys`): the account's passkey rows (insert, upsert, eq filters).
 * - The OTLP collector (`/v1/logs`, `/v1/traces`): every payload received is kept.
 * - Public files (`/public/{name}`), such as an update APK.
 *
 * [install] makes every `https` URL of this JVM reach it, so the app's fixed `https` hosts under `.example`
 * hosts are served here unchanged. Calls other than the collector, signed URLs and public files need
 * `Authorization: Bearer <token>` of an account that [createAccount] made; otherwise 401.
 */
object StandInServer {

    class Item(
        val id: String,
        val teamId: String,
        var parentId: String?,
        var name: String,
        val isDirectory: Boolean,
        val sha256: String?,
        val size: Long,
        val contentType: String?,
        val created: String = Instant.now().toString(),
        var updated: String = created,
    )

    class Account {
        val personalTeamId = newId()
        val teams = mutableListOf(JSONObject().put("id", personalTeamId).put("name", "Personal").put("isPersonal", true))
        val items = ConcurrentHashMap<String, Item>()
        val contents = ConcurrentHashMap<String, ByteArray>()
        val calendarEvents = CopyOnWriteArrayList<JSONObject>()
        val passkeys = ConcurrentHashMap<String, JSONObject>()

        /** Stores [data] as this account's content and files it as [name] at the root. */
        fun addFile(name: String, data: ByteArray): Item {
            val sha = sha256Hex(data)
            contents[sha] = data
            return Item(newId(), personalTeamId, null, name, false, sha, data.size.toLong(), "application/octet-stream")
                .also { items[it.id] = it }
        }
    }

    private class Upload(val account: Account, val sha256: String, val size: Long)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

    val accounts = ConcurrentHashMap<String, Account>()
    val logPayloads = CopyOnWriteArrayList<JSONObject>()
    val tracePayloads = CopyOnWriteArrayList<JSONObject>()
    val publicFiles = ConcurrentHashMap<String, ByteArray>()

    /** The sha256 of every body stored through a signed upload URL, in order. */
    val storedUploads = CopyOnWriteArrayList<String>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val downloads = ConcurrentHashMap<String, ByteArray>()
    private var server: HttpServer? = null

    fun createAccount(token: String): Account = Account().also { accounts[token] = it }

    /** Every span the collector received, out of its OTLP payloads. */
    fun receivedSpans(): List<JSONObject> = tracePayloads.flatMap { otlpRecords(it, "resourceSpans", "scopeSpans", "spans") }

    /** Every log record the collector received, out of its OTLP payloads. */
    fun receivedLogRecords(): List<JSONObject> = logPayloads.flatMap { otlpRecords(it, "resourceLogs", "scopeLogs", "logRecords") }

    /** An OTLP record's attributes as plain strings. */
    fun attributesOf(record: JSONObject): Map<String, String> {
        val attributes = record.getJSONArray("attributes")
        return (0 until attributes.length()).map { attributes.getJSONObject(it) }
            .associate { it.getString("key") to it.getJSONObject("value").getString("stringValue") }
    }

    private fun otlpRecords(payload: JSONObject, vararg path: String): List<JSONObject> =
        path.fold(listOf(payload)) { level, key -> level.flatMap { o -> o.getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } } } }

    /** Starts the server once and points `https` URLs at it (one JVM-wide setting). */
    @Synchronized
    fun install() {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange -> respond(exchange) }
                start()
            }
            System.setProperty("standin.port", server!!.address.port.toString())
        }
        if (System.getProperty("standin.https") == null) {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") LoopbackHandler() else null }
            System.setProperty("standin.https", "loopback")
        }
    }

    /** Sends an https URL to the stand-in's port, keeping its path and query. */
    private class LoopbackHandler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection =
            URL("http", "127.0.0.1", System.getProperty("standin.port").toInt(), u.file).openConnection()
    }

    private fun respond(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Exception) {
            error(400, e.message ?: e.javaClass.simpleName)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes()
        when {
            // Collector bodies are parsed as JSON only. An OTLP/HTTP exporter sending the default
            // binary protobuf gets a 400 here through respond's catch, where a real collector
            // would accept it.
            path == "/v1/logs" && method == "POST" -> return json(JSONObject().also { logPayloads += JSONObject(String(body)) })
            path == "/v1/traces" && method == "POST" -> return json(JSONObject().also { tracePayloads += JSONObject(String(body)) })
            path.startsWith("/public/") && method == "GET" ->
                return publicFiles[path.removePrefix("/public/")]?.let { Reply(200, it, "application/octet-stream") }
                    ?: error(404, "Not found")
            path.startsWith("/storage/upload/") && method == "PUT" -> return putUpload(path.removePrefix("/storage/upload/"), body)
            path.startsWith("/storage/download/") && method == "GET" ->
                return downloads[path.removePrefix("/storage/download/")]?.let { Reply(200, it, "application/octet-stream") }
                    ?: error(404, "Signed URL not found")
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = token?.let { accounts[it] } ?: return error(401, "Unauthorized")
        val segments = path.trim('/').split('/')
        return when {
            path == "/api/teams" && method == "GET" -> json(JSONArray(account.teams))
            path == "/api/files/tree" && method == "GET" -> tree(account, query)
            path == "/api/files/mkdir" && method == "POST" -> mkdir(account, JSONObject(String(body)))
            path == "/api/files/upload-url" && method == "POST" -> uploadUrl(account, JSONObject(String(body)))
            path == "/api/files/confirm" && method == "POST" -> confirm(account, JSONObject(String(body)))
            path == "/api/files/move" && method == "POST" -> move(account, JSONObject(String(body)))
            path == "/api/calendar/sync-events" && method == "GET" -> json(JSONObject().put("events", JSONArray(account.calendarEvents)))
            path == "/rest/v1/passkeys" && method == "GET" -> json(JSONArray(selectPasskeys(account, query)))
            path == "/rest/v1/passkeys" && method == "POST" ->
                savePasskeys(account, JSONArray(String(body)), exchange.requestHeaders.getFirst("Prefer") ?: "")
            segments.size == 3 && segments[0] == "api" && segments[1] == "items" && method == "DELETE" ->
                account.items.remove(decode(segments[2]))?.let { json(JSONObject().put("success", true)) }
                    ?: error(404, "Item not found")
            segments.size == 4 && segments[1] == "files" && segments[3] == "url" && method == "GET" ->
                fileOf(account, decode(segments[2]))?.let { item ->
                    val key = newId()
                    downloads[key] = account.contents.getValue(item.sha256!!)
                    json(JSONObject().put("url", "https://storage.example/storage/download/$key"))
                } ?: error(404, "File not found")
            segments.size == 3 && segments[1] == "files" && method == "GET" ->
                account.items[decode(segments[2])]?.let { json(meta(it)) } ?: error(404, "File not found")
            else -> error(404, "No route for $method $path")
        }
    }

    private fun tree(account: Account, query: Map<String, String>): Reply {
        val teamId = query["teamId"] ?: return error(400, "teamId is required")
        val rows = JSONArray()
        account.items.values.filter { it.teamId == teamId && it.parentId == query["parentId"] }.sortedBy { it.created }.forEach {
            val data = JSONObject().put("isDirectory", it.isDirectory).put("size", it.size)
            if (it.isDirectory) data.put("title", it.name) else data.put("originalName", it.name).put("contentType", it.contentType)
            val row = JSONObject().put("id", it.id).put("parentId", it.parentId ?: JSONObject.NULL)
                .put("created", it.created).put("updated", it.updated).put("data", data)
            it.sha256?.let { sha -> row.put("computedData", JSONObject().put("blobs", JSONObject().put("content", sha))) }
            rows.put(row)
        }
        return json(JSONObject().put("items", rows))
    }

    private fun mkdir(account: Account, req: JSONObject): Reply {
        val teamId = req.optString("teamId").ifEmpty { return error(400, "teamId is required") }
        val name = req.optString("name").ifEmpty { return error(400, "name is required") }
        val item = Item(newId(), teamId, req.optString("parentId").ifEmpty { null }, name, true, null, 0, null)
        account.items[item.id] = item
        return json(meta(item))
    }

    private fun uploadUrl(account: Account, req: JSONObject): Reply {
        val sha = req.getString("sha256")
        // Dedup is by sha256 alone: a re-check may send size 0.
        account.items.values.firstOrNull { it.sha256 == sha }?.let {
            return json(JSONObject().put("alreadyExists", true).put("existingItemId", it.id))
        }
        val key = newId()
        uploads[key] = Upload(account, sha, req.getLong("size"))
        return json(
            JSONObject().put("alreadyExists", false).put("uploadMode", "direct")
                .put("uploadUrl", "https://storage.example/storage/upload/$key")
                .put("contentType", req.optString("contentType", "application/octet-stream")),
        )
    }

    private fun putUpload(key: String, body: ByteArray): Reply {
        val upload = uploads.remove(key) ?: return error(404, "Signed URL not found")
        if (body.size.toLong() != upload.size) return error(400, "Size mismatch")
        if (sha256Hex(body) != upload.sha256) return error(400, "sha256 mismatch")
        upload.account.contents[upload.sha256] = body
        storedUploads += upload.sha256
        return Reply(200, ByteArray(0))
    }

    private fun confirm(account: Account, req: JSONObject): Reply {
        val sha = req.getString("sha256")
        val data = account.contents[sha] ?: return error(400, "No uploaded content with sha256 $sha")
        val item = Item(
            newId(), req.optString("teamId").ifEmpty { account.personalTeamId }, req.optString("parentId").ifEmpty { null },
            req.getString("originalName"), false, sha, data.size.toLong(), req.optString("contentType", "application/octet-stream"),
        )
        account.items[item.id] = item
        return json(meta(item).put("itemCreated", item.created))
    }

    private fun move(account: Account, req: JSONObject): Reply {
        val ids = req.getJSONArray("ids")
        val items = (0 until ids.length()).map { account.items[ids.getString(it)] ?: return error(404, "Item not found") }
        for (item in items) {
            if (req.has("targetFolderId")) item.parentId = if (req.isNull("targetFolderId")) null else req.getString("targetFolderId")
            if (req.has("newName")) item.name = req.getString("newName")
            item.updated = Instant.now().toString()
        }
        return json(JSONObject().put("success", true))
    }

    private fun selectPasskeys(account: Account, query: Map<String, String>): List<JSONObject> {
        // Every query key except select is taken as an eq filter with the eq. prefix stripped.
        // Other PostgREST operators such as neq. or gt. are compared as literal text. The order,
        // limit and offset keys, which PostgREST reserves, become column filters here and drop
        // every row that lacks a matching value.
        val filters = query.filterKeys { it != "select" }.mapValues { it.value.removePrefix("eq.") }
        val columns = query["select"]?.split(',')
        return account.passkeys.values.filter { row -> filters.all { (k, v) -> row.optString(k) == v } }
            .map { row -> if (columns == null) row else JSONObject().also { out -> columns.forEach { out.put(it, row.opt(it)) } } }
    }

    private fun savePasskeys(account: Account, rows: JSONArray, prefer: String): Reply {
        val saved = JSONArray()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val existing = row.optString("id").takeIf { it.isNotEmpty() }?.let { account.passkeys[it] }
            when {
                existing != null && "resolution=merge-duplicates" in prefer -> row.keys().forEach { existing.put(it, row.get(it)) }
                // Rows saved before the duplicate stay saved when this 409 is returned. PostgREST
                // runs the request in one transaction and would keep none of them.
                existing != null -> return error(409, "duplicate key value violates unique constraint")
                else -> account.passkeys[row.optString("id").ifEmpty { newId() }.also { row.put("id", it) }] = row
            }
            saved.put(existing ?: row)
        }
        return if ("return=representation" in prefer) Reply(201, saved.toString().toByteArray()) else Reply(201, ByteArray(0))
    }

    private fun fileOf(account: Account, id: String) = account.items[id]?.takeIf { !it.isDirectory }

    private fun meta(item: Item) = JSONObject().put("id", item.id).put("parentId", item.parentId ?: JSONObject.NULL)
        .put("name", item.name).put("isDirectory", item.isDirectory).put("size", item.size)
        .put("sha256", item.sha256 ?: JSONObject.NULL).put("contentType", item.contentType ?: JSONObject.NULL)
        .put("created", item.created).put("updated", item.updated)

    private fun json(value: Any) = Reply(200, value.toString().toByteArray())

    /**
     * Errors from every route, Supabase ones included, use this statusCode and statusMessage
     * shape, unlike PostgREST, whose error bodies carry message, code, details and hint.
     */
    private fun error(status: Int, message: String) =
        Reply(status, JSONObject().put("statusCode", status).put("statusMessage", message).toString().toByteArray())

    private fun parseQuery(raw: String?): Map<String, String> =
        raw?.split('&')?.filter { it.isNotEmpty() }?.associate { it.substringBefore('=').let(::decode) to decode(it.substringAfter('=', "")) }
            ?: emptyMap()

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")

    private fun newId() = UUID.randomUUID().toString()
}
