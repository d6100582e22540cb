/*
 * Stand-in for the business's server (none can be had here): a small working replacement of the
 * receiver API and the team feed, over HTTPS on loopback with a certificate made at start. It
 * holds one business, the receivers registered with it, the notices reported and the team tokens.
 * Announcements get a plain stand-in clip: the speech renderer is not rebuilt.
 */
package com.pelsania.stubs

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class ReceiverServer : AutoCloseable {
    class Receiver(
        val capability: String,
        val policy: JSONObject,
        var channels: JSONObject?,
        var captureEnabled: Boolean,
        val sessionMillis: Long,
    ) {
        val policyHash = sha256(policy.toString().toByteArray())
        val announcements = CopyOnWriteArrayList<Long>()
    }

    val tenantId = UUID.randomUUID().toString()
    val receivers = ConcurrentHashMap<String, Receiver>()
    val notices = CopyOnWriteArrayList<JSONObject>()
    private val teamTokens = ConcurrentHashMap.newKeySet<String>()
    var teamNotifications = true
    var teamVolume = 80
    /** How often the team feed was read, and how long each read waits before its answer. */
    @Volatile var feedReads = 0
    @Volatile var feedDelayMillis = 0L

    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()

    /** Trusts this server's certificate, for the client side. */
    val clientSocketFactory: SSLSocketFactory =
        HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()

    val origin: String get() = "https://localhost:${server.port}"

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@ReceiverServer) { answer(request) }
        }
        server.start()
    }

    fun register(receiverId: String, capability: String, policy: JSONObject, channels: JSONObject?, captureEnabled: Boolean = true, sessionMillis: Long = 600_000) =
        Receiver(capability, policy, channels, captureEnabled, sessionMillis).also { receivers[receiverId] = it }

    fun teamToken(): String = "team_${UUID.randomUUID()}".let { "$it.${sha256(it.toByteArray())}" }.also(teamTokens::add)

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty().split("/").drop(1)
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (path.size < 4 || path[0] != "v1" || path[1] != "businesses" || path[2] != tenantId) return status(404)
        if (path.size == 4 && path[3] == "collection-team-feed" && request.method == "GET") {
            feedReads++
            if (bearer !in teamTokens) return status(401)
            return json(JSONObject().put("items", JSONArray(notices.map { JSONObject().put("id", it.getString("id")).put("speech", speech(it)) }))
                .put("notifications", teamNotifications).put("volume", teamVolume)).setHeadersDelay(feedDelayMillis, TimeUnit.MILLISECONDS)
        }
        if (path.size != 6 || path[3] != "collection-receivers" || request.method != "POST") return status(404)
        val receiver = receivers[path[4]] ?: return status(404)
        if (bearer != receiver.capability) return status(401)
        val body = JSONObject(request.body.readUtf8().ifEmpty { "{}" })
        return when (path[5]) {
            "authorization" -> json(JSONObject().put("receiverId", path[4]).put("tenantId", tenantId)
                .put("sourcePolicyHash", receiver.policyHash).put("captureEnabled", receiver.captureEnabled)
                .put("sessionExpiresAt", time(System.currentTimeMillis() + receiver.sessionMillis)).put("channels", receiver.channels ?: JSONObject.NULL))
            "notices" -> json(JSONObject().put("notice", notice(body)))
            "announcements" -> announcement(receiver, body)
            else -> status(404)
        }
    }

    /** Reads the amount and the payer's name from the text; the same amount and name within two minutes may be a duplicate. */
    private fun notice(body: JSONObject): JSONObject {
        val text = body.optString("text")
        val amount = Regex("""S/\s*(\d+)(?:[.,](\d{2}))?""").find(text)?.let { it.groupValues[1].toLong() * 100 + (it.groupValues[2].toLongOrNull() ?: 0) }
        val name = Regex("""^(.+?) te (?:envió|yapeó)""").find(text)?.groupValues?.get(1)?.trim()
        val postedAt = body.getString("postedAt")
        val at = parse(postedAt)
        val duplicate = notices.any {
            it.opt("amountMinor") == (amount ?: JSONObject.NULL) && it.opt("name") == (name ?: JSONObject.NULL) &&
                Math.abs(parse(it.getString("postedAt")) - at) <= 120_000
        }
        return JSONObject().put("id", UUID.randomUUID().toString()).put("version", 1).put("amountMinor", amount ?: JSONObject.NULL)
            .put("name", name ?: JSONObject.NULL).put("postedAt", postedAt).put("possibleDuplicate", duplicate).also(notices::add)
    }

    /** At most five announcements a minute for one receiver; more are refused with 429. */
    private fun announcement(receiver: Receiver, body: JSONObject): MockResponse {
        if (notices.none { it.getString("id") == body.getString("noticeId") }) return status(404)
        val now = System.currentTimeMillis()
        receiver.announcements.removeIf { now - it > 60_000 }
        if (receiver.announcements.size >= 5) return status(429)
        receiver.announcements += now
        // A plain stand-in clip: one silent MPEG audio frame header and padding.
        val clip = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x64 }
        return json(JSONObject().put("contentType", "audio/mpeg").put("expiresAt", time(now + 20_000))
            .put("audio", java.util.Base64.getEncoder().encodeToString(clip)))
    }

    private fun speech(notice: JSONObject): String {
        val amount = if (notice.isNull("amountMinor")) "con importe no reconocible" else
            "de %d soles con %02d".format(Locale.ROOT, notice.getLong("amountMinor") / 100, notice.getLong("amountMinor") % 100)
        return "Aviso de Yape $amount" + if (notice.isNull("name")) "" else " de ${notice.getString("name")}"
    }

    private fun json(body: JSONObject) = MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun status(code: Int) = MockResponse().setResponseCode(code)
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    fun time(millis: Long): String = format().format(Date(millis))
    private fun parse(value: String) = format().parse(value)!!.time

    override fun close() = server.shutdown()

    companion object {
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
