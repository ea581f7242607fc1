/*
 * Stand-in backend: the v1 payment services (server-defined forms). Phone credit (ppob_pulsa),
 * water bills (ppob_pdam), health insurance (ppob_bpjs) and prepaid electricity (ppob_pln) each
 * answer the form's prefill, search and list requests, an inquiry (the bill for what was entered,
 * from data/v1pay-catalog.json) and a payment that checks the PIN, deducts the balance and records a
 * transaction with its receipt print{header,body,footer} in Backend.transactions. Also deposit
 * (methods, request), referral (generate, list), the user's downline agents and the update check.
 */
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object V1Pay {
    fun register(handlers: HashMap<String, Handler>) {
        for (service in listOf("ppob_pulsa", "ppob_pdam", "ppob_bpjs", "ppob_pln")) handlers[service] = { answer(it) }
        handlers["deposit"] = { guard { deposit(it) } }
        handlers["referral"] = { guard { referral(it) } }
        handlers["cek_update"] = ::update
        handlers["downline"] = { guard { downline(it) } }
    }

    private class Failure(val title: String, val subtitle: String) : Exception(title)

    /** What an inquiry shows and a payment charges. */
    private class Bill(val title: String, val subtitle: String, val rows: List<Pair<String, String>>, val amount: Long, val reference: String)

    private fun catalog() = JSONObject(Backend.data("v1pay-catalog.json"))

    private fun rp(amount: Long) = "Rp. " + NumberFormat.getInstance(Locale.US).format(amount)

    private fun popup(title: String, subtitle: String) = JSONObject().put("status", "failed").put("icon", "")
        .put("title", title).put("subtitle", subtitle).put("message", subtitle).put("info", subtitle)

    private fun guard(block: () -> JSONObject) = try { block() } catch (f: Failure) { popup(f.title, f.subtitle) }

    private fun user(request: JSONObject) = Backend.user(request) ?: throw Failure("Not signed in", "Sign in again to continue")

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun answer(request: JSONObject): JSONObject = guard {
        val service = request.getString("service")
        when (request.optString("type")) {
            "default" -> defaultContent(request)
            "list" -> pulsaList(request)
            "area" -> search(request, catalog().getJSONObject("pdam").getJSONArray("areas"))
            "office" -> Backend.success("data" to catalog().getJSONObject("bpjs").getJSONArray("offices"))
            "inquiry" -> if (service == "ppob_pln") plnCustomer(request) else inquiry(bill(request))
            "confirm" -> inquiry(bill(request))
            "payment" -> pay(request, bill(request))
            else -> throw Failure("Unknown request", "${request.optString("type")} is not served")
        }
    }

    /** The form's prefill (DefaultFormContent): the signed-in user's own number in row 0. */
    private fun defaultContent(request: JSONObject): JSONObject {
        val msisdn = user(request).getString("msisdn")
        return Backend.success("listTarget" to JSONArray().put(0), "listContent" to JSONArray().put("msisdn"),
            "listValue" to JSONArray().put("msisdn"), "msisdn" to msisdn)
    }

    /** Rows of [source] whose title or subtitle holds the search text (ActivitiesSearch). */
    private fun search(request: JSONObject, source: JSONArray): JSONObject {
        val text = request.optString("search").lowercase()
        val rows = JSONArray()
        objects(source).filter { (it.getString("title") + " " + it.optString("subtitle")).lowercase().contains(text) }.forEach { rows.put(it) }
        if (rows.length() == 0) throw Failure("Not found", "Nothing matches \"${request.optString("search")}\"")
        return Backend.success("data" to rows)
    }

    private fun operator(msisdn: String): String {
        val prefix = catalog().getJSONObject("pulsa").getJSONObject("prefix")
        for (name in prefix.keys()) {
            val list = prefix.getJSONArray(name)
            if ((0 until list.length()).any { msisdn.startsWith(list.getString(it)) }) return name
        }
        throw Failure("Unknown number", "$msisdn belongs to no operator we serve")
    }

    /** The products of the number's operator, as DynamicList "pulsa" rows with a type filter. */
    private fun pulsaList(request: JSONObject): JSONObject {
        val operator = operator(request.optString("msisdn"))
        val rows = JSONArray()
        objects(catalog().getJSONObject("pulsa").getJSONArray("products")).filter { it.getString("operator") == operator }.forEach {
            rows.put(JSONObject().put("style", "pulsa").put("code", it.getString("code")).put("type", it.getString("type"))
                .put("title", it.getString("title")).put("subtitle", it.getString("subtitle")).put("price", rp(it.getLong("price"))))
        }
        val choices = JSONArray()
        listOf("All", "Credit", "Data").forEach { choices.put(JSONObject().put("title", it).put("subtitle", "").put("content", it)) }
        val filter = JSONObject().put("key_skip", "All").put("keys", JSONArray().put("type"))
            .put("search", JSONObject().put("system", "select").put("hint", "All").put("hintTextColor", "#9E9E9E").put("textColor", "#303030").put("data", choices))
        return Backend.success("data" to rows, "filter" to filter, "operator" to operator)
    }

    /** The customer of a prepaid meter, with the nominals on sale and the tokens bought but not delivered. */
    private fun plnCustomer(request: JSONObject): JSONObject {
        val pln = catalog().getJSONObject("pln")
        val customer = plnFind(pln, request.optString("idpel"))
        val nominal = JSONArray()
        for (i in 0 until pln.getJSONArray("nominal").length()) pln.getJSONArray("nominal").getLong(i).let { nominal.put(JSONObject().put("title", rp(it)).put("subtitle", "").put("content", it.toString())) }
        val unsold = JSONArray()
        objects(customer.getJSONArray("unsold")).forEach { unsold.put(JSONObject().put("title", "Token ${rp(it.getLong("nominal"))} (${it.getString("date")})").put("subtitle", "").put("content", it.getString("token"))) }
        return Backend.success("nomor" to customer.getString("idpel"), "nama" to customer.getString("name"), "tarif" to customer.getString("tarif"),
            "daya" to customer.getString("daya"), "nominal" to nominal, "unsold" to unsold)
    }

    private fun plnFind(pln: JSONObject, idpel: String) = objects(pln.getJSONArray("customers")).firstOrNull { it.getString("idpel") == idpel }
        ?: throw Failure("Meter not found", "No customer with meter number $idpel")

    private fun paid(reference: String) = Backend.transactions.any { it.optString("reference") == reference && it.optString("status") == "S" }

    /** The bill for what the form, list or token screen sent, computed from the catalogue. */
    private fun bill(request: JSONObject): Bill {
        val catalog = catalog()
        return when (request.getString("service")) {
            "ppob_pulsa" -> {
                val msisdn = request.optString("msisdn")
                val code = request.optJSONObject("product")?.optString("code") ?: ""
                val product = objects(catalog.getJSONObject("pulsa").getJSONArray("products")).firstOrNull { it.getString("code") == code && it.getString("operator") == operator(msisdn) }
                    ?: throw Failure("Product not found", "$code is not sold for $msisdn")
                Bill(product.getString("title"), msisdn, listOf("Number" to msisdn, "Operator" to product.getString("operator"), "Product" to product.getString("title"),
                    "Price" to rp(product.getLong("price"))), product.getLong("price"), "$code-$msisdn-${Backend.transactions.size + 1}")
            }
            "ppob_pdam" -> {
                val pdam = catalog.getJSONObject("pdam")
                val b = objects(pdam.getJSONArray("bills")).firstOrNull { it.getString("area") == request.optString("area") && it.getString("idpel") == request.optString("idpel") }
                    ?: throw Failure("Bill not found", "No bill for customer ${request.optString("idpel")} in ${request.optString("area_", request.optString("area"))}")
                val reference = "PDAM-${b.getString("area")}-${b.getString("idpel")}-${b.getString("period")}"
                if (paid(reference)) throw Failure("Already paid", "The ${b.getString("period")} bill of ${b.getString("idpel")} is paid")
                val admin = pdam.getLong("admin")
                val total = b.getLong("bill") + b.getLong("fine") + admin
                Bill("PDAM water bill", "Customer ${b.getString("idpel")}", listOf("Area" to request.optString("area_", b.getString("area")), "Customer ID" to b.getString("idpel"),
                    "Name" to b.getString("name"), "Period" to b.getString("period"), "Usage" to b.getString("usage"), "Bill" to rp(b.getLong("bill")),
                    "Fine" to rp(b.getLong("fine")), "Admin" to rp(admin), "Total" to rp(total)), total, reference)
            }
            "ppob_bpjs" -> {
                val bpjs = catalog.getJSONObject("bpjs")
                val p = objects(bpjs.getJSONArray("participants")).firstOrNull { it.getString("va") == request.optString("va") }
                    ?: throw Failure("Participant not found", "No participant with virtual account ${request.optString("va")}")
                if (p.getString("birth") != request.optString("tanggal")) throw Failure("Birth date does not match", "Check the participant's birth date")
                val months = request.optString("bulan").toLongOrNull() ?: throw Failure("Months missing", "Choose how many months to pay")
                val admin = bpjs.getLong("admin")
                val premium = p.getLong("premium") * p.getLong("members") * months
                Bill("BPJS health $months month(s)", "Member ${p.getString("va")}", listOf("Virtual account" to p.getString("va"), "Name" to p.getString("name"),
                    "Members" to p.getString("members"), "Months" to months.toString(), "Premium" to rp(premium), "Admin" to rp(admin), "Total" to rp(premium + admin)),
                    premium + admin, "BPJS-${p.getString("va")}-${Backend.transactions.size + 1}")
            }
            else -> {
                val pln = catalog.getJSONObject("pln")
                val customer = plnFind(pln, request.optJSONObject("customer")?.optString("nomor") ?: request.optString("idpel"))
                val token = request.optJSONObject("token") ?: JSONObject()
                val unsold = objects(customer.getJSONArray("unsold")).firstOrNull { it.getString("token") == token.optString("unsold") }
                val nominal = token.optString("nominal").toLongOrNull()
                val listed = (0 until pln.getJSONArray("nominal").length()).any { pln.getJSONArray("nominal").getLong(it) == nominal }
                if (unsold == null && !listed) throw Failure("Choose a nominal", "${token.optString("nominal")} is not on sale")
                val admin = if (unsold == null) pln.getLong("admin") else 0L
                val value = unsold?.getLong("nominal") ?: nominal!!
                val charge = if (unsold == null) value + admin else 0L
                Bill("PLN prepaid token ${NumberFormat.getInstance(Locale.US).format(value)}", "Meter ${customer.getString("idpel")}", listOf("Meter" to customer.getString("idpel"),
                    "Name" to customer.getString("name"), "Tariff/Power" to customer.getString("tarif") + "/" + customer.getString("daya"), "Nominal" to rp(value),
                    "Admin" to rp(admin), "Total" to rp(charge)), charge, unsold?.getString("token") ?: "")
            }
        }
    }

    /** The confirmation rows ActivitiesInformation shows. */
    private fun inquiry(bill: Bill): JSONObject {
        val rows = JSONArray().put(JSONObject().put("system", "divider").put("title", bill.title))
        bill.rows.forEach { rows.put(JSONObject().put("system", "info").put("title", it.first).put("subtitle", it.second).put("copy", false)) }
        return Backend.success("data" to rows)
    }

    /** Checks the PIN and the balance, deducts the amount and records the transaction with its receipt. */
    private fun pay(request: JSONObject, bill: Bill): JSONObject {
        val user = user(request)
        val container = request.optJSONObject("payment") ?: JSONObject()
        if (container.optString("pin") != user.getString("pin")) throw Failure("Wrong PIN", "The PIN you entered is not correct")
        val balance = user.getLong("balance")
        if (balance < bill.amount) throw Failure("Balance too low", "Your balance ${rp(balance)} does not cover ${rp(bill.amount)}")
        user.put("balance", balance - bill.amount)
        val now = Date()
        val trxId = "TRX" + SimpleDateFormat("yyMMdd", Locale.US).format(now) + "%03d".format(Backend.transactions.size + 1)
        // a prepaid meter gets its token number: an unsold one again, or a new one made from the transaction
        val reference = if (request.getString("service") == "ppob_pln" && bill.reference.isEmpty())
            (trxId + bill.subtitle).hashCode().toLong().let { "%020d".format(Math.abs(it) * 7919L) }.chunked(4).joinToString("-") else bill.reference
        val body = JSONArray().put(JSONObject().put("key", "Trx ID").put("value", trxId))
        bill.rows.forEach { body.put(JSONObject().put("key", it.first).put("value", it.second)) }
        container.optString("sell").takeIf { it.isNotEmpty() }?.let { body.put(JSONObject().put("key", "Selling price").put("value", rp(it.toLong()))) }
        body.put(JSONObject().put("key", "Status").put("value", "Success")).put(JSONObject().put("key", "Referensi").put("value", reference))
        // the receipt's header and footer are the user's own lines (Devices), else a plain default
        val header = JSONArray(Devices.receipt(user, "header").ifEmpty { listOf("Manis Payment") })
        val footer = JSONArray(Devices.receipt(user, "footer").ifEmpty { listOf("Keep this receipt as proof of payment", "Thank you") })
        val print = JSONObject().put("header", header.put(bill.title).put(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)))
            .put("body", body).put("footer", footer)
        Backend.transactions.add(JSONObject().put("username", user.getString("username")).put("trx_id", trxId)
            .put("date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)).put("title", bill.title).put("subtitle", bill.subtitle)
            .put("reference", reference).put("status", "S").put("amount", bill.amount).put("image", "").put("print", print))
        return Backend.success("trx_id" to trxId, "print" to print, "balance" to balance - bill.amount, "message" to "Paid ${rp(bill.amount)}")
    }

    /** Deposit methods (for ActivitiesDynamicList and ActivitiesDeposit) and a deposit request. */
    private fun deposit(request: JSONObject): JSONObject {
        val deposit = catalog().getJSONObject("deposit")
        val minimal = deposit.getLong("minimal")
        val methods = objects(deposit.getJSONArray("methods"))
        if (request.optString("type") == "method") {
            val rows = JSONArray()
            methods.forEach { rows.put(JSONObject().put("style", "deposit").put("system", "method").put("code", it.getString("code")).put("icon", it.getString("icon"))
                .put("title", it.getString("title")).put("subtitle", it.getString("subtitle")).put("disable", it.getBoolean("disable")).put("colorDisable", "#EEEEEE")) }
            val nominal = JSONArray()
            for (i in 0 until deposit.getJSONArray("nominal").length()) deposit.getJSONArray("nominal").getLong(i).let {
                nominal.put(JSONObject().put("icon", "icon_transaction").put("icon_color_filter", false).put("disable", false).put("nominal", it).put("information", "Deposit ${rp(it)}"))
            }
            return Backend.success("data" to rows, "nominal" to nominal, "minimal" to minimal, "msgEmpty" to "Enter an amount", "msgMinimal" to "The minimum deposit is ${rp(minimal)}")
        }
        val user = user(request)
        val picked = request.optJSONObject("deposit") ?: request
        val method = methods.firstOrNull { it.getString("code") == picked.optString("code") && !it.getBoolean("disable") }
            ?: throw Failure("Method not available", "Choose another deposit method")
        val nominal = (if (request.has("nominal")) request.optString("nominal") else picked.optString("content")).toLongOrNull() ?: 0L
        if (nominal < minimal) throw Failure("Amount too small", "The minimum deposit is ${rp(minimal)}")
        // a unique code in the last three digits tells the transfers apart
        val amount = nominal + 100 + Backend.transactions.size + 1
        val now = Date()
        val trxId = "DEP" + SimpleDateFormat("yyMMdd", Locale.US).format(now) + "%03d".format(Backend.transactions.size + 1)
        Backend.transactions.add(JSONObject().put("username", user.getString("username")).put("trx_id", trxId)
            .put("date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)).put("title", "Deposit via ${method.getString("code")}")
            .put("subtitle", "Transfer ${rp(amount)}").put("reference", "").put("status", "W").put("amount", amount).put("image", "").put("type", "deposit"))
        val rows = JSONArray().put(JSONObject().put("system", "divider").put("title", "Transfer exactly this amount"))
        listOf("Bank" to method.getString("title"), "Account number" to method.getString("account"), "Account holder" to method.getString("holder"),
            "Amount" to rp(amount), "Valid until" to SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(now.time + 86400000L))).forEach {
            rows.put(JSONObject().put("system", "info").put("title", it.first).put("subtitle", it.second).put("copy", it.first == "Account number" || it.first == "Amount")
                .put("content", if (it.first == "Amount") amount.toString() else it.second))
        }
        return Backend.success("data" to rows, "trx_id" to trxId, "amount" to amount)
    }

    /** Referral links, kept on the user: generate one from a format, or list them. */
    private fun referral(request: JSONObject): JSONObject {
        val user = user(request)
        val list = user.optJSONArray("referrals") ?: JSONArray().also { user.put("referrals", it) }
        if (request.optString("type") == "list") {
            if (list.length() == 0) throw Failure("No referral links yet", "Generate one first")
            return Backend.success("service" to "referral", "list" to list)
        }
        val format = request.optString("format")
        if (!format.matches(Regex("[A-Za-z0-9]{3,20}"))) throw Failure("Format not valid", "Use 3 to 20 letters or digits")
        val taken = Backend.users.values.any { u -> u.optJSONArray("referrals")?.let { a -> objects(a).any { it.getString("format").equals(format, true) } } == true }
        if (taken) throw Failure("Format taken", "$format is already used, try another")
        val link = catalog().getJSONObject("referral").getString("link") + format.lowercase()
        list.put(JSONObject().put("link", link).put("format", format))
        return Backend.success("link" to link)
    }

    /** Compares the app's version code with the latest one. */
    private fun update(request: JSONObject): JSONObject {
        val latest = catalog().getJSONObject("update")
        val current = request.optJSONObject("application")?.optString("VersionCode")?.toIntOrNull() ?: 0
        return if (current < latest.getInt("versionCode")) Backend.success("message" to "Version ${latest.getString("versionName")} is available", "link" to latest.getString("link"))
        else popup("Up to date", "You have the latest version").put("message", "You have the latest version")
    }

    /** The user's downline agents as DynamicList "downline" rows, with the menu each row's popup offers. */
    private fun downline(request: JSONObject): JSONObject {
        val username = user(request).getString("username")
        val rows = JSONArray()
        objects(catalog().getJSONArray("downline")).filter { it.getString("upline") == username }.forEach {
            rows.put(JSONObject().put("style", "downline").put("name", it.getString("name")).put("number", it.getString("msisdn"))
                .put("msisdn", it.getString("msisdn")).put("balance", rp(it.getLong("balance"))))
        }
        if (rows.length() == 0) throw Failure("No downline yet", "Agents you invite are listed here")
        return Backend.success("data" to rows, "menu" to catalog().getJSONArray("downlineMenu"))
    }
}
