/*
 * Stand-in backend: courier booking ("sap": district search, shipping cost, send), phone credit
 * ("digipos_pulsa": products by number prefix, buy) and data packages ("digipos": the number's
 * brand and packets, the products of a packet, a product's detail, buy). Prices come from
 * data/sap-*.json; buying checks the user's PIN and balance and records a transaction. The three
 * menu items (with the pages' parameters) are in data/sap-menu.json.
 */
package backend

import org.json.JSONArray
import org.json.JSONObject

object Sap {
    fun register(handlers: HashMap<String, Handler>) {
        handlers["sap"] = { r ->
            when (r.optString("type")) {
                "district" -> district(r)
                "shipping_cost" -> shippingCost(r)
                "send" -> send(r)
                else -> fail("unknown type ${r.optString("type")}")
            }
        }
        handlers["digipos_pulsa"] = { r ->
            when (r.optString("type")) {
                "product" -> pulsaProducts(r)
                "buy" -> pulsaBuy(r)
                else -> fail("unknown type ${r.optString("type")}")
            }
        }
        handlers["digipos"] = { r ->
            when (r.optString("type")) {
                "stepOne" -> digiposStepOne(r)
                "stepTwo" -> digiposStepTwo(r)
                "stepThree" -> digiposStepThree(r)
                "buy" -> digiposBuy(r)
                else -> fail("unknown type ${r.optString("type")}")
            }
        }
    }

    /** The v3 screens show "subtitle" of a failed answer, the v2 ones "message". */
    private fun fail(message: String) = Backend.failed(message, "subtitle" to message)

    private fun json(name: String) = JSONObject(Backend.data(name))
    private fun list(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private fun districts() = list(JSONArray(Backend.data("sap-districts.json")))

    // ---- courier ----

    private fun district(r: JSONObject): JSONObject {
        // The district screen sends "search", a form's search dialog "query".
        val query = r.optString("search").ifEmpty { r.optString("query") }.trim().lowercase()
        val found = districts().filter { (it.getString("title") + " " + it.getString("subtitle")).lowercase().contains(query) }
        return Backend.success("data" to JSONArray(found.map { JSONObject().put("title", it.getString("title")).put("subtitle", it.getString("subtitle")).put("sca_district_code", it.getString("sca_district_code")) }))
    }

    private fun zone(code: String) = districts().firstOrNull { it.getString("sca_district_code") == code }?.getString("zone")

    /** Tariff per kg by service between the two districts' zones, or null when no route joins them. */
    private fun rates(origin: String, destination: String): JSONObject? {
        val a = zone(origin) ?: return null
        val b = zone(destination) ?: return null
        return list(json("sap-rates.json").getJSONArray("rates")).firstOrNull {
            val z = it.getJSONArray("zones"); (z.getString(0) == a && z.getString(1) == b) || (z.getString(0) == b && z.getString(1) == a)
        }
    }

    private fun weight(value: String) = maxOf(1, value.toIntOrNull() ?: 0)

    private fun shippingCost(r: JSONObject): JSONObject {
        val sap = r.getJSONObject("sap")
        val rates = rates(sap.getString("origin"), sap.getString("destination")) ?: return fail("No service between these districts")
        val kg = weight(sap.getString("weight"))
        val price = JSONObject()
        rates.keys().forEach { if (it != "zones") price.put(it, (rates.getInt(it) * kg).toString()) }
        return Backend.success("price" to price, "weight" to kg)
    }

    /** The user, when the PIN is right; else the failed answer to give. */
    private fun payer(r: JSONObject, pin: String): Pair<JSONObject?, JSONObject?> {
        val user = Backend.user(r) ?: return null to fail("Sign in first")
        if (user.getString("pin") != pin) return null to fail("Wrong PIN")
        return user to null
    }

    private fun charge(user: JSONObject, amount: Long): JSONObject? {
        if (user.getLong("balance") < amount) return fail("Your balance is too low")
        user.put("balance", user.getLong("balance") - amount)
        return null
    }

    private fun receipt(trxId: String, title: String, rows: List<Pair<String, String>>) = Backend.success(
        "trx_id" to trxId,
        "print" to JSONObject()
            .put("header", JSONArray().put(title).put(trxId))
            .put("body", JSONArray(rows.map { JSONObject().put("key", it.first).put("value", it.second) }))
            .put("footer", JSONArray().put("Thank you"))
    )

    private fun trxId(prefix: String) = prefix + (100001 + Backend.transactions.size)

    private fun send(r: JSONObject): JSONObject {
        val (user, error) = payer(r, r.optString("pin")); if (user == null) return error!!
        val sap = r.getJSONObject("sap")
        val service = sap.getString("service_type_code")
        val tariff = rates(sap.getString("pickup_district_code"), sap.getString("destination_district_code"))?.optInt(service, 0) ?: 0
        if (tariff == 0) return fail("No $service service between these districts")
        val postage = tariff.toLong() * weight(sap.getString("weight"))
        // The premium follows the page's own insurance rule: item value times percentage plus admin.
        val insurance = if (sap.optString("insurance_flag") == "2") {
            val rule = json("sap-menu.json").getJSONObject("sap").getJSONObject("mParameter").getJSONObject("ActSapItemDetails").getJSONObject("insurance")
            (sap.getString("item_value").toFloat() * rule.getString("percentage").toFloat()).toLong() + rule.getLong("admin")
        } else 0L
        charge(user, postage + insurance)?.let { return it }
        val awb = trxId("SAP")
        Backend.transactions.add(JSONObject().put("service", "sap").put("trx_id", awb).put("username", user.getString("username"))
            .put("amount", postage + insurance).put("shipment", sap))
        return receipt(awb, "Courier shipment", listOf(
            "AWB" to awb,
            "From" to sap.getString("pickup_name") + ", " + sap.optString("pickup_address_detail"),
            "To" to sap.getString("receiver_name") + ", " + sap.optString("receiver_address_detail"),
            "Service" to sap.getString("service_type_name"),
            "Weight" to "${weight(sap.getString("weight"))} kg",
            "Postage" to postage.toString(),
            "Insurance" to insurance.toString(),
            "Total" to (postage + insurance).toString()
        )).put("awb_no", awb)
    }

    // ---- phone credit ----

    private fun brand(msisdn: String): String? {
        val number = msisdn.replace(Regex("^\\+?62"), "0")
        return json("sap-pulsa.json").getJSONObject("prefixes").optString(number.take(4)).ifEmpty { null }
    }

    private fun pulsaProducts(r: JSONObject): JSONObject {
        val msisdn = r.getJSONObject("transaction").getString("msisdn")
        val brand = brand(msisdn) ?: return fail("Unknown operator for $msisdn")
        val products = list(json("sap-pulsa.json").getJSONObject("products").getJSONArray(brand))
        // Spinner rows: a placeholder first, then one per product; "number" runs alongside.
        val text = JSONArray().put("Choose a product")
        val number = JSONArray().put(0)
        val data = JSONArray()
        products.forEach {
            text.put("$brand ${it.getInt("nominal")}"); number.put(it.getInt("nominal"))
            data.put(JSONObject().put("nominal", it.getInt("nominal").toString()).put("harga", it.getInt("harga").toString()))
        }
        return Backend.success("brand" to brand, "adapter" to JSONObject().put("text", text).put("number", number), "data" to data)
    }

    private fun pulsaBuy(r: JSONObject): JSONObject {
        val t = r.getJSONObject("transaction")
        val (user, error) = payer(r, t.optString("pin")); if (user == null) return error!!
        val pulsa = json("sap-pulsa.json")
        val brand = brand(t.getString("msisdn")) ?: return fail("Unknown operator")
        if ((0 until pulsa.getJSONArray("ro").length()).none { pulsa.getJSONArray("ro").getString(it) == t.optString("ro") }) return fail("Choose an RO")
        val product = list(pulsa.getJSONObject("products").getJSONArray(brand)).firstOrNull { it.getInt("nominal").toString() == t.optString("nominal") }
            ?: return fail("Choose a product")
        val price = product.getLong("harga")
        charge(user, price)?.let { return it }
        val id = trxId("PLS")
        Backend.transactions.add(JSONObject().put("service", "digipos_pulsa").put("trx_id", id).put("username", user.getString("username"))
            .put("msisdn", t.getString("msisdn")).put("nominal", product.getInt("nominal")).put("amount", price).put("ro", t.getString("ro")))
        return receipt(id, "Phone credit", listOf("Number" to t.getString("msisdn"), "Operator" to brand,
            "Nominal" to product.getInt("nominal").toString(), "Price" to price.toString(), "RO" to t.getString("ro")))
    }

    // ---- data packages ----

    private fun digiposStepOne(r: JSONObject): JSONObject {
        val brand = brand(r.getString("msisdn")) ?: return fail("Unknown operator for ${r.getString("msisdn")}")
        val data = json("sap-digipos.json")
        // The packets go out both as the root's "child" and as "menus": the screen lists either.
        return Backend.success("brand" to brand, "admin" to data.getInt("admin").toString(),
            "child" to data.getJSONArray("packets"), "menus" to data.getJSONArray("packets"))
    }

    private fun products(brand: String) = list(json("sap-digipos.json").getJSONArray("products")).filter { it.getString("brand") == brand }

    private fun digiposStepTwo(r: JSONObject): JSONObject {
        val brand = brand(r.getString("msisdn")) ?: return fail("Unknown operator")
        val found = products(brand).filter {
            it.getString("trxType") == r.getString("trxType") && (r.isNull("hvcClassification") || it.optString("hvcClassification") == r.getString("hvcClassification"))
        }
        if (found.isEmpty()) return fail("No packages for $brand here")
        return Backend.success("data" to JSONObject().put("list", JSONArray(found.map {
            JSONObject().put("productId", it.getString("productId")).put("productName", it.getString("productName")).put("subtitle", "Rp ${it.getInt("price")}")
        })))
    }

    private fun product(r: JSONObject) = brand(r.getString("msisdn"))?.let { b -> products(b).firstOrNull { it.getString("productId") == r.optString("productId") } }

    private fun digiposStepThree(r: JSONObject): JSONObject {
        val p = product(r) ?: return fail("Unknown package")
        val admin = json("sap-digipos.json").getInt("admin")
        return Backend.success("data" to JSONObject().put("productId", p.getString("productId")).put("productName", p.getString("productName"))
            .put("description", p.getString("description")).put("price", p.getInt("price") + admin).put("admin", admin))
    }

    private fun digiposBuy(r: JSONObject): JSONObject {
        val (user, error) = payer(r, r.optString("pin")); if (user == null) return error!!
        val p = product(r) ?: return fail("Unknown package")
        val total = p.getLong("price") + json("sap-digipos.json").getLong("admin")
        charge(user, total)?.let { return it }
        val id = trxId("DGP")
        Backend.transactions.add(JSONObject().put("service", "digipos").put("trx_id", id).put("username", user.getString("username"))
            .put("msisdn", r.getString("msisdn")).put("productId", p.getString("productId")).put("amount", total))
        return receipt(id, "Data package", listOf("Number" to r.getString("msisdn"), "Package" to p.getString("productName"), "Total" to total.toString()))
    }
}
