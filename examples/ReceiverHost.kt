/*
 * The example host: plays the part of the Expo app and of the phone around the module, under
 * Robolectric. It creates CollectionReceiverModule through the Expo stand-in, starts the server
 * stand-in, and runs session steps: calls of the module's functions, and device steps (listener
 * access, permission answers, the source app, its notifications, speech, the activity going to
 * the background and back, time passing). After each step it starts or stops the services the app
 * asked for, lets clips play to the end and reports what the step caused.
 */
package com.pelsania.receiver.example

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pelsania.receiver.CollectionNotificationListener
import com.pelsania.receiver.CollectionReceiverModule
import com.pelsania.receiver.NativeDelivery
import com.pelsania.receiver.ReceiverStore
import com.pelsania.receiver.YAPE_PACKAGE
import com.pelsania.stubs.ReceiverServer
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

class HostActivity : Activity(), LifecycleOwner {
    private var state = Lifecycle.State.CREATED
    override val lifecycle = object : Lifecycle() {
        override val currentState get() = state
        override fun addObserver(observer: LifecycleObserver) {}
        override fun removeObserver(observer: LifecycleObserver) {}
    }
    override fun onResume() { super.onResume(); state = Lifecycle.State.RESUMED }
    override fun onPause() { state = Lifecycle.State.STARTED; super.onPause() }
}

/** What a call gave: a value, or a rejection's code and message; null while not settled. */
class Answer : Promise {
    @Volatile var settled: String? = null
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    override fun resolve(value: Any?) { this.value = value; settled = "= ${show(value)}" }
    override fun reject(code: String, message: String?, cause: Throwable?) { this.code = code; settled = "! $code: $message" }
}

fun show(value: Any?): String = when (value) {
    is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }).toString()
    else -> value.toString()
}

class ReceiverHost : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = ReceiverServer()
    val receiverId: String = UUID.randomUUID().toString()
    val userId: String = UUID.randomUUID().toString()
    val capability = "cap_" + UUID.randomUUID().toString().replace("-", "") + "abcdefg"
    val certificate = "source-app-certificate"
    val policy: JSONObject = JSONObject().put("packageName", YAPE_PACKAGE)
        .put("certificates", JSONArray().put(ReceiverServer.sha256(certificate.toByteArray())))
        .put("installers", JSONArray().put("com.android.vending")).put("minVersionCode", 100)
    val receiver = server.register(receiverId, capability, policy, JSONObject().put("version", 1).put("timeZone", "America/Lima")
        .put("preferences", JSONObject().put("visual", true).put("systemNotifications", true).put("sound", true).put("voice", true)
            .put("volume", 80).put("tone", "soft").put("showName", true).put("deduplicate", true).put("quiet", false)
            .put("quietStart", "22:00").put("quietEnd", "07:00"))
        .put("speech", JSONObject().put("configured", true)))
    val teamToken = server.teamToken()
    val events = CopyOnWriteArrayList<String>()
    var permissionAnswer = false
    val activity = Robolectric.buildActivity(HostActivity::class.java).setup()
    val module = CollectionReceiverModule()
    val definition = module.definition()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var listener: ServiceController<CollectionNotificationListener>? = null
    private val players = CopyOnWriteArrayList<MediaPlayer>()
    private val voices = Collections.newSetFromMap(IdentityHashMap<TextToSpeech, Boolean>())
    private val shown = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())
    private val spoken = mutableMapOf<TextToSpeech, Int>()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private var startId = 0
    private val waiting = mutableMapOf<String, Answer>()
    private val outcomes = CopyOnWriteArrayList<String>()
    private var audio = "idle" to "idle"

    /** Notes each change of the notice audio's states: sound for the tone, voice for the announcement. */
    @Synchronized private fun track() {
        val now = NativeDelivery.soundState to NativeDelivery.voiceState
        if (now.first != audio.first) outcomes += "sound ${now.first}"
        if (now.second != audio.second) outcomes += "voice ${now.second}"
        audio = now
    }

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        ShadowTextToSpeech.addVoice(Voice("es-pe-x-local", Locale("es", "PE"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val permissions = object : Permissions {
            override fun askForPermissions(answer: (Map<String, Boolean>) -> Unit, vararg permissions: String) {
                if (permissionAnswer) shadowOf(app).grantPermissions(*permissions)
                answer(permissions.associateWith { permissionAnswer })
            }
        }
        module.appContext = AppContext(app, activity.get(), permissions) { name, _ -> events += name; track() }
        definition.events.forEach(definition::startObserving)
        definition.enterForeground()
    }

    /** The session's placeholders, {{name}} or {{now+N}} (a time N ms from now). */
    fun expand(line: String): String {
        val envelope = JSONObject().put("receiverId", receiverId).put("tenantId", server.tenantId).put("userId", userId)
            .put("deviceId", ReceiverStore.deviceId(app)).put("accountEpoch", ReceiverStore.accountEpoch(app)).put("origin", server.origin)
            .put("capability", capability).put("sourcePolicyHash", receiver.policyHash).put("sourcePolicy", policy)
        val values = mapOf("origin" to server.origin, "tenantId" to server.tenantId, "receiverId" to receiverId, "userId" to userId,
            "capability" to capability, "policyHash" to receiver.policyHash, "policy" to policy.toString(), "envelope" to envelope.toString(),
            "teamToken" to teamToken, "certificate" to certificate, "deviceId" to ReceiverStore.deviceId(app),
            "accountEpoch" to ReceiverStore.accountEpoch(app))
        return Regex("""\{\{(now\+)?([A-Za-z0-9]+)}}""").replace(line) {
            if (it.groupValues[1].isNotEmpty()) "${System.currentTimeMillis() + it.groupValues[2].toLong()}" else values.getValue(it.groupValues[2])
        }
    }

    /** Runs one session line and reports its answer, then what it caused. */
    fun step(line: String): String {
        val items = JSONArray(expand(line))
        val name = items.getString(0)
        val args = (1 until items.length()).map { items.get(it).let { value -> when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.toString()
            is Number -> value.toDouble()
            else -> value
        } } }
        val answer = if (name.startsWith("device.")) device(name.removePrefix("device."), args) else call(name, *args.toTypedArray())
        val lines = listOfNotNull("> $line", answer?.let { "  " + (it.settled ?: "pending") })
        if (answer?.settled == null) answer?.let { waiting[name] = it }
        return lines.plus(caused()).joinToString("\n")
    }

    /** Calls a module function by name and lets what it started settle. */
    fun call(name: String, vararg args: Any?): Answer {
        val answer = Answer()
        definition.call(name, args.toList(), answer)
        settle()
        return answer
    }

    private fun device(name: String, args: List<Any?>): Answer? {
        when (name) {
            "listenerAccess" -> listenerAccess(args[0] as Boolean)
            "permissions" -> permissionAnswer = args[0] as Boolean
            "install" -> install(JSONObject(args[0] as String))
            "notify" -> notifySource(args[0] as String, args[1] as String, args.getOrNull(2) as String? ?: YAPE_PACKAGE)
            "speak" -> speak(args[0] as String)
            "background" -> { activity.pause().stop(); definition.enterBackground() }
            "foreground" -> { activity.restart().resume(); definition.enterForeground() }
            "wait" -> pass((args[0] as Double).toLong())
            "destroy" -> definition.destroy()
            else -> throw IllegalArgumentException("Unknown device step $name")
        }
        settle()
        return null
    }

    fun listenerAccess(granted: Boolean) {
        val component = ComponentName(app, CollectionNotificationListener::class.java)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", if (granted) component.flattenToString() else "")
        if (granted && listener == null) listener = Robolectric.buildService(CollectionNotificationListener::class.java).create().also { it.get().onListenerConnected() }
        if (!granted) listener?.let { it.get().onListenerDisconnected(); it.destroy() }.also { listener = null }
    }

    /** Installs the source app with the certificate text, installer and version given. */
    fun install(source: JSONObject) {
        val signing = SigningInfo()
        shadowOf(signing).setSignatures(arrayOf(Signature(source.getString("certificate").toByteArray())))
        val info = PackageInfo().apply { packageName = YAPE_PACKAGE; signingInfo = signing; longVersionCode = source.getLong("version") }
        shadowOf(app.packageManager).installPackage(info)
        shadowOf(app.packageManager).setInstallSourceInfo(YAPE_PACKAGE, source.getString("installer"), source.getString("installer"))
    }

    fun notifySource(title: String, text: String, packageName: String = YAPE_PACKAGE) {
        val notification = Notification.Builder(app, "source").setContentTitle(title).setContentText(text).build()
        val posted = StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification, UserHandle.getUserHandleForUid(0), null, System.currentTimeMillis())
        listener?.get()?.onNotificationPosted(posted)
    }

    /** Hands spoken text to the speech recognizer that is listening. */
    fun speak(text: String) {
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return)
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
    }

    /** Lets the given milliseconds pass on the device's clock, a second at a time. */
    fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 1_000)))
            left -= 1_000
            settle()
        }
    }

    /**
     * Runs the main looper, the services asked for and clips to their end until the condition
     * holds and nothing has happened for a while, or ten seconds pass.
     */
    fun settle(condition: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 10_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            CollectionNotificationListener.worker.submit {}.get()
            val looper = shadowOf(Looper.getMainLooper())
            val busy = !looper.isIdle || runServices() || players.any { shadowOf(it).isReallyPlaying } || NativeDelivery.voiceState == "pending"
            looper.idle()
            if (players.any { shadowOf(it).isReallyPlaying }) looper.idleFor(Duration.ofMillis(100))
            if (busy || !condition()) quietSince = System.currentTimeMillis()
            else if (System.currentTimeMillis() - quietSince > 300) return
            Thread.sleep(10)
        }
    }

    /** Starts and stops the services the app asked for; true when any was. */
    private fun runServices(): Boolean {
        var changed = false
        val shadow = shadowOf(app)
        // Stops go first: a service stopped and started again is a new instance, as on a device.
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()?.also { changed = true }
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            changed = true
            val name = intent.component!!.className
            val running = services[name]
            if (running != null) running.get().onStartCommand(intent, 0, ++startId)
            else {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(name, true, javaClass.classLoader) as Class<Service>
                services[name] = Robolectric.buildService(type, intent).create().startCommand(0, ++startId)
            }
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf(voices::add)?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { services.remove(it.key)?.destroy(); changed = true }
        return changed
    }

    val running: Set<String> get() = services.keys.map { it.substringAfterLast('.') }.toSet()

    /** What happened since the last report: events, notifications, activities, speech, clips, services. */
    fun caused(): List<String> {
        val lines = mutableListOf<String>()
        if (events.isNotEmpty()) lines += "  events: " + events.groupingBy { it }.eachCount().entries.joinToString { "${it.key} x${it.value}" }
        events.clear()
        waiting.filterValues { it.settled != null }.forEach { (name, answer) -> lines += "  $name answered ${answer.settled}"; waiting.remove(name) }
        shadowOf(notifications).allNotifications.filter(shown::add).forEach {
            lines += "  notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        while (true) lines += "  activity started: " + (shadowOf(app).nextStartedActivity ?: break).action
        voices.forEach { tts ->
            val said = shadowOf(tts).spokenTextList
            said.drop(spoken[tts] ?: 0).forEach { lines += "  spoken: $it" }
            spoken[tts] = said.size
        }
        if (players.isNotEmpty()) lines += "  clips played: ${players.size}"
        players.clear()
        if (outcomes.isNotEmpty()) lines += "  audio: " + outcomes.joinToString(", ")
        outcomes.clear()
        lines += "  services: " + running.joinToString().ifEmpty { "none" }
        return lines
    }

    override fun close() {
        definition.call("clear", emptyList(), Answer())
        listenerAccess(false)
        definition.destroy()
        settle()
        services.values.forEach { it.destroy() }
        services.clear()
        server.close()
    }
}
