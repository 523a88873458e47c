// Stand-in for the app's content server ("appmanager") and its SMS gateway, for runs and tests here:
// an HTTP server on loopback, written from the app's callers. It answers every cmd of api.php, and
// quran.api.php, in the shapes that the app's ...Success methods parse, from its own state
// (accounts, SMS codes, tokens, comments) and its data file, stubs/content.json, read afresh on
// each request. The SMS code that it "sends" is printed to its output. Image and media paths of
// the data that start with "/" are served from this server: images as stubs/placeholder.png.
// Run by itself (port and data file are optional):
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ContentServerKt -Dexec.args="8080 stubs/content.json"
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ContentServer(val dataFile: File, port: Int = 0) {
    class Account(val fullName: String, val phone: String, val code: String)

    /** Accounts by unique_id, accounts by token, and comments (full name, text) by target. */
    val accounts = ConcurrentHashMap<String, Account>()
    val tokens = ConcurrentHashMap<String, Account>()
    val comments = ConcurrentHashMap<String, MutableList<Pair<String, String>>>()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    val base get() = "http://127.0.0.1:${http.address.port}"

    fun start(): ContentServer {
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        var type = "application/json; charset=utf-8"
        val body = when {
            path.startsWith("/images/") -> File("stubs/placeholder.png").readBytes().also { type = "image/png" }
            path.endsWith("/appmanager/quran.api.php") -> quran().toString().toByteArray()
            path.endsWith("/appmanager/api.php") -> answer(query).toString().toByteArray()
            else -> null
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun answer(query: Map<String, String>): Any {
        val data = JSONObject(dataFile.readText())
        fun param(name: String) = query[name] ?: ""
        return when (param("cmd")) {
            "register" -> register(param("first_name"), param("last_name"), param("email"), param("phone"))
            "verify_sms" -> verify(param("unique_id"), param("code"))
            "get_about" -> message(data.getString("about"))
            "get_donation" -> message(data.getString("donation"))
            "get_live_streaming_urls" -> items(data.getJSONArray("channels"), "category", "")
            "get_any_cats" -> items(data.getJSONArray("categories"), "type", param("type"))
            "get_videos_urls" -> items(data.getJSONArray("videos"), "category", param("category"))
            "get_audios_urls" -> items(data.getJSONArray("audios"), "category", param("category"))
            "get_nour_al_hode_url" -> result(JSONArray().put(urls(data.getJSONObject("main_channel"))))
            "get_comments" -> comments(data, param("target"))
            "add_comment" -> addComment(param("token"), param("target"), param("comment"))
            "get_notices" -> data.getJSONArray("notices")
            "get_notfs" -> data.getJSONArray("notifications")
            "get_last_notice" -> newest(data.getJSONArray("notices"))
            "get_last_notf" -> newest(data.getJSONArray("notifications"))
            else -> error("Unknown command")
        }
    }

    private fun register(firstName: String, lastName: String, email: String, phone: String): JSONObject {
        if (listOf(firstName, lastName, email, phone).any { it.isBlank() })
            return error("Every field is required")
        if (!email.contains("@"))
            return error("The email address is not valid")
        val uniqueId = UUID.randomUUID().toString()
        val code = "%06d".format(random.nextInt(1000000))
        accounts[uniqueId] = Account("$firstName $lastName", phone, code)
        println("SMS to $phone: your code is $code")
        return result(JSONObject().put("unique_id", uniqueId))
    }

    private fun verify(uniqueId: String, code: String): JSONObject {
        val account = accounts[uniqueId]
        if (account == null || account.code != code)
            return error("The code is not correct")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account
        return result(JSONObject().put("token", token))
    }

    private fun comments(data: JSONObject, target: String): JSONObject {
        val list = JSONArray()
        comments[target]?.forEach { list.put(JSONObject().put("fullname", it.first).put("txt", it.second)) }
        val all = listOf("channels", "videos", "audios").flatMap { objects(data.getJSONArray(it)) } +
                data.getJSONObject("main_channel")
        val status = all.firstOrNull { it.optString("id") == target }?.optString("comment_status", "1") ?: "1"
        return result(list).put("comment_status", status)
    }

    private fun addComment(token: String, target: String, comment: String): JSONObject {
        val account = tokens[token] ?: return error("Please register to comment")
        if (comment.isBlank())
            return error("The comment is empty")
        comments.getOrPut(target) { CopyOnWriteArrayList() }.add(account.fullName to comment)
        return result(JSONArray())
    }

    private fun quran() = JSONObject().put("data", JSONArray(objects(JSONObject(dataFile.readText()).getJSONArray("quran")).map { urls(it) }))

    /** The entries whose key equals value ("" takes all), with their paths made URLs of this server. */
    private fun items(array: JSONArray, key: String, value: String) =
        JSONArray(objects(array).filter { value.isEmpty() || it.optString(key) == value }.map { urls(it) })

    private fun newest(array: JSONArray) = objects(array).maxByOrNull { it.getString("created") } ?: JSONObject()

    private fun urls(item: JSONObject): JSONObject {
        for (key in listOf("path", "image", "poster", "link"))
            if (item.optString(key).startsWith("/")) item.put(key, base + item.getString(key))
        return item
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun result(data: Any) = JSONObject().put("error", JSONArray()).put("data", data)

    private fun message(text: String) = JSONObject().put("error", false).put("data", JSONObject().put("message", text))

    private fun error(message: String) = JSONObject().put("error", JSONArray().put(JSONObject().put("message", message)))
}

fun main(args: Array<String>) {
    val server = ContentServer(File(args.getOrElse(1) { "stubs/content.json" }), args.getOrElse(0) { "8080" }.toInt()).start()
    println("Content server stand-in on ${server.base}; set -Dnouralhoda.server=${server.base}")
}
