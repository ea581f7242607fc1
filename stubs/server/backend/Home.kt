/*
 * Stand-in backend: the home screen's services. Transactions (list by date range, detail table,
 * receipt) come from the user's history in data/home-transactions.json plus the transactions the
 * payment services record in Backend.transactions at run time. A transaction is a JSONObject with
 * username, trx_id, date ("yyyy-MM-dd HH:mm:ss"), title, subtitle, reference, status (S/W/R),
 * amount, image and optionally print{header[], body[{key,value}], footer[]}.
 * Change PIN / change password check the old value against the user's and keep the new one.
 */
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

object Home {
    fun register(handlers: HashMap<String, Handler>) {
        handlers["transaction"] = ::transaction
        handlers["change_pin"] = { change(it, "pin", "PIN") }
        handlers["change_password"] = { change(it, "password", "Password") }
    }

    private fun data() = JSONObject(Backend.data("home-transactions.json"))

    private fun popup(title: String, subtitle: String) =
        JSONObject().put("status", "failed").put("icon", "").put("title", title).put("subtitle", subtitle)

    /** The user's transactions, oldest first, dated within [from, to] (yyyy-MM-dd) when given. */
    private fun transactions(username: String, from: String?, to: String?): List<JSONObject> {
        val all = ArrayList<JSONObject>()
        val history = data().getJSONArray("transactions")
        for (i in 0 until history.length()) all.add(history.getJSONObject(i))
        all.addAll(Backend.transactions)
        return all.filter { t ->
            val day = t.optString("date").take(10)
            t.optString("username") == username && (from == null || day >= from) && (to == null || day <= to)
        }.sortedBy { it.optString("date") }
    }

    private fun amount(t: JSONObject) = "Rp. " + NumberFormat.getInstance(Locale.US).format(t.optLong("amount"))

    private fun transaction(request: JSONObject): JSONObject {
        val user = Backend.user(request) ?: return popup("Not signed in", "Sign in again to see your transactions")
        val username = user.getString("username")
        val filter = data().getJSONObject("filter")
        return when (request.optString("type")) {
            "list" -> {
                val search = request.optString("search")
                val rows = JSONArray()
                transactions(username, request.getString("date_from"), request.getString("date_to"))
                    .filter { search.isEmpty() || it.toString().contains(search, true) }
                    .reversed().forEach { t ->
                        rows.put(JSONObject().put("type", "general").put("trx_id", t.getString("trx_id"))
                            .put("title", t.optString("title")).put("subtitle", t.optString("subtitle") + " - " + amount(t))
                            .put("reference", t.optString("reference")).put("date", t.optString("date"))
                            .put("status", t.optString("status", "S")).put("image", t.optString("image"))
                            .put("filter", filter.optString(t.optString("status", "S"))))
                    }
                Backend.success("data" to rows)
            }
            "detail" -> {
                val search = request.optString("search")
                val list = transactions(username, request.getString("date_from"), request.getString("date_to"))
                    .filter { search.isEmpty() || it.toString().contains(search, true) }
                if (list.isEmpty()) return popup("No transactions", "There are no transactions from ${request.getString("date_from")} to ${request.getString("date_to")}")
                val fixed = JSONArray(); val scrollable = JSONArray()
                list.forEach { t ->
                    fixed.put(JSONArray().put(t.getString("trx_id")))
                    scrollable.put(JSONArray().put(t.optString("date")).put(t.optString("title")).put(t.optString("subtitle"))
                        .put(amount(t)).put(filter.optString(t.optString("status", "S"))))
                }
                Backend.success("transaction" to JSONObject()
                    .put("header", JSONObject().put("fixed", JSONArray().put("Trx ID"))
                        .put("scrollable", JSONArray().put("Date").put("Product").put("Customer").put("Amount").put("Status")))
                    .put("body", JSONObject().put("fixed", fixed).put("scrollable", scrollable)))
            }
            "print" -> {
                val t = transactions(username, null, null).firstOrNull { it.getString("trx_id") == request.optString("trx_id") }
                    ?: return popup("Transaction not found", "No transaction ${request.optString("trx_id")} in your history")
                val print = t.optJSONObject("print") ?: JSONObject()
                    .put("header", JSONArray().put(t.optString("title")).put(t.optString("date")))
                    .put("body", JSONArray()
                        .put(JSONObject().put("key", "Trx ID").put("value", t.getString("trx_id")))
                        .put(JSONObject().put("key", "Customer").put("value", t.optString("subtitle")))
                        .put(JSONObject().put("key", "Reference").put("value", t.optString("reference")))
                        .put(JSONObject().put("key", "Amount").put("value", amount(t)))
                        .put(JSONObject().put("key", "Status").put("value", filter.optString(t.optString("status", "S")))))
                    .put("footer", JSONArray().put("Thank you"))
                Backend.success("trx_id" to t.getString("trx_id"), "print" to print)
            }
            else -> popup("Unknown request", "transaction type ${request.optString("type")}")
        }
    }

    /** Replaces the user's [field] with input_new when input_old matches it. */
    private fun change(request: JSONObject, field: String, name: String): JSONObject {
        val user = Backend.user(request) ?: return popup("Not signed in", "Sign in again to change your $name")
        if (request.optString("input_old") != user.optString(field)) return popup("$name not changed", "The old $name is wrong")
        if (request.optString("input_new").isEmpty()) return popup("$name not changed", "The new $name is empty")
        user.put(field, request.getString("input_new"))
        return Backend.success("message" to "$name changed")
    }
}
