/*
 * Stand-in backend: the v3 transaction chain (service "v3_transaction", step in form.type):
 * "list" answers the products of the number's operator, "confirmation" the rows and price of the
 * chosen product, "payment" checks the PIN and balance and records the transaction.
 * "v3_operator" lists the operators (for a form's auto-search field), filtered by an optional query.
 * Products, operators and the admin fee come from data/v3-products.json.
 */
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

object V3 {
    fun register(handlers: HashMap<String, Handler>) {
        handlers["v3_transaction"] = { request ->
            val form = request.getJSONObject("form")
            val data = JSONObject(Backend.data("v3-products.json"))
            when (form.optString("type")) {
                "list" -> list(form, data)
                "confirmation" -> confirmation(request, form, data)
                "payment" -> payment(request, form, data)
                else -> failed("Layanan tidak dikenal", "Langkah ${form.optString("type")} tidak dikenal")
            }
        }
        handlers["v3_operator"] = { request ->
            val operators = JSONObject(Backend.data("v3-products.json")).getJSONObject("operators")
            val query = request.optString("query").lowercase()
            val found = operators.keys().asSequence().map { operators.getJSONObject(it).put("code", it) }
                .filter { it.getString("name").lowercase().contains(query) }.toList()
            Backend.success("data" to JSONArray(found), "options" to JSONObject().put("dialog_type", "general")
                .put("title", "Operator").put("hint", "Cari operator").put("keys", JSONObject().put("content", "name")))
        }
    }

    private fun failed(title: String, subtitle: String) = Backend.failed(subtitle, "title" to title, "subtitle" to subtitle)

    private fun rupiah(value: Long) = "Rp " + NumberFormat.getNumberInstance(Locale("in", "ID")).format(value)

    /** The operator of form.operator when form.msisdn is one of its numbers, else null. */
    private fun operator(form: JSONObject, data: JSONObject): JSONObject? {
        val operator = data.getJSONObject("operators").optJSONObject(form.optString("operator")) ?: return null
        val msisdn = form.optString("msisdn")
        val prefixes = operator.getJSONArray("prefix")
        val matches = (0 until prefixes.length()).any { msisdn.startsWith(prefixes.getString(it)) }
        return if (matches && msisdn.matches(Regex("\\d{10,13}"))) operator else null
    }

    private fun list(form: JSONObject, data: JSONObject): JSONObject {
        val operator = operator(form, data) ?: return failed("Nomor tidak sesuai", "Nomor ${form.optString("msisdn")} bukan nomor operator yang dipilih")
        val items = JSONArray()
        val categories = linkedSetOf("Semua")
        val products = data.getJSONArray("products")
        for (i in 0 until products.length()) {
            val product = products.getJSONObject(i)
            if (product.getString("operator") != form.getString("operator")) continue
            categories.add(product.getString("category"))
            items.put(JSONObject(product.toString()).put("price_text", rupiah(product.getLong("price"))))
        }
        return Backend.success(
            "data" to items,
            "options" to JSONObject()
                .put("keys", JSONObject().put("product", "name").put("price", "price_text").put("information", "description"))
                .put("filter", JSONObject().put("list", JSONArray(categories)).put("target", "category")),
            "sendBack" to JSONObject().put("operator", operator.getString("name"))
        )
    }

    /** The product the request chose (under the key form.information), as the server's data has it. */
    private fun product(request: JSONObject, form: JSONObject, data: JSONObject): JSONObject? {
        val code = request.optJSONObject(form.optString("information"))?.optString("code") ?: return null
        val products = data.getJSONArray("products")
        return (0 until products.length()).map { products.getJSONObject(it) }
            .firstOrNull { it.getString("code") == code && it.getString("operator") == form.optString("operator") }
    }

    private fun confirmation(request: JSONObject, form: JSONObject, data: JSONObject): JSONObject {
        val operator = operator(form, data) ?: return failed("Nomor tidak sesuai", "Nomor ${form.optString("msisdn")} bukan nomor operator yang dipilih")
        val product = product(request, form, data) ?: return failed("Produk tidak ditemukan", "Pilih produk dari daftar")
        val price = product.getLong("price")
        val admin = data.getLong("admin")
        val msisdn = form.getString("msisdn")
        fun row(key: String, value: String, content: String = "", copy: Boolean = false) =
            JSONObject().put("key", key).put("value", value).put("content", content).put("copy", copy)
        val rows = JSONArray()
            .put(row("Detail Pembelian", ""))
            .put(row("Nomor Tujuan", msisdn, msisdn, true))
            .put(row("Operator", operator.getString("name")))
            .put(row("Produk", product.getString("name"), product.getString("code"), true))
            .put(row("Notifikasi SMS", if (form.optBoolean("notify")) "Ya" else "Tidak"))
            .put(row("Rincian Harga", ""))
            .put(row("Harga", rupiah(price)))
            .put(row("Biaya Admin", rupiah(admin)))
            .put(row("Total Bayar", rupiah(price + admin)))
            .put(row("Harga Jual", rupiah(price + admin), "price"))
        return Backend.success("data" to rows)
    }

    private fun payment(request: JSONObject, form: JSONObject, data: JSONObject): JSONObject {
        val user = Backend.user(request) ?: return failed("Pengguna tidak dikenal", "Silakan masuk kembali")
        if (request.optJSONObject(form.optString("information"))?.optString("pin") != user.getString("pin"))
            return failed("PIN salah", "PIN yang Anda masukkan salah")
        operator(form, data) ?: return failed("Nomor tidak sesuai", "Nomor ${form.optString("msisdn")} bukan nomor operator yang dipilih")
        val product = product(request, form, data) ?: return failed("Produk tidak ditemukan", "Pilih produk dari daftar")
        val total = product.getLong("price") + data.getLong("admin")
        val balance = user.getLong("balance")
        if (balance < total) return failed("Saldo tidak cukup", "Saldo Anda ${rupiah(balance)}, dibutuhkan ${rupiah(total)}")
        user.put("balance", balance - total)
        val transaction = JSONObject()
            .put("trx_id", "V3" + (Backend.transactions.size + 1).toString().padStart(6, '0'))
            .put("service", "v3_transaction")
            .put("username", user.getString("username"))
            .put("msisdn", form.getString("msisdn"))
            .put("product", product.getString("code"))
            .put("total", total)
            .put("selling_price", form.optString("price").ifEmpty { total.toString() })
            .put("notify", form.optBoolean("notify"))
        Backend.transactions.add(transaction)
        return Backend.success("title" to "Transaksi berhasil", "subtitle" to product.getString("name"),
            "trx_id" to transaction.getString("trx_id"), "balance" to balance - total)
    }
}
