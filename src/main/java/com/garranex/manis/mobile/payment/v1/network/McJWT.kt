package com.garranex.manis.mobile.payment.v1.network

import android.content.Context
import android.util.Base64
import org.json.JSONObject

/**
 * Encodes a request as a JWT (header.payload. with base64url parts and no signature) and reads the
 * server's answers written the same way. decrypt hands back its input when it is not such a token.
 */
class McJWT(val context: Context) {

    private val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

    fun encrypt(request: JSONObject): String {
        val header = Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".toByteArray(), flags)
        return header + "." + Base64.encodeToString(request.toString().toByteArray(Charsets.UTF_8), flags) + "."
    }

    fun decrypt(response: String): String {
        val parts = response.trim().split(".")
        if (parts.size < 2) return response
        return try {
            String(Base64.decode(parts[1], flags), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            response
        }
    }

    companion object {
        fun init(context: Context): McJWT {
            return McJWT(context)
        }
    }
}
