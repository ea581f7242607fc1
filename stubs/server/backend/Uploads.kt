/*
 * Stand-in backend: the file upload endpoint (v2.network.Upload). Reads a multipart/form-data POST,
 * keeps the part "fileToUpload" in Backend.files under its file name, and answers one line of JSON.
 * The app is pointed at it by the system property manis.upload.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject

object Uploads {
    fun register(server: HttpServer) {
        server.createContext("/upload.php", ::receive)
        System.setProperty("manis.upload", "http://127.0.0.1:${server.address.port}/upload.php")
    }

    private fun receive(ex: HttpExchange) {
        val answer = try {
            val boundary = Regex("boundary=([^;]+)").find(ex.requestHeaders.getFirst("Content-Type") ?: "")?.groupValues?.get(1)
                ?: throw IllegalArgumentException("not a multipart body")
            val body = ex.requestBody.readBytes()
            val part = parts(body, boundary).firstOrNull { it.first.contains("name=\"fileToUpload\"") }
                ?: throw IllegalArgumentException("no fileToUpload part")
            val name = Regex("filename=\"([^\"]*)\"").find(part.first)?.groupValues?.get(1)
                ?: throw IllegalArgumentException("no file name")
            synchronized(Backend) { Backend.files[name] = part.second }
            JSONObject().put("status", "success").put("file", name).put("size", part.second.size)
        } catch (e: IllegalArgumentException) {
            Backend.failed(e.message ?: "bad upload")
        }
        val out = (answer.toString() + "\n").toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(200, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    /** The parts of a multipart body: each part's header text and its content bytes. */
    private fun parts(body: ByteArray, boundary: String): List<Pair<String, ByteArray>> {
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val result = ArrayList<Pair<String, ByteArray>>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val from = start + delimiter.size
            if (body.size >= from + 2 && body[from] == '-'.code.toByte() && body[from + 1] == '-'.code.toByte()) break
            val next = indexOf(body, "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1), from)
            if (next < 0) throw IllegalArgumentException("unterminated part")
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), from)
            if (headerEnd < 0 || headerEnd > next) throw IllegalArgumentException("part without a blank line after its header")
            result.add(String(body, from, headerEnd - from, Charsets.ISO_8859_1) to body.copyOfRange(headerEnd + 4, next))
            start = next + 2
        }
        return result
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
