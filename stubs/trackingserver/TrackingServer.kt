/*
 * Stand-in for the tracking server, which can't be had here: a small HTTP server on this
 * machine (the JDK's com.sun.net.httpserver) that answers the actions the app posts to /api as
 * form fields: changePassword, doLogout and getGeofenceData. Its users, their passwords,
 * sessions, languages and geofences, and its messages come from a JSON data file (users.json
 * beside this file is the sample); passwords and sessions change as the app calls it.
 */
package trackingserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.FileReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class TrackingServer(dataFile: String) {
    class User {
        var userId = ""
        var accountId = ""
        var userName = ""
        var password = ""
        var language = "en"
        var sessionId = ""
        var token = ""
        var signedIn = true
        var geofences: List<Map<String, Any?>> = emptyList()
    }

    private class Data {
        var users: List<User> = emptyList()
        /** message key to language to text */
        var messages: Map<String, Map<String, String>> = emptyMap()
    }

    private val gson = Gson()
    private val data: Data = FileReader(dataFile).use { gson.fromJson(it, Data::class.java) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The form of each request, in the order they came. */
    val requests: MutableList<Map<String, String>> = CopyOnWriteArrayList()
    val baseUrl: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/api") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val form = body.split("&").filter { it.contains("=") }.associate {
                val (key, value) = it.split("=", limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            requests.add(form)
            val answer = answer(form)
            val bytes = gson.toJson(answer ?: mapOf("status" to "FAILED", "message" to "unknown action")).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (answer == null) 400 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun user(userId: String): User = data.users.first { it.userId == userId }

    @Synchronized
    private fun answer(form: Map<String, String>): Map<String, Any?>? = when (form["action"]) {
        "changePassword" -> {
            val user = data.users.find { it.userId == form["userId"] && it.token == form["token"] && it.signedIn }
            when {
                user == null -> failure("sessionEnded", "en")
                user.password != form["oldPassword"] -> failure("wrongOldPassword", user.language)
                else -> {
                    user.password = form["newPassword"] ?: ""
                    mapOf<String, Any?>("status" to "SUCCESS", "message" to message("passwordChanged", "en"), "language" to user.language)
                }
            }
        }
        "doLogout" -> {
            val user = data.users.find { it.accountId == form["accountId"] && it.sessionId == form["sessionId"] && it.signedIn }
            user?.signedIn = false
            if (user == null) failure("sessionEnded", "en") else mapOf<String, Any?>("status" to "SUCCESS")
        }
        "getGeofenceData" -> {
            val user = data.users.find { it.userId == form["userId"] && it.signedIn }
            mapOf<String, Any?>("status" to if (user == null) "FAILED" else "SUCCESS", "data" to (user?.geofences ?: emptyList()))
        }
        else -> null
    }

    private fun message(key: String, language: String) = data.messages[key]?.get(language)

    private fun failure(key: String, language: String) = mapOf<String, Any?>(
        "status" to "FAILED",
        "message" to message(key, "en"),
        "localizedMessage" to message(key, language),
        "language" to language
    )
}
