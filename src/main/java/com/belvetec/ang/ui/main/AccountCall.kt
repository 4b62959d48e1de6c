package com.belvetec.ang.ui.main

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** An answer of the account API that is not a success; 401 means the session is gone. */
class AccountException(val code: Int, message: String) : IOException(message)

/** One request to the account API: GET without [body], else POST of [body]; the answer's JSON. */
suspend fun call(path: String, token: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
    AccountOrigin.request(true) { base ->
        val connection = URL("$base/$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // A gateway that cannot reach the API is worth retrying at the other origin.
            if (code in 502..504) throw AccountOrigin.GatewayUnavailable(code)
            val text = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.use { it.reader().readText() }.orEmpty()
            if (code >= 400) {
                val error = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw AccountException(code, error?.ifEmpty { null } ?: "HTTP $code")
            }
            JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }
}
