/* Stand-in backend: the devices' services (the receipt header and footer lines of the printer). */
package backend

import org.json.JSONArray
import org.json.JSONObject

object Devices {
    fun register(handlers: HashMap<String, Handler>) {
        handlers["printer_properties"] = { printerProperties(it) }
    }

    /**
     * Lists, adds, edits or deletes (by "type") the signed-in user's receipt lines (first read from
     * data/devices-printer.json, then kept on the user until the next reset); every success answers
     * the full list, headers first, by position.
     */
    fun printerProperties(request: JSONObject): JSONObject {
        val user = Backend.user(request) ?: Backend.users.values.firstOrNull { request.optString("uid").isNotEmpty() && it.optString("uid") == request.optString("uid") }
            ?: return refused("Pengguna tidak dikenal", "Silakan masuk kembali")
        val lines = lines(user)
        val information = request.optJSONObject("information") ?: JSONObject()
        when (request.optString("type")) {
            "list" -> {}
            "add", "edit" -> {
                val type = information.optString("type")
                val position = information.optString("position").toIntOrNull()
                val content = information.optString("content").trim()
                if (type != "header" && type != "footer") return refused("Jenis tidak valid", "Pilih header atau footer")
                if (position == null) return refused("Posisi tidak valid", "Posisi harus berupa angka")
                if (content.isEmpty()) return refused("Isi kosong", "Isi baris tidak boleh kosong")
                val line = if (request.optString("type") == "add") {
                    val id = (0 until lines.length()).maxOfOrNull { lines.getJSONObject(it).getString("print_id").toInt() } ?: 0
                    JSONObject().put("print_id", (id + 1).toString()).also { lines.put(it) }
                } else {
                    find(lines, information.optString("print_id")) ?: return refused("Baris tidak ditemukan", "Muat ulang daftar")
                }
                line.put("type", type).put("position", position.toString()).put("content", content)
            }
            "delete" -> {
                val index = (0 until lines.length()).firstOrNull { lines.getJSONObject(it).getString("print_id") == request.optString("print_id") }
                    ?: return refused("Baris tidak ditemukan", "Muat ulang daftar")
                lines.remove(index)
            }
            else -> return refused("Permintaan tidak dikenal", request.optString("type"))
        }
        val sorted = (0 until lines.length()).map { lines.getJSONObject(it) }
            .sortedWith(compareBy({ it.getString("type") != "header" }, { it.getString("position").toInt() }))
        return Backend.success("data" to JSONArray(sorted))
    }

    private fun lines(user: JSONObject): JSONArray = user.optJSONArray("printer_properties")
        ?: (JSONObject(Backend.data("devices-printer.json")).optJSONArray(user.getString("username")) ?: JSONArray()).also { user.put("printer_properties", it) }

    /** The contents of the user's receipt lines of [type] ("header" or "footer"), by position. */
    fun receipt(user: JSONObject, type: String) = lines(user).let { l -> (0 until l.length()).map { l.getJSONObject(it) } }
        .filter { it.getString("type") == type }.sortedBy { it.getString("position").toInt() }.map { it.getString("content") }

    private fun find(lines: JSONArray, printId: String) =
        (0 until lines.length()).map { lines.getJSONObject(it) }.firstOrNull { it.getString("print_id") == printId }

    private fun refused(title: String, subtitle: String) =
        Backend.failed(title, "icon" to "icon_settings", "title" to title, "subtitle" to subtitle)
}
