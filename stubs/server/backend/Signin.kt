/*
 * Stand-in backend: sign-in and registration. Logs in with the stored password, checks a Google user
 * by its uid, issues and checks one-time codes (kept on the user as "otp"; the code is the SMS the
 * user would get), links a Google uid to an account, registers new users with a fresh PIN and
 * password, and saves security questions (kept on the user as "questions"). Also the v1 profile
 * change and the envelope of volley.RequestHelper.
 */
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

object Signin {
    /** Seconds before the app lets the user ask for a new code; a code stays valid five times as long. */
    const val COUNTDOWN = 60
    private val random = SecureRandom()

    fun register(handlers: HashMap<String, Handler>) {
        handlers["login"] = ::login
        handlers["user_checking"] = ::userChecking
        handlers["otp"] = { if (it.optString("type") == "matching") otpMatching(it) else otpRequest(it) }
        handlers["user_matching"] = ::userMatching
        handlers["user_register"] = ::userRegister
        handlers["security_question"] = ::securityQuestion
        handlers["user_profile"] = ::userProfile
        handlers[""] = ::envelope
    }

    /** A body without a service: volley.RequestHelper's Cipher envelope {"data": token}, read back and answered. */
    fun envelope(envelope: JSONObject): JSONObject {
        val request = JSONObject(Jwt.decode(envelope.optString("data").ifEmpty { return Backend.failed("no service") }))
        Backend.requests.add(request)
        val handler = Backend.handlers[request.optString("service")] ?: return Backend.failed("unknown service ${request.optString("service")}")
        return handler(request)
    }

    /** The profile fields a user may change (v1 profile, type "write"). */
    private val profileFields = listOf("name", "email", "gender", "address")

    fun userProfile(request: JSONObject): JSONObject {
        val user = authenticated(request)
            ?: return refused("Not signed in", "Sign in again to change your profile.")
        if (request.optString("type") != "write") return refused("Unknown request", "Only profile changes are handled here.")
        if (request.has("email") && !request.getString("email").matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
            return refused("Invalid e-mail", "Enter a valid e-mail address.")
        for (field in profileFields) if (request.has(field)) user.put(field, request.getString(field))
        return Backend.success("icon" to "", "title" to "Profile saved", "subtitle" to "Your profile is up to date")
    }

    /** The password the app sends: its stored credentials (user.password), or a top-level one (older login page). */
    private fun password(request: JSONObject) =
        request.optJSONObject("user")?.optString("password").takeUnless { it.isNullOrEmpty() } ?: request.optString("password")

    /** The user of a request that proves who it is: by its password, or by its signed-in Google uid. */
    private fun authenticated(request: JSONObject): JSONObject? {
        val user = Backend.user(request) ?: return null
        val uid = request.optJSONObject("user")?.optString("uid") ?: ""
        return user.takeIf { user.optString("password") == password(request) || (uid.isNotEmpty() && user.optString("uid") == uid) }
    }

    fun login(request: JSONObject): JSONObject {
        val user = Backend.user(request)
            ?: return refused("Account not found", "No account is registered under this username.")
        if (user.optString("password") != password(request))
            return refused("Wrong password", "The password does not match. Reset it with a code sent to your phone?",
                action = "otp", type = "confirm", responseCode = "forgot_password")
        if (request.optBoolean("otp")) return signedIn(user).also { issueOtp(user, "login", it) }
        return signedIn(user)
    }

    fun userChecking(request: JSONObject): JSONObject {
        val uid = request.optJSONObject("user")?.optString("uid") ?: ""
        val user = Backend.users.values.firstOrNull { uid.isNotEmpty() && it.optString("uid") == uid }
            ?: return Backend.failed("This Google account is not linked to an account yet")
        if (request.optBoolean("otp")) return signedIn(user).also { issueOtp(user, "login", it) }
        return signedIn(user)
    }

    fun otpRequest(request: JSONObject): JSONObject {
        val user = Backend.user(request)
            ?: return refused("Account not found", "No account is registered under this username.")
        val previous = user.optJSONObject("otp")
        val rc = if (request.has("rc")) request.getString("rc") else previous?.optString("rc") ?: ""
        return Backend.success(*userFields(user)).also { issueOtp(user, rc, it) }
    }

    /** Issues a new six-digit code for [rc] and adds what the app shows (information, countdown) to [answer]. */
    private fun issueOtp(user: JSONObject, rc: String, answer: JSONObject) {
        val code = String.format("%06d", random.nextInt(1000000))
        user.put("otp", JSONObject().put("code", code).put("rc", rc).put("expires", System.currentTimeMillis() + COUNTDOWN * 5000L))
        val msisdn = user.optString("msisdn")
        val shown = if (msisdn.length > 7) msisdn.take(4) + "*".repeat(msisdn.length - 7) + msisdn.takeLast(3) else msisdn
        answer.put("information", "We sent a 6-digit code by SMS to $shown").put("countdown", COUNTDOWN)
    }

    fun otpMatching(request: JSONObject): JSONObject {
        val user = Backend.user(request)
            ?: return refused("Account not found", "No account is registered under this username.")
        val otp = user.optJSONObject("otp")
        if (otp == null || otp.getLong("expires") < System.currentTimeMillis())
            return refused("Code expired", "Ask for a new code and try again.")
        if (otp.getString("code") != request.optString("otp"))
            return refused("Wrong code", "The code does not match the one we sent.")
        val newPassword = request.optJSONObject("user")?.optString("otp_password") ?: ""
        if (otp.getString("rc") == "forgot_password") {
            if (newPassword.isEmpty()) return refused("New password needed", "Enter a new password.")
            user.put("password", newPassword)
        }
        user.remove("otp")
        return Backend.success("message" to "Code confirmed")
    }

    fun userMatching(request: JSONObject): JSONObject {
        val user = Backend.users[request.optString("username")]
        if (user == null || user.optString("password") != request.optString("password"))
            return refused("Account not matched", "The username or password is wrong.")
        val uid = request.optJSONObject("user")?.optString("uid") ?: ""
        if (uid.isNotEmpty()) user.put("uid", uid)
        return signedIn(user).put("register", false)
            .put("message", "Your account is linked|Welcome, ${user.optString("name")}")
    }

    fun userRegister(request: JSONObject): JSONObject {
        val msisdn = request.optString("msisdn")
        if (!msisdn.matches(Regex("\\+?[0-9]{9,15}")))
            return refused("Invalid phone number", "Enter a phone number of 9 to 15 digits.")
        if (Backend.users.values.any { it.optString("msisdn") == msisdn || it.optString("username") == msisdn })
            return refused("Already registered", "This phone number already has an account.")
        val password = (1..8).map { "abcdefghjkmnpqrstuvwxyz23456789"[random.nextInt(31)] }.joinToString("")
        val pin = String.format("%06d", random.nextInt(1000000))
        val user = JSONObject().put("username", msisdn).put("password", password).put("pin", pin)
            .put("name", request.optString("name")).put("msisdn", msisdn).put("email", "")
            .put("uid", request.optJSONObject("user")?.optString("uid") ?: "").put("balance", 0)
            .put("referral", request.optString("referral"))
            .put("id", (Backend.users.values.maxOfOrNull { it.optInt("id") } ?: 0) + 1)
        Backend.users[msisdn] = user
        return signedIn(user).put("register", true).put("pin", pin).put("password", password)
            .put("message", "Welcome, ${user.optString("name")}|Keep your PIN and password safe")
    }

    fun securityQuestion(request: JSONObject): JSONObject {
        val user = authenticated(request)
            ?: return refused("Not signed in", "Sign in again to save your security questions.")
        val questions = JSONArray()
        for (n in listOf("first", "second", "third")) {
            val question = request.optString("question_$n")
            val answer = request.optString("answer_$n")
            if (question.isEmpty() || answer.isEmpty()) return refused("Answer missing", "Answer all three questions.")
            questions.put(JSONObject().put("question", question).put("answer", answer))
        }
        user.put("questions", questions)
        return Backend.success("message" to "Your security questions are saved")
    }

    /** What the app stores of the user from an answer (its user_* keys). */
    private fun userFields(user: JSONObject) = arrayOf<Pair<String, Any?>>(
        "user_id" to user.optInt("id").toString(), "user_username" to user.getString("username"),
        "user_name" to user.optString("name"), "user_msisdn" to user.optString("msisdn"),
        "user_balance" to user.optLong("balance").toString())

    /** The answer of a successful sign-in: the user fields the app stores, and whether it must set security questions. */
    private fun signedIn(user: JSONObject) = Backend.success(
        *userFields(user),
        "server_information" to "Welcome, ${user.optString("name")}",
        "user_question" to !user.has("questions"), "icon" to "",
        "message" to "Protect your account: answer three security questions"
    )

    /**
     * A refusal as the screens show it: the v2 popup reads icon/title/subtitle/type/action, the v1
     * screens popup/popup_ok/response_code.
     */
    private fun refused(title: String, subtitle: String, action: String = "close", type: String = "alert", responseCode: String = "") =
        Backend.failed(subtitle, "icon" to "", "title" to title, "subtitle" to subtitle, "type" to type, "action" to action,
            "response_code" to responseCode, "popup" to true, "popup_ok" to (action == "otp"))
}
