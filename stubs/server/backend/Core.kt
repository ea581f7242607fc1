/* Stand-in backend: the start's services (the configuration download). */
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object Core {
    /** Whether the configuration service answers; off while the server is being updated (tests switch it off). */
    var available = true

    fun register(handlers: HashMap<String, Handler>) {
        handlers["menuAndConfigurations"] = { request -> menuAndConfigurations(request) }
    }

    /** The app's configuration, for a request that names its package and version. */
    fun menuAndConfigurations(request: JSONObject): JSONObject {
        if (!available) return Backend.failed("The service is being updated, please try again later")
        if (request.optString("appPackage").isEmpty() || request.optJSONObject("application")?.has("VersionCode") != true) {
            return Backend.failed("The application is not known")
        }
        return configuration()
    }

    /**
     * data/config.json, with appServerURL pointing back at this server, start[] gathered from
     * every data/start-*.json (one array of page parameters per area) and Home's "areas" menu group
     * from every data file named *-menu.json (each area's menu items by name, "{server}" pointing at
     * this server, the flight forms' nested mParameter base64-encoded).
     */
    fun configuration(): JSONObject {
        val config = JSONObject(Backend.data("config.json"))
        config.getJSONObject("application").put("appServerURL", Backend.url)
        val start = JSONArray()
        File("stubs/server/backend/data").listFiles { f -> f.name.startsWith("start-") }!!.sortedBy { it.name }.forEach { f ->
            val part = JSONArray(f.readText())
            for (i in 0 until part.length()) start.put(part.get(i))
        }
        val areas = config.getJSONObject("groupOnMenu").getJSONObject("areas").getJSONArray("data")
        File("stubs/server/backend/data").listFiles { f -> f.name.endsWith("-menu.json") }!!.sortedBy { it.name }.forEach { f ->
            val part = JSONObject(f.readText().replace("{server}", Backend.url))
            for (name in part.keys()) areas.put(part.getJSONObject(name).also { Travel.encodeForms(it.getJSONObject("mParameter")) })
        }
        return config.put("status", "success").put("start", start)
    }
}
