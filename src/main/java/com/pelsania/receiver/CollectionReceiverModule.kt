/*
 * Exposes an Expo native module that lets JavaScript drive the notification-collection receiver,
 * the assistant audio, the team feed and native delivery, all held in shared singletons such as
 * ReceiverStore, CollectionNotificationListener, NativeDelivery and AssistantAudio. Many functions
 * check their arguments (UUID parsing, length caps, regexes) before touching that shared state.
 * JavaScript subscriptions attach callbacks to ReceiverChanges and AssistantAudio, and stopping
 * observation or destroying the module detaches them. Calls that replace or wipe the stored
 * binding (configure, clear, setAccount, clearBinding) retire the affected receiver's delivery
 * through NativeDelivery.
 */
package com.pelsania.receiver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.net.URI
import java.util.UUID

class CollectionReceiverModule : Module() {
    /**
     * Kept as one stored lambda so that ReceiverChanges.remove gets the same object that observe
     * was given.
     */
    private val changed = { sendEvent("onReceiverChanged", emptyMap<String, Any>()) }
    /**
     * requireNotNull throws IllegalArgumentException when the React context is gone, so any
     * function that reads context fails instead of running on null.
     */
    private val context: Context get() = requireNotNull(appContext.reactContext)

    override fun definition() = ModuleDefinition {
        Name("PelsaniaCollectionReceiver")

        Events("onReceiverChanged", "onAssistantAudioChanged")

        OnStartObserving("onAssistantAudioChanged") {
            AssistantAudio.observe { sendEvent("onAssistantAudioChanged", emptyMap<String, Any>()) }
        }

        // observe(null) detaches the audio listener, and OnDestroy repeats this call.
        OnStopObserving("onAssistantAudioChanged") {
            AssistantAudio.observe(null)
        }

        OnStartObserving("onReceiverChanged") {
            ReceiverChanges.observe(changed)
        }

        OnStopObserving("onReceiverChanged") {
            ReceiverChanges.remove(changed)
        }

        // Teardown unregisters the change callback, calls cancel(null) as clear also does, and
        // detaches the audio listener.
        OnDestroy {
            ReceiverChanges.remove(changed)
            AssistantAudio.cancel(null)
            AssistantAudio.observe(null)
        }

        // Coming to the foreground marks delivery as foreground, synchronizes the audio service
        // with true and resumes the listener.
        OnActivityEntersForeground {
            NativeDelivery.foreground = true
            CollectionAudioService.synchronize(context, true)
            CollectionNotificationListener.resume()
        }

        OnActivityEntersBackground(ActivityEntersBackgroundAction())

        AsyncFunction("assistantStatus") {
            AssistantAudio.status()
        }

        AsyncFunction("assistantConversation") { conversationId: String, promise: Promise ->
            AssistantAudio.conversation(conversationId, IsActivityResumed(this@CollectionReceiverModule), promise)
        }

        AsyncFunction("assistantCancel") { conversationId: String ->
            AssistantAudio.cancel(conversationId)
        }

        AsyncFunction("assistantStopPlayback") { conversationId: String ->
            CancelNativeAudioSync()(arrayOf(conversationId))
        }

        AsyncFunction("assistantFinishCapture") { conversationId: String, promise: Promise ->
            AssistantAudio.finishCapture(conversationId, promise)
        }

        AsyncFunction("assistantCapture") { conversationId: String, utteranceId: String, promise: Promise ->
            AssistantAudio.capture(context, conversationId, utteranceId, promise)
        }

        AsyncFunction("assistantPlay") { conversationId: String, audioBase64: String, expiresAt: Double, volume: Int, promise: Promise ->
            AssistantAudio.play(context, conversationId, audioBase64, expiresAt, volume, promise)
        }

        AsyncFunction("requestMicrophone") { promise: Promise ->
            Permissions.askForPermissionsWithPermissionsManager(appContext.permissions, promise, Manifest.permission.RECORD_AUDIO)
        }

        // fromString serves only as validation: a malformed id throws before NativeDelivery is
        // called.
        AsyncFunction("takePresentations") { tenantId: String ->
            UUID.fromString(tenantId)
            NativeDelivery.takePresentations(context, tenantId)
        }

        // Below API 33 there is no runtime POST_NOTIFICATIONS permission to request, so the
        // current state is resolved directly in the same shape as a permission result.
        AsyncFunction("requestNotifications") { promise: Promise ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                promise.resolve(mapOf("granted" to NativeDelivery.notificationPermission(context)))
            } else {
                Permissions.askForPermissionsWithPermissionsManager(appContext.permissions, promise, Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        AsyncFunction("startTeamFeed") { origin: String, tenantId: String, token: String, expiresAtMs: Double ->
            // The feed may only be started while the activity is in the foreground
            check((appContext.currentActivity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
            // The Double from JavaScript is truncated by toLong, so 1700.9 ms becomes 1700.
            TeamCollectionService.start(context, origin, tenantId, token, expiresAtMs.toLong())
        }

        AsyncFunction("stopTeamFeed") { tenantId: String ->
            TeamCollectionService.stop(context, tenantId)
        }

        AsyncFunction("teamFeedActive") { tenantId: String ->
            TeamCollectionService.active(tenantId)
        }

        AsyncFunction("status") {
            // An unreadable binding is treated as no binding, so status still reports the rest.
            val binding = try {
                ReceiverStore.binding(context)
            } catch (e: Exception) {
                null
            }
            val identity = installedSource(context)
            // A status poll also expires outbox entries for the bound receiver.
            binding?.getString("receiverId")?.let { ReceiverOutbox.expire(context, it) }
            // The source counts as verified only when a binding and an installed source both exist
            // and the stored policy admits it; a malformed stored policy yields false instead of
            // throwing.
            val verified = if (binding != null && identity != null) {
                try {
                    SourcePolicy.parse(binding.getJSONObject("sourcePolicy")).admits(identity)
                } catch (e: Exception) {
                    false
                }
            } else {
                false
            }
            mapOf(
                "available" to true,
                "deviceId" to ReceiverStore.deviceId(context),
                "accountEpoch" to ReceiverStore.accountEpoch(context),
                "permissionGranted" to CollectionNotificationListener.granted(context),
                "connected" to CollectionNotificationListener.connected,
                "sourceInstalled" to (identity != null),
                "sourceVerified" to verified,
                "receiverId" to binding?.optString("receiverId"),
                "tenantId" to binding?.optString("tenantId"),
                "userId" to binding?.optString("userId"),
                "state" to CollectionNotificationListener.state,
                "authorizedCallbacks" to CollectionNotificationListener.authorizedCallbacks.toDouble(),
                "notificationsGranted" to NativeDelivery.notificationPermission(context),
                "backgroundAudioReady" to CollectionAudioService.running,
                "soundState" to NativeDelivery.soundState,
                "voiceState" to NativeDelivery.voiceState
            )
        }

        AsyncFunction("inspectSource") { rawPolicy: String ->
            require(rawPolicy.length <= 4096)
            val policy = SourcePolicy.parse(JSONObject(rawPolicy))
            // When no source is installed the answer is false.
            installedSource(context)?.let(policy::admits) ?: false
        }

        AsyncFunction("resume") {
            // Foreground is recomputed from the current activity; a missing activity or one that
            // is not a LifecycleOwner counts as background.
            NativeDelivery.foreground = (appContext.currentActivity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
            CollectionNotificationListener.resume()
        }

        AsyncFunction("openSettings") {
            context.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        AsyncFunction("configure") { rawEnvelope: String ->
            require(rawEnvelope.length <= 8192)
            // Every check below runs before any state changes, so a rejected envelope leaves the
            // stored binding untouched.
            val envelope = JSONObject(rawEnvelope)
            // All five id fields must be valid UUIDs; a missing key throws from getString.
            listOf("receiverId", "tenantId", "userId", "deviceId", "accountEpoch").forEach { UUID.fromString(envelope.getString(it)) }
            val origin = URI(envelope.getString("origin"))
            // Only an https origin with a host and an empty or single-slash path passes; any other
            // path, query, fragment or user info is rejected.
            require(origin.scheme == "https" && origin.host != null && origin.rawUserInfo == null && origin.rawQuery == null && origin.rawFragment == null && (origin.rawPath == "" || origin.rawPath == "/"))
            // The origin is stored in normalized form with no trailing slash.
            envelope.put("origin", origin.toString().removeSuffix("/"))
            // The capability must be exactly 43 characters from letters, digits, underscore and
            // hyphen; the policy hash must be 64 lowercase hex characters.
            val capability = envelope.getString("capability"); require(Regex("[A-Za-z0-9_-]{43}").matches(capability))
            val policyHash = envelope.getString("sourcePolicyHash"); require(Regex("[a-f0-9]{64}").matches(policyHash))
            val policy = SourcePolicy.parse(envelope.getJSONObject("sourcePolicy"))
            // The listener permission must already be granted and an installed source must be
            // admitted by the new policy, or configure throws.
            require(CollectionNotificationListener.granted(context))
            require(policy.admits(requireNotNull(installedSource(context))))
            // The previous receiver is retired only when its id differs from the new one;
            // reconfiguring the same receiverId keeps its delivery.
            ReceiverStore.binding(context)?.takeIf { it.getString("receiverId") != envelope.getString("receiverId") }?.let { NativeDelivery.retire(context, it.getString("receiverId")) }
            ReceiverStore.configure(context, envelope)
            // The state is set after the envelope is saved, and resume then acts on the new
            // binding.
            CollectionNotificationListener.state = "authorization-required"
            CollectionNotificationListener.resume()
        }

        AsyncFunction("clear") {
            TeamCollectionService.stop(context)
            AssistantAudio.cancel(null)
            // The receiverId is read and retired before ReceiverStore.clear, because it can no
            // longer be read once the store is cleared.
            ReceiverStore.binding(context)?.getString("receiverId")?.let { NativeDelivery.retire(context, it) }
            NativeAudioQueue.cancelAll()
            ReceiverStore.clear(context)
            CollectionNotificationListener.state = "not-bound"
            CollectionNotificationListener.authorizedCallbacks = 0L
        }

        AsyncFunction("setAccount") { userId: String ->
            UUID.fromString(userId)
            // Retiring the receiver and cancelling queued audio happen only when the user changes;
            // setting the same userId again keeps both.
            ReceiverStore.binding(context)?.takeIf { it.getString("userId") != userId }?.let {
                NativeDelivery.retire(context, it.getString("receiverId"))
                NativeAudioQueue.cancelAll()
            }
            ReceiverStore.setAccount(context, userId)
            // Notifies JavaScript subscribers of onReceiverChanged through the registered
            // callback.
            ReceiverChanges.changed()
        }

        AsyncFunction("clearBinding") { receiverId: String ->
            UUID.fromString(receiverId)
            // Retirement runs for the given id even if it is not the stored binding.
            NativeDelivery.retire(context, receiverId)
            // The state is reset only when the stored binding was this receiver's.
            if (ReceiverStore.clearIfCurrent(context, receiverId)) {
                CollectionNotificationListener.state = "not-bound"
                CollectionNotificationListener.authorizedCallbacks = 0L
            }
        }
    }
}
