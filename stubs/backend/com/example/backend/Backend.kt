// Backend stand-in: a small HTTP server on 127.0.0.1 that answers every path the app's API
// classes and PhotoUploadService call. It works from a JSON data file (customers with their
// contracts, payments and notifications, the payment account, reminder times and plan, the audio
// pack, config, app info) and from its own state: tokens, PIN changes, profile edits, pushes.
// Every change stamps updated_at, and sync/batch pulls per domain what changed after the cursors.
// Run in-process with Backend(dataFile).start(), or alone: Backend <port> <data file>.
package com.example.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Backend(private val dataFile: File, private val port: Int = 0) {
    private val data = movedToToday(JSONObject(dataFile.readText()))
    private val tokens = mutableMapOf<String, JSONObject>()
    private val photos = mutableMapOf<String, ByteArray>()
    private val random = SecureRandom()
    private var lastStamp = Instant.EPOCH
    private lateinit var server: HttpServer

    /** Base URL of the API, ending in "/api/", as the app's server URL setting takes it. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/"

    fun start(): Backend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** A data file with "as_of" has every date moved by the whole days from that day to today; one without is served as written. */
    private fun movedToToday(o: JSONObject): JSONObject {
        val days = ChronoUnit.DAYS.between(LocalDate.parse(o.optString("as_of").ifEmpty { return o }), LocalDate.now())
        fun move(v: Any?): Any? = when {
            v is JSONObject -> v.apply { keys().asSequence().toList().forEach { put(it, move(get(it))) } }
            v is JSONArray -> v.apply { for (i in 0 until length()) put(i, move(get(i))) }
            v !is String -> v
            v.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> LocalDate.parse(v).plusDays(days).toString()
            v.matches(Regex("\\d{4}-\\d{2}-\\d{2}T.*")) -> Instant.parse(v).plus(days, ChronoUnit.DAYS).toString()
            else -> v
        }
        move(o)
        val short = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
        for (contract in list(o, "customers").flatMap { list(it, "contracts") }) {
            val next = contract.opt("next_due_date_short")
            for (s in list(contract, "schedules")) {
                val moved = LocalDate.parse(s.getString("due_date")).format(short)
                if (s.opt("due_date_short") == next) contract.put("next_due_date_short", moved)
                s.put("due_date_short", moved)
            }
        }
        return o
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

    private fun json(status: Int, obj: JSONObject) = Reply(status, obj.toString().toByteArray())
    private fun ok(data: Any?) = json(200, JSONObject().put("success", true).put("data", data ?: JSONObject.NULL))
    private fun fail(status: Int, message: String) = json(status, JSONObject().put("success", false).put("message", message))

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            synchronized(this) { route(ex, ex.requestMethod, ex.requestURI.path, body) }
        } catch (t: Throwable) {
            fail(400, "bad request: ${t.message}")
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.body.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.write(reply.body)
    }

    private fun route(ex: HttpExchange, method: String, path: String, body: ByteArray): Reply {
        if (method == "GET" && path.startsWith("/files/")) return file(path.removePrefix("/files/"))
        val p = path.removePrefix("/api/")
        val c = "mobile/v1/customer/"
        val req = { JSONObject(String(body).ifBlank { "{}" }) }
        when ("$method $p") {
            "GET v1/health" -> return ok(JSONObject().put("status", "ok").put("timestamp", Instant.now().toString())
                .put("services", data.getJSONObject("health")))
            "GET mobile/v1/config" -> return ok(data.getJSONObject("config"))
            "POST ${c}check-phone" -> return checkPhone(req())
            "POST ${c}login" -> return login(req())
            "POST ${c}pin-reset" -> return pinReset(req())
        }
        val customer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return fail(401, "Unauthenticated")
        return when ("$method $p") {
            "POST ${c}ping" -> ok(JSONObject().put("last_seen_at", stamp().toString())
                .put("app_installed_at", customer.opt("app_installed_at")))
            "GET ${c}me" -> ok(payload(customer))
            "POST ${c}logout" -> {
                tokens.values.removeIf { it === customer }
                json(200, JSONObject().put("success", true).put("message", "Logged out"))
            }
            "POST ${c}pin/change" -> pinChange(customer, req())
            "GET ${c}app-info" -> ok(data.getJSONObject("app_info"))
            "GET ${c}account" -> ok(data.getJSONObject("payment_account"))
            "GET ${c}audio/pack" -> ok(audioPack())
            "GET ${c}audio/schedule" -> ok(data.getJSONObject("reminder_times"))
            "GET ${c}reminder-plan" -> ok(data.getJSONObject("reminder_plan"))
            "GET ${c}profile" -> ok(profile(customer))
            "PATCH ${c}profile" -> {
                val patch = req()
                ok(profile(editProfile(customer, patch.keys().asSequence().associateWith { patch.getString(it) })))
            }
            "POST ${c}photo" -> photo(customer, ex.requestHeaders.getFirst("Content-Type") ?: "", body)
            "POST ${c}sync/batch" -> syncBatch(customer, req())
            "POST ${c}sync/peek" -> json(200, JSONObject().put("success", true)
                .put("changed", pull(customer, cursors(req())).let { it.length() > 0 })
            )
            else -> fail(404, "no such endpoint: $method $p")
        }
    }

    // ── sign-in and PINs ────────────────────────────────────────────────

    private fun customers(): List<JSONObject> = data.getJSONArray("customers").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun byPhone(phone: String) = customers().firstOrNull { it.getString("phone") == phone.trim() }

    private fun checkPhone(req: JSONObject): Reply {
        val c = byPhone(req.optString("phone"))
        return ok(JSONObject().put("registered", c != null).put("has_pin", c?.optString("pin").orEmpty().isNotEmpty())
            .put("first_name", c?.opt("first_name")))
    }

    private fun login(req: JSONObject): Reply {
        val c = byPhone(req.optString("phone"))
        if (c == null || c.getString("pin") != req.optString("pin")) return fail(401, "Invalid phone number or PIN")
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = c
        if (!req.isNull("latitude")) c.put("last_location", JSONObject().put("latitude", req.getDouble("latitude"))
            .put("longitude", req.getDouble("longitude")).put("captured_at", req.opt("captured_at")))
        return ok(JSONObject().put("token", token).put("customer", payload(c)))
    }

    private fun pinChange(c: JSONObject, req: JSONObject): Reply = when {
        c.getString("pin") != req.optString("current_pin") -> fail(422, "Current PIN is incorrect")
        else -> setPin(c, req)
    }

    private fun pinReset(req: JSONObject): Reply {
        val c = byPhone(req.optString("phone")) ?: return fail(404, "Phone number not registered")
        if (!c.getString("id_type").equals(req.optString("id_type"), ignoreCase = true) ||
            c.getString("id_last4") != req.optString("id_last4")) return fail(422, "ID details do not match")
        return setPin(c, req)
    }

    private fun setPin(c: JSONObject, req: JSONObject): Reply {
        val pin = req.optString("new_pin")
        if (pin.isEmpty() || pin != req.optString("new_pin_confirmation")) return fail(422, "PIN confirmation does not match")
        c.put("pin", pin)
        return json(200, JSONObject().put("success", true).put("message", "PIN updated"))
    }

    // ── profile ─────────────────────────────────────────────────────────

    private val payloadKeys = listOf("id", "customer_no", "first_name", "last_name", "full_name", "phone", "email", "image_url", "status")
    private val profileKeys = payloadKeys + listOf("gender", "dob", "occupation", "address", "city", "state",
        "calendar_reminder_initiated_at", "updated_at")
    private val editable = setOf("first_name", "last_name", "email", "gender", "dob", "occupation", "address", "city", "state")

    private fun pick(c: JSONObject, keys: List<String>) = JSONObject().also { o -> keys.forEach { o.put(it, c.opt(it) ?: JSONObject.NULL) } }
    private fun payload(c: JSONObject) = pick(c, payloadKeys).put("full_name", fullName(c))
    private fun profile(c: JSONObject) = pick(c, profileKeys).put("full_name", fullName(c))
    private fun fullName(c: JSONObject) = listOf(c.optString("first_name"), c.optString("last_name")).filter { it.isNotBlank() }.joinToString(" ")

    private fun editProfile(c: JSONObject, fields: Map<String, String>): JSONObject {
        fields.filterKeys { it in editable }.forEach { (k, v) -> c.put(k, v) }
        return c.put("updated_at", stamp().toString())
    }

    private fun photo(c: JSONObject, contentType: String, body: ByteArray): Reply {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return fail(422, "multipart body expected")
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { Regex("name=\"?photo\"?[;\\r]").containsMatchIn(it) }
            ?: return fail(422, "photo part missing")
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val name = "photos/${c.getLong("id")}-${photos.size + 1}.jpg"
        photos[name] = bytes
        c.put("image_url", "${baseUrl.removeSuffix("api/")}files/$name").put("updated_at", stamp().toString())
        return ok(JSONObject().put("image_url", c.getString("image_url")))
    }

    private fun file(name: String): Reply {
        photos[name]?.let { return Reply(200, it, "image/jpeg") }
        val audio = data.getJSONObject("audio_pack").getJSONObject("files")
        val entry = audio.keys().asSequence().map { audio.getJSONObject(it) }.firstOrNull { "audio/" + it.getString("file") == name }
            ?: return fail(404, "no such file")
        return Reply(200, File(dataFile.parentFile, name).readBytes(), entry.getString("mime"))
    }

    private fun audioPack(): JSONObject {
        val pack = data.getJSONObject("audio_pack")
        val files = pack.getJSONObject("files")
        val listed = JSONObject()
        files.keys().forEach { type ->
            val f = files.getJSONObject(type)
            listed.put(type, JSONObject().put("url", "${baseUrl.removeSuffix("api/")}files/audio/${f.getString("file")}")
                .put("size", File(dataFile.parentFile, "audio/" + f.getString("file")).length())
                .put("mime", f.getString("mime")).put("original_name", f.getString("file")).put("updated_at", f.getString("updated_at")))
        }
        return JSONObject().put("language", pack.getString("language")).put("version", pack.getString("version")).put("files", listed)
    }

    // ── sync ────────────────────────────────────────────────────────────

    /** A stamp later than every earlier one, so a cursor taken from synced_at never hides a change. */
    private fun stamp(): Instant {
        val now = Instant.now()
        lastStamp = if (now.isAfter(lastStamp)) now else lastStamp.plusMillis(1)
        return lastStamp
    }

    private fun cursors(req: JSONObject): Map<String, Instant> {
        val since = req.optJSONObject("since") ?: return emptyMap()
        return since.keys().asSequence().mapNotNull { k -> runCatching { k to Instant.parse(since.getString(k)) }.getOrNull() }.toMap()
    }

    private fun changed(o: JSONObject, cursor: Instant?) =
        cursor == null || o.optString("updated_at").let { it.isNotEmpty() && Instant.parse(it).isAfter(cursor) }

    private fun list(c: JSONObject, key: String): List<JSONObject> =
        c.optJSONArray(key)?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()

    /** What changed after each domain's cursor; a domain without a cursor is pulled whole. */
    private fun pull(c: JSONObject, since: Map<String, Instant>): JSONObject {
        val out = JSONObject()
        if (changed(c, since["profile"])) out.put("profile", profile(c))
        val account = data.getJSONObject("payment_account")
        if (changed(account, since["profile"])) out.put("payment_account", account)
        val contracts = list(c, "contracts").filter { k -> changed(k, since["contracts"]) || list(k, "schedules").any { changed(it, since["contracts"]) } }
        if (contracts.isNotEmpty()) out.put("contracts", JSONArray(contracts))
        list(c, "payments").filter { changed(it, since["payments"]) }.takeIf { it.isNotEmpty() }?.let { out.put("payments", JSONArray(it)) }
        list(c, "notifications").filter { changed(it, since["notifications"]) }.takeIf { it.isNotEmpty() }?.let { out.put("notifications", JSONArray(it)) }
        return out
    }

    private fun syncBatch(c: JSONObject, req: JSONObject): Reply {
        val results = JSONArray()
        val pushes = req.optJSONArray("pushes") ?: JSONArray()
        for (i in 0 until pushes.length()) {
            val push = pushes.getJSONObject(i)
            val error = applyPush(c, push.getString("method"), push.getString("path"), push.optJSONObject("body") ?: JSONObject())
            results.put(JSONObject().put("id", push.getString("id")).put("success", error == null).put("message", error ?: "ok"))
        }
        val pulled = pull(c, cursors(req))
        return json(200, JSONObject().put("success", true).put("pull", pulled).put("push_results", results)
            .put("synced_at", stamp().toString()))
    }

    /** Applies one queued write; returns null on success, else why it failed. */
    private fun applyPush(c: JSONObject, method: String, path: String, body: JSONObject): String? {
        val readOne = Regex("/customer/notifications/(\\d+)/read").matchEntire(path)
        val notifications = list(c, "notifications")
        when {
            method == "PATCH" && path == "/customer/profile" ->
                editProfile(c, body.keys().asSequence().associateWith { body.getString(it) })
            method == "POST" && readOne != null -> {
                val n = notifications.firstOrNull { it.getLong("id") == readOne.groupValues[1].toLong() }
                    ?: return "notification not found"
                markRead(n)
            }
            method == "POST" && path == "/customer/notifications/mark-all-read" ->
                notifications.filter { !it.optBoolean("read") }.forEach(::markRead)
            method == "POST" && path == "/customer/calendar/initiate" -> {
                val now = stamp().toString()
                c.put("calendar_reminder_initiated_at", now).put("updated_at", now)
            }
            else -> return "unsupported push: $method $path"
        }
        return null
    }

    private fun markRead(n: JSONObject) {
        val now = stamp().toString()
        n.put("read", true).put("read_at", now).put("updated_at", now)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend(File(args.getOrElse(1) { "stubs/backend/data.json" }), args.getOrElse(0) { "8080" }.toInt()).start()
            println("Backend stand-in at ${backend.baseUrl}")
        }
    }
}
