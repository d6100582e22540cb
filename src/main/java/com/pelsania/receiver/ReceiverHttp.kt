package com.pelsania.receiver

import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Posts to the business's receiver API with the binding's capability. Status 200 gives the parsed
 * body; any other status gives none. Network errors are thrown to the caller.
 */
internal object ReceiverHttp {
    class Response(val status: Int, val body: JSONObject?)

    fun request(binding: JSONObject, path: String, body: JSONObject = JSONObject()): Response {
        val url = "${binding.getString("origin")}/v1/businesses/${binding.getString("tenantId")}" +
            "/collection-receivers/${binding.getString("receiverId")}/$path"
        val connection = URI(url).toURL().openConnection() as HttpsURLConnection
        try {
            connection.apply {
                instanceFollowRedirects = false
                connectTimeout = 5_000
                readTimeout = 5_000
                useCaches = false
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer ${binding.getString("capability")}")
                setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) return Response(status, null)
            return Response(status, JSONObject(connection.inputStream.use { String(it.readBytes(), StandardCharsets.UTF_8) }))
        } finally {
            connection.disconnect()
        }
    }
}
