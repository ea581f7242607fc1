/*
 * Builds an air:price JSON-RPC request on click and writes it to the debug log. A fixed request
 * body is parsed, its method is replaced with air:price, and the departure journey saved in
 * preferences becomes the only entry of a new params.journeys array. Each segment of that journey
 * then has its fare list collapsed into a single fareCode.
 */
package com.garranex.manis.mobile.payment.v1

import android.util.Log
import android.view.View

import org.json.JSONArray
import org.json.JSONObject

/**
 * [AirPriceRequestListener] class
 *
 * Class for building a sample air:price request from the saved departure journey and logging it
 *
 */
object AirPriceRequestListener : View.OnClickListener {
    override fun onClick(view: View) {
        // Only the method and the journeys array change later, so the rest of this literal passes
        // into the logged request unchanged. Parsing throws JSONException if the literal is
        // malformed.
        val request = JSONObject("{\"jsonrpc\":\"2.0\",\"method\":\"air:avail\",\"params\":{\"seatClass\":{\"content\":\"B\",\"title\":\"Bisnis\"},\"vendorCodePrefs\":[\"ARD\"],\"paxTypeCount\":{\"ADT\":1,\"CHD\":0,\"INF\":0},\"journeyDates\":[{\"originCode\":\"CGK\",\"destinationCode\":\"SUB\",\"departureDate\":\"08-03\",\"returnDate\":\"\"}],\"journey\":{\"CGK\":{\"city\":\"JAKARTA\",\"title\":\"JAKARTA (CGK)\",\"subtitle\":\"Soekarno Hatta\",\"content\":\"CGK\"},\"SUB\":{\"city\":\"SURABAYA\",\"title\":\"SURABAYA (SUB)\",\"subtitle\":\"Juanda\",\"content\":\"SUB\"},\"departure\":{\"content\":{\"first\":\"08-03\",\"second\":\"2019-08-03\"},\"title\":\"Sab, 03 Agustus 2019\"},\"return\":{\"content\":{\"first\":\"08-02\",\"second\":\"2019-08-02\"},\"title\":\"Jum, 02 Agustus 2019\"}}},\"service\":\"airplane\",\"type\":\"schedule\"}")
        request.getJSONObject("params").put("journeys", JSONArray())
        // The stored departure string must parse to an object with a segments array, and each
        // segment needs a fares array; if a key is missing, the getJSONArray calls below throw.
        val departure = JSONObject(ActivitiesMaster.sharedPreferences.getPreferences("departure"))
        request.put("method", "air:price")
        request.getJSONObject("params").getJSONArray("journeys").put(departure)
        // Only journeys[0] is walked, which is the departure added just above.
        for (x in 0 until request.getJSONObject("params").getJSONArray("journeys").getJSONObject(0).getJSONArray("segments").length()) {
            // Fares are scanned from last to first, so if several have fareGroupCode "B", the last
            // one in the array wins. If none matches, the segment keeps its fares array and gets
            // no fareCode.
            for (y in request.getJSONObject("params").getJSONArray("journeys").getJSONObject(0).getJSONArray("segments").getJSONObject(x).getJSONArray("fares").length() - 1 downTo 0) {
                if (request.getJSONObject("params").getJSONArray("journeys").getJSONObject(0).getJSONArray("segments").getJSONObject(x).getJSONArray("fares").getJSONObject(y).getString("fareGroupCode") == "B") {
                    request.getJSONObject("params").getJSONArray("journeys").getJSONObject(0).getJSONArray("segments").getJSONObject(x).put("fareCode", request.getJSONObject("params").getJSONArray("journeys").getJSONObject(0).getJSONArray("segments").getJSONObject(x).getJSONArray("fares").getJSONObject(y).getString("fareCode"))
                    request.getJSONObject("params").getJSONArray("journeys").getJSONObject(0).getJSONArray("segments").getJSONObject(x).remove("fares")
                    // Breaking right after removing fares stops the loop from indexing the array
                    // it just deleted; only the fare loop ends, so the next segment is still
                    // handled.
                    break
                }
            }
        }
        Log.d(ActivitiesPesawat.className, "request " + request)
    }
}
