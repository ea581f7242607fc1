/*
 * Stand-in backend: flights (airports, availability, price, book, pay, transactions), umroh packages
 * and registration, donations, the v2 profile (load, save, ID photos) and the address search.
 * Everything is computed from the request and the small data files data/travel-*.json; bookings,
 * registrations and donations are kept in Backend.transactions, profiles in Backend.users, photos
 * in Backend.files, so Backend.reset() clears them.
 */
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Travel {
    fun register(handlers: HashMap<String, Handler>) {
        handlers["airplane"] = { r ->
            when (r.optString("type")) {
                "airport" -> airports(r)
                "schedule" -> avail(r)
                "price" -> price(r)
                else -> rpcError("unknown type ${r.optString("type")}")
            }
        }
        handlers["air:book"] = { book(it) }
        handlers["air:pnr"] = { pay(it) }
        // The flight screen asks for its bookings with service "transaction" and no type; the home
        // screen's transaction list uses the same service with a type, so that one is passed on.
        val other = handlers["transaction"]
        handlers["transaction"] = { r -> if (r.has("type") && other != null) other(r) else flightTransactions(r) }
        handlers["umroh"] = { r -> if (r.optString("type") == "save") umrohRegister(r) else umrohList() }
        handlers["donation"] = { r -> if (r.optString("type") == "donation") donate(r) else donations() }
        handlers["profile"] = { r ->
            when (r.optString("type")) {
                "load" -> profileLoad(r)
                "save" -> profileSave(r)
                else -> profilePhoto(r)
            }
        }
        handlers["address"] = { addressSearch(it) }
    }

    private fun data(name: String) = JSONObject(Backend.data("travel-$name.json"))

    /** A menu item's mParameter with the nested forms' mParameter base64-encoded, as the flight screens read them. */
    fun encodeForms(o: JSONObject): JSONObject {
        for (key in o.keys()) {
            val v = o.get(key)
            if (key == "data" && v is JSONObject && v.opt("mParameter") is JSONObject)
                v.put("mParameter", Base64.getEncoder().encodeToString(v.getJSONObject("mParameter").toString().toByteArray()))
            else if (v is JSONObject) encodeForms(v)
        }
        return o
    }

    private fun rpcError(message: String) = JSONObject().put("jsonrpc", "2.0").put("error", JSONObject().put("message", message))
    private fun rpc(result: JSONObject) = JSONObject().put("jsonrpc", "2.0").put("status", "success").put("result", result)
    private fun rupiah(n: Long) = "Rp " + NumberFormat.getNumberInstance(Locale("in", "ID")).format(n)

    // ---- flights

    private val dateTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
    private val day = SimpleDateFormat("yyyy-MM-dd")

    private fun airports(r: JSONObject): JSONObject {
        val search = r.optString("search").lowercase()
        val found = JSONArray()
        val airports = data("flights").getJSONObject("airports")
        for (code in airports.keys()) {
            val a = airports.getJSONObject(code)
            if ("$code ${a.getString("name")} ${a.getString("cityName")}".lowercase().contains(search))
                found.put(JSONObject().put("title", "${a.getString("cityName")} ($code)").put("subtitle", a.getString("name"))
                    .put("content", code).put("city", a.getString("cityName")))
        }
        return if (found.length() > 0) Backend.success("data" to found) else Backend.failed("Bandara tidak ditemukan", "info" to "Bandara \"$search\" tidak ditemukan")
    }

    /** "MM-dd" (the app sends no year) as the next such day from today on. */
    private fun dateOf(monthDay: String): String {
        val today = day.format(Date())
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val date = "$year-$monthDay"
        return if (date >= today) date else "${year + 1}-$monthDay"
    }

    /** Seats of a fare already held or ticketed on that day (bookings in Backend.transactions). */
    private fun seatsTaken(carrier: String, number: String, date: String, fareCode: String): Int {
        var taken = 0
        for (t in Backend.transactions) {
            if (t.optString("kind") != "flight") continue
            val pnrs = t.getJSONObject("result").getJSONArray("pnrs")
            for (i in 0 until pnrs.length()) {
                val pnr = pnrs.getJSONObject(i)
                if (pnr.getString("bookingStatus") == "CANCELLED") continue
                val legs = pnr.getJSONArray("journeys")
                for (j in 0 until legs.length()) {
                    val leg = legs.getJSONObject(j)
                    val fd = leg.getJSONObject("flightDesignator")
                    if (fd.getString("carrierCode") == carrier && fd.getString("flightNumber") == number &&
                        leg.getString("departureDateTime").startsWith(date) && leg.getString("fareCode") == fareCode)
                        taken += pnr.getJSONArray("passengers").length()
                }
            }
        }
        return taken
    }

    private fun segmentOf(s: JSONObject, date: String): JSONObject {
        val dep = "${date}T${s.getString("departure")}"
        val cal = Calendar.getInstance().apply { time = day.parse(date)!!; add(Calendar.DATE, s.optInt("arrivalDayOffset")) }
        val arr = "${day.format(cal.time)}T${s.getString("arrival")}"
        val fares = JSONArray()
        val list = s.getJSONArray("fares")
        for (i in 0 until list.length()) {
            val f = list.getJSONObject(i)
            val paxFares = JSONArray()
            for (type in listOf("ADT", "CHD", "INF")) paxFares.put(JSONObject().put("paxType", type).put("totalFare", f.getInt(type)))
            fares.put(JSONObject().put("fareGroupCode", f.getString("fareGroupCode")).put("fareCode", f.getString("fareCode"))
                .put("availCount", f.getInt("seats") - seatsTaken(s.getString("carrierCode"), s.getString("flightNumber"), date, f.getString("fareCode")))
                .put("paxFares", paxFares))
        }
        return JSONObject().put("flightDesignator", JSONObject().put("carrierCode", s.getString("carrierCode")).put("flightNumber", s.getString("flightNumber")))
            .put("origin", JSONObject().put("code", s.getString("origin"))).put("destination", JSONObject().put("code", s.getString("destination")))
            .put("departureDateTime", dep).put("arrivalDateTime", arr).put("fares", fares)
    }

    private fun market(origin: String, destination: String, date: String): JSONObject {
        val journeys = JSONArray()
        val list = data("flights").getJSONArray("journeys")
        for (i in 0 until list.length()) {
            val j = list.getJSONObject(i)
            val segs = j.getJSONArray("segments")
            if (segs.getJSONObject(0).getString("origin") != origin || segs.getJSONObject(segs.length() - 1).getString("destination") != destination) continue
            val segments = JSONArray()
            for (k in 0 until segs.length()) segments.put(segmentOf(segs.getJSONObject(k), date))
            journeys.put(JSONObject().put("vendorCode", j.getString("vendorCode")).put("journeyKey", "$origin$destination$date#$i")
                .put("RPH", i + 1).put("connectingType", if (segs.length() > 1) "TRANSIT" else "DIRECT").put("segments", segments))
        }
        return JSONObject().put("origin", origin).put("destination", destination).put("journeyDate", date).put("journeys", journeys)
    }

    private fun avail(r: JSONObject): JSONObject {
        val jd = r.getJSONObject("params").getJSONArray("journeyDates").getJSONObject(0)
        val origin = jd.getString("originCode")
        val destination = jd.getString("destinationCode")
        if (origin == destination) return rpcError("Asal dan tujuan sama")
        val markets = JSONArray().put(market(origin, destination, dateOf(jd.getString("departureDate"))))
        if (jd.optString("returnDate").isNotEmpty()) markets.put(market(destination, origin, dateOf(jd.getString("returnDate"))))
        return rpc(JSONObject().put("journeyDateMarkets", markets))
    }

    /** The data fare a priced segment names (carrier, number and fareCode), or null. */
    private fun fareOf(segment: JSONObject): JSONObject? {
        val fd = segment.getJSONObject("flightDesignator")
        val list = data("flights").getJSONArray("journeys")
        for (i in 0 until list.length()) {
            val segs = list.getJSONObject(i).getJSONArray("segments")
            for (k in 0 until segs.length()) {
                val s = segs.getJSONObject(k)
                if (s.getString("carrierCode") != fd.getString("carrierCode") || s.getString("flightNumber") != fd.getString("flightNumber")) continue
                val fares = s.getJSONArray("fares")
                for (f in 0 until fares.length()) if (fares.getJSONObject(f).getString("fareCode") == segment.optString("fareCode")) return fares.getJSONObject(f)
            }
        }
        return null
    }

    /** Per-passenger-type fare of a journey (sum over its segments); throws with the reason when a seat can't be had. */
    private fun journeyFare(journey: JSONObject, pax: Int): Map<String, Long> {
        val sum = hashMapOf("ADT" to 0L, "CHD" to 0L, "INF" to 0L)
        val segs = journey.getJSONArray("segments")
        for (k in 0 until segs.length()) {
            val s = segs.getJSONObject(k)
            val fare = fareOf(s) ?: throw IllegalArgumentException("Tarif ${s.optString("fareCode")} tidak tersedia")
            val fd = s.getJSONObject("flightDesignator")
            val left = fare.getInt("seats") - seatsTaken(fd.getString("carrierCode"), fd.getString("flightNumber"), s.getString("departureDateTime").substring(0, 10), fare.getString("fareCode"))
            if (left < pax) throw IllegalArgumentException("Kursi ${fd.getString("carrierCode")} ${fd.getString("flightNumber")} tinggal $left")
            for (t in sum.keys) sum[t] = sum[t]!! + fare.getInt(t)
        }
        return sum
    }

    private fun price(r: JSONObject): JSONObject {
        val params = r.getJSONObject("params")
        val count = params.getJSONObject("paxTypeCount")
        val pax = count.getInt("ADT") + count.getInt("CHD") + count.getInt("INF")
        val journeys = params.optJSONArray("journeys") ?: return rpcError("Penerbangan belum dipilih")
        val total = hashMapOf("ADT" to 0L, "CHD" to 0L, "INF" to 0L)
        try {
            for (i in 0 until journeys.length()) journeyFare(journeys.getJSONObject(i), pax).forEach { (t, v) -> total[t] = total[t]!! + v * count.getInt(t) }
        } catch (e: IllegalArgumentException) {
            return rpcError(e.message!!)
        }
        val paxFares = JSONArray()
        for (t in listOf("ADT", "CHD", "INF")) if (count.getInt(t) > 0) paxFares.put(JSONObject().put("paxType", t).put("total", total[t]))
        // The app reads the itinerary's totals at journeys[0].segments[0].fares[0].
        val fares = JSONArray().put(JSONObject().put("currencyCode", "IDR").put("paxFares", paxFares))
        return rpc(JSONObject().put("journeys", JSONArray().put(JSONObject().put("segments", JSONArray().put(JSONObject().put("fares", fares)))))
            .put("totalCost", total.values.sum()))
    }

    private fun owner(r: JSONObject) = Backend.user(r)?.getString("username") ?: ""

    private fun book(r: JSONObject): JSONObject {
        val params = r.getJSONObject("params")
        val names = params.optJSONObject("custInfo")?.optJSONArray("paxNames") ?: JSONArray()
        if (names.length() == 0) return rpcError("Data penumpang kosong")
        val agency = params.optJSONObject("agencyInfo")
        if (agency?.optJSONArray("contactNames")?.length() ?: 0 == 0) return rpcError("Kontak pemesan kosong")
        val journeys = params.getJSONArray("journeys")
        val count = hashMapOf("ADT" to 0, "CHD" to 0, "INF" to 0)
        for (i in 0 until names.length()) names.getJSONObject(i).getString("paxType").let { count[it] = count[it]!! + 1 }
        val airports = data("flights").getJSONObject("airports")
        val usedAirports = JSONObject()
        val pnrs = JSONArray()
        val now = Date()
        val hold = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 3) }.time
        for (i in 0 until journeys.length()) {
            val journey = journeys.getJSONObject(i)
            val fare = try { journeyFare(journey, names.length()) } catch (e: IllegalArgumentException) { return rpcError(e.message!!) }
            val legs = JSONArray()
            val segs = journey.getJSONArray("segments")
            for (k in 0 until segs.length()) {
                val s = segs.getJSONObject(k)
                for (end in listOf("origin", "destination")) s.getJSONObject(end).getString("code").let { usedAirports.put(it, airports.getJSONObject(it)) }
                legs.put(JSONObject().put("flightDesignator", s.getJSONObject("flightDesignator")).put("origin", s.getJSONObject("origin"))
                    .put("destination", s.getJSONObject("destination")).put("departureDateTime", s.getString("departureDateTime"))
                    .put("arrivalDateTime", s.getString("arrivalDateTime")).put("fareCode", s.getString("fareCode")))
            }
            val passengers = JSONArray()
            for (p in 0 until names.length()) {
                val tickets = JSONArray()
                for (k in 0 until legs.length()) tickets.put(JSONObject().put("ticketNumber", "-").put("segmentRef", "${legs.getJSONObject(k).getJSONObject("origin").getString("code")}${legs.getJSONObject(k).getJSONObject("destination").getString("code")}"))
                passengers.put(JSONObject().put("paxName", names.getJSONObject(p)).put("segmentTickets", tickets))
            }
            val id = 300000 + Backend.transactions.size * 10 + i
            pnrs.put(JSONObject().put("pnrId", id).put("bookingCode", "MN${Integer.toString(id, 36).uppercase()}")
                .put("bookingStatus", "HOLD").put("bookingDateTime", dateTime.format(now)).put("bookingHoldUntil", dateTime.format(hold))
                .put("vendorCode", journey.optString("vendorCode")).put("journeys", legs).put("passengers", passengers)
                .put("bookingSummary", JSONObject().put("totalCost", count.keys.sumOf { fare[it]!! * count[it]!! })
                    .put("paxCount", JSONObject(count as Map<*, *>))))
        }
        val admin = r.optString("admin").toIntOrNull() ?: 0
        val result = JSONObject().put("airports", usedAirports).put("pnrs", pnrs)
        Backend.transactions.add(JSONObject().put("kind", "flight").put("user", owner(r)).put("admin", admin).put("result", result))
        return rpc(result).put("admin", admin)
    }

    private fun pay(r: JSONObject): JSONObject {
        val params = r.getJSONObject("params")
        val user = Backend.user(r) ?: return rpcError("Pengguna tidak dikenal")
        for (t in Backend.transactions) {
            if (t.optString("kind") != "flight") continue
            val pnrs = t.getJSONObject("result").getJSONArray("pnrs")
            for (i in 0 until pnrs.length()) {
                val pnr = pnrs.getJSONObject(i)
                if (pnr.getString("pnrId") != params.optString("pnrId")) continue
                val cost = pnr.getJSONObject("bookingSummary").getLong("totalCost")
                if (pnr.getString("bookingStatus") != "HOLD") return rpcError("Pemesanan berstatus ${pnr.getString("bookingStatus")}")
                if (pnr.getString("bookingHoldUntil") < dateTime.format(Date())) return rpcError("Batas waktu pembayaran lewat")
                if (params.optString("total").toLongOrNull() != cost) return rpcError("Jumlah pembayaran tidak sesuai")
                if (user.getLong("balance") < cost) return rpcError("Saldo tidak cukup")
                user.put("balance", user.getLong("balance") - cost)
                pnr.put("bookingStatus", "TICKETED")
                val passengers = pnr.getJSONArray("passengers")
                for (p in 0 until passengers.length()) {
                    val tickets = passengers.getJSONObject(p).getJSONArray("segmentTickets")
                    for (k in 0 until tickets.length()) tickets.getJSONObject(k).put("ticketNumber", "126${pnr.getInt("pnrId")}${p}${k}")
                }
                return rpc(JSONObject().put("pnrs", JSONArray().put(pnr)))
            }
        }
        return rpcError("Pemesanan tidak ditemukan")
    }

    private fun flightTransactions(r: JSONObject): JSONObject {
        val info = JSONArray()
        val who = owner(r)
        for (t in Backend.transactions.reversed()) if (t.optString("kind") == "flight" && t.optString("user") == who) info.put(t)
        return Backend.success("info" to info)
    }

    // ---- umroh

    private fun umrohList() = Backend.success("data" to data("umroh").getJSONArray("packages"))

    private fun umrohRegister(r: JSONObject): JSONObject {
        for (field in listOf("name", "phone", "address", "email")) if (r.optString(field).isBlank()) return Backend.failed("Data $field belum diisi")
        if (!r.getString("email").contains("@")) return Backend.failed("Email tidak valid")
        val packages = data("umroh").getJSONArray("packages")
        for (i in 0 until packages.length()) {
            val p = packages.getJSONObject(i)
            if (p.optString("title") != r.optString("title")) continue
            if (p.optString("p_" + r.optString("category")) != r.optString("price")) return Backend.failed("Harga kamar tidak sesuai")
            Backend.transactions.add(JSONObject().put("kind", "umroh").put("user", owner(r)).put("package", p.getString("title"))
                .put("category", r.getString("category")).put("price", r.getString("price"))
                .put("name", r.getString("name")).put("phone", r.getString("phone")).put("address", r.getString("address")).put("email", r.getString("email")))
            return Backend.success("message" to "Pendaftaran ${p.getString("title")} atas nama ${r.getString("name")} diterima")
        }
        return Backend.failed("Paket tidak ditemukan")
    }

    // ---- donation

    private fun donated(id: String) = Backend.transactions.filter { it.optString("kind") == "donation" && it.optString("dnp_id") == id }

    private fun donations(): JSONObject {
        val list = data("donations").getJSONArray("causes")
        val out = JSONArray()
        for (i in 0 until list.length()) {
            val c = JSONObject(list.getJSONObject(i).toString())
            val given = donated(c.getString("id"))
            val collected = c.getLong("collected_") + given.sumOf { it.getLong("nominal") }
            out.put(c.put("collected_", collected).put("collected", rupiah(collected)).put("target", rupiah(c.getLong("target_")))
                .put("donate", (c.getInt("donors") + given.size).toString()))
        }
        return Backend.success("data" to out)
    }

    private fun popup(ok: Boolean, title: String, subtitle: String) =
        (if (ok) Backend.success() else Backend.failed(subtitle)).put("icon", "").put("title", title).put("subtitle", subtitle).put("type", "info").put("action", "donation")

    private fun donate(r: JSONObject): JSONObject {
        val user = Backend.user(r) ?: return popup(false, "Donasi gagal", "Pengguna tidak dikenal")
        val nominal = r.optString("nominal").toLongOrNull()
        if (nominal == null || nominal <= 0) return popup(false, "Donasi gagal", "Nominal donasi belum diisi")
        val list = data("donations").getJSONArray("causes")
        val cause = (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.getString("id") == r.optString("dnp_id") }
            ?: return popup(false, "Donasi gagal", "Donasi tidak ditemukan")
        if (user.getLong("balance") < nominal) return popup(false, "Donasi gagal", "Saldo tidak cukup")
        user.put("balance", user.getLong("balance") - nominal)
        Backend.transactions.add(JSONObject().put("kind", "donation").put("user", user.getString("username")).put("dnp_id", cause.getString("id")).put("nominal", nominal))
        return popup(true, "Terima kasih", "Donasi ${rupiah(nominal)} untuk ${cause.getString("title")} diterima")
    }

    // ---- profile and address

    /** Load answers in the names the profile form reads; save reads the names it sends. */
    private val loadNames = listOf("npwp" to "npwp", "nik" to "nik", "nama" to "nama", "tempatLahir" to "tempat_lahir", "tglLahir" to "tanggal_lahir",
        "jk" to "jenis_kelamin", "golDarah" to "golongan_darah", "alamat" to "alamat", "rt" to "rt", "rw" to "rw", "desa" to "desa",
        "kecamatan" to "kecamatan", "kota" to "kota", "provinsi" to "provinsi", "kodePos" to "kodepos", "agama" to "agama")

    private fun profileLoad(r: JSONObject): JSONObject {
        val user = Backend.user(r) ?: return Backend.failed("Pengguna tidak dikenal")
        val accounts = JSONArray()
        listOf("Username" to user.getString("username"), "Nama" to user.optString("name"), "Nomor HP" to user.optString("msisdn"),
            "Email" to user.optString("email"), "Saldo" to rupiah(user.getLong("balance")))
            .forEach { accounts.put(JSONObject().put("label", it.first).put("content", it.second)) }
        val answer = Backend.success("accounts" to accounts)
        val saved = user.optJSONObject("personal") ?: return answer
        val personal = JSONObject()
        // Region fields travel as JSON objects and are read back as JSON strings.
        for ((load, save) in loadNames) personal.put(load, saved.opt(save)?.toString() ?: "")
        return answer.put("personal", personal)
    }

    private fun profileSave(r: JSONObject): JSONObject {
        val user = Backend.user(r) ?: return Backend.failed("Pengguna tidak dikenal")
        val personal = r.optJSONObject("personal") ?: return Backend.failed("Data diri kosong")
        if (personal.optString("nama").isBlank()) return Backend.failed("Nama belum diisi")
        if (!personal.optString("tanggal_lahir").matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return Backend.failed("Tanggal lahir tidak valid")
        user.put("personal", personal).put("name", personal.getString("nama"))
        return Backend.success("message" to "Data diri tersimpan")
    }

    private fun profilePhoto(r: JSONObject): JSONObject {
        val user = Backend.user(r) ?: return Backend.failed("Pengguna tidak dikenal")
        val type = r.optString("type")
        val bytes = try { Base64.getMimeDecoder().decode(r.optString("image")) } catch (e: IllegalArgumentException) { ByteArray(0) }
        // A JPEG starts with FF D8.
        if (bytes.size < 2 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return Backend.failed("Foto $type tidak terbaca")
        Backend.files["${user.getString("username")}-$type-${r.optString("name")}.jpg"] = bytes
        return Backend.success("message" to "Foto ${type.uppercase()} tersimpan")
    }

    private fun addressSearch(r: JSONObject): JSONObject {
        val search = r.optString("search").lowercase()
        val list = data("address").getJSONArray("address")
        val found = JSONArray()
        for (i in 0 until list.length()) {
            val a = list.getJSONObject(i)
            val text = listOf("kelurahan", "kecamatan", "wilayah", "provinsi").joinToString(" ") { a.getJSONObject(it).getString("name") } + " " + a.getString("kodePos")
            if (text.lowercase().contains(search)) found.put(a)
        }
        return if (found.length() > 0) Backend.success("data" to found) else Backend.failed("Alamat \"${r.optString("search")}\" tidak ditemukan")
    }
}
