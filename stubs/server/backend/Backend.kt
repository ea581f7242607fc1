/*
 * Stand-in for the app's backend server (the real one can't be had here).
 * A small HTTP server on the loopback, on a free port. It reads each request as the app sends it
 * (McJWT form when "encrypt" is true, else plain JSON), dispatches on "service" to the handlers
 * that each area registers, and answers one line of JSON, JWT-encoded when "decrypt" is true.
 * Its data (configuration, users, products…) is plain JSON in stubs/server/backend/data.
 */
package backend

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

typealias Handler = (JSONObject) -> JSONObject

object Backend {
    private var server: HttpServer? = null
    val handlers = HashMap<String, Handler>()
    /** Every request the server has read, decoded, oldest first. */
    val requests = ArrayList<JSONObject>()
    /** Users by username; each holds password, pin, balance, name… (from data/users.json). */
    val users = HashMap<String, JSONObject>()
    /** Transactions recorded by the payment services, oldest first. */
    val transactions = ArrayList<JSONObject>()
    /** Uploaded files by name. */
    val files = HashMap<String, ByteArray>()
    lateinit var url: String

    /** Starts the server once (the app is pointed at it by the manis.backend property) and resets its state. */
    fun start(): Backend {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            s.createContext("/") { ex ->
                val body = ex.requestBody.readBytes()
                val answer = try {
                    answer(String(body, Charsets.UTF_8))
                } catch (e: Exception) {
                    e.printStackTrace(); JSONObject().put("status", "failed").put("message", e.toString()).toString()
                }
                val out = (answer + "\n").toByteArray(Charsets.UTF_8)
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            s.start()
            server = s
            url = "http://127.0.0.1:${s.address.port}/api.php"
            System.setProperty("manis.backend", url)
            register()
        }
        reset()
        return this
    }

    /** Each area adds its services here. */
    private fun register() {
        Core.register(handlers)
        V1Pay.register(handlers)
        Signin.register(handlers)
        Uploads.register(server!!)
        Home.register(handlers)
        V3.register(handlers)
        Devices.register(handlers)
        Travel.register(handlers)
        Sap.register(handlers)
    }

    fun reset() {
        requests.clear(); transactions.clear(); files.clear(); users.clear()
        val list = JSONArray(data("users.json"))
        for (i in 0 until list.length()) list.getJSONObject(i).let { users[it.getString("username")] = it }
    }

    fun data(name: String): String = File("stubs/server/backend/data/$name").readText()

    @Synchronized
    fun answer(body: String): String {
        val request = JSONObject(if (body.trim().startsWith("{")) body else Jwt.decode(body))
        requests.add(request)
        val service = request.optString("service")
        val handler = handlers[service] ?: return JSONObject().put("status", "failed").put("message", "unknown service $service").toString()
        val response = handler(request).toString()
        return if (request.optBoolean("decrypt", false)) Jwt.encode(response) else response
    }

    /** The signed-in user of a request: by the username the app sends, else by the google uid. */
    fun user(request: JSONObject): JSONObject? {
        val u = request.optJSONObject("user") ?: JSONObject()
        val name = listOf(u.optString("username"), request.optString("username"), u.optString("user_username")).firstOrNull { it.isNotEmpty() }
        if (name != null) users[name]?.let { return it }
        val uid = u.optString("uid")
        return users.values.firstOrNull { uid.isNotEmpty() && it.optString("uid") == uid }
    }

    fun success(vararg kv: Pair<String, Any?>) = JSONObject().put("status", "success").also { o -> kv.forEach { o.put(it.first, it.second) } }
    fun failed(message: String, vararg kv: Pair<String, Any?>) = JSONObject().put("status", "failed").put("message", message).also { o -> kv.forEach { o.put(it.first, it.second) } }
}

/** The JWT form the app's McJWT writes and reads: header.payload. with base64url parts and no signature. */
object Jwt {
    private val header = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".toByteArray())
    fun encode(payload: String) = header + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray(Charsets.UTF_8)) + "."
    fun decode(token: String) = String(Base64.getUrlDecoder().decode(token.trim().split(".")[1]), Charsets.UTF_8)
}
