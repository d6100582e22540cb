/*
 * Decides which outputs each incoming notice produces and carries them out. deliver checks that
 * the binding is still current and builds a bitmask of wanted outputs. It claims that mask through
 * DeliveryLedger, then writes visual presentations to the outbox, posts a system notification,
 * queues a tone, or fetches server speech on one background thread. authorized stores a fresh
 * channel document and prunes audio and presentations the new preferences no longer allow, retire
 * clears everything for a receiver, and takePresentations reauthorizes before returning pending
 * presentations as a JSON string.
 */
package com.pelsania.receiver

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

// Coordinates every notice-derived output (visual, system notification, sound, voice) using the preferences
// stored with the receiver's channel document.
object NativeDelivery {
  /**
   * One worker with three queue slots, so a fifth voice request (one running, three waiting) is
   * rejected by AbortPolicy and deliver reports it as "audio-queue-full".
   */
  private val voiceExecutor =
    ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, ArrayBlockingQueue(3), ThreadPoolExecutor.AbortPolicy())
  /**
   * Never assigned in this object; it gates takePresentations and, together with
   * CollectionAudioService.running, audible.
   */
  @Volatile var foreground = false
  /**
   * ReceiverChanges is signalled only on a real change, so repeated reports of the same state from
   * audio callbacks raise no extra signals.
   */
  @Volatile var soundState = "idle"
    set(value) { if (field != value) { field = value; ReceiverChanges.changed() } }
  @Volatile var voiceState = "idle"
    set(value) { if (field != value) { field = value; ReceiverChanges.changed() } }

  /**
   * Before Android 13 no runtime grant exists, so only the app-level enabled switch counts.
   */
  fun notificationPermission(context: Context): Boolean =
    NotificationManagerCompat.from(context).areNotificationsEnabled() &&
      (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

  /**
   * False when nothing is stored, the receiverId or accountEpoch differs, listener access is
   * missing, there is no installed source, the policy rejects it, or any JSON lookup throws.
   */
  private fun current(context: Context, binding: JSONObject) = runCatching {
    val stored = ReceiverStore.binding(context) ?: return@runCatching false
    stored.getString("receiverId") == binding.getString("receiverId") &&
      stored.getString("accountEpoch") == binding.getString("accountEpoch") &&
      CollectionNotificationListener.granted(context) &&
      SourcePolicy.parse(stored.getJSONObject("sourcePolicy")).admits(installedSource(context) ?: return@runCatching false)
  }.getOrDefault(false)

  /**
   * Does nothing unless the binding is current, so a stale response cannot overwrite a newer
   * binding.
   */
  fun authorized(context: Context, binding: JSONObject, response: JSONObject) {
    if (!current(context, binding)) return
    val channels = response.optJSONObject("channels")
    // Queued audio from a different stored channel version is dropped.
    val versionChanged = ReceiverStore.binding(context)?.optJSONObject("channels")?.optInt("version", -1)
      ?.let { it != channels?.optInt("version", -1) } == true
    if (versionChanged) NativeAudioQueue.cancel(binding.getString("receiverId"))
    val receiverId = binding.getString("receiverId")
    // This overwrites the stored channels, so the version comparison above must run first; when
    // nothing was stored, that comparison yields null and nothing is cancelled.
    ReceiverStore.channels(context, receiverId, channels, response.optBoolean("captureEnabled"), parseServerTime(response.getString("sessionExpiresAt")))
    // Channels and the capture flag are stored before retiring, so later checks read the disabled
    // state.
    if (channels == null || !response.optBoolean("captureEnabled")) {
      retire(context, receiverId)
      return
    }
    val preferences = channels.getJSONObject("preferences")
    // Queued audio is cancelled only when both sound and voice are off.
    if (!preferences.getBoolean("sound") && !preferences.getBoolean("voice")) NativeAudioQueue.cancel(receiverId)
    // With visual off only the voice presentations stay, as takePresentations keeps them.
    if (!preferences.getBoolean("visual")) ReceiverOutbox.keep(context, receiverId) { it.getString("channel") == "voice" }
    // Reached only when capture is enabled and channels exist.
    CollectionAudioService.synchronize(context, foreground)
  }

  private fun audible(context: Context, binding: JSONObject) = runCatching {
    // The audio path needs either the app in the foreground or the audio service running.
    if (!current(context, binding) || !CollectionNotificationListener.connected || !foreground && !CollectionAudioService.running) return@runCatching false
    val stored = ReceiverStore.binding(context) ?: return@runCatching false
    val now = System.currentTimeMillis()
    // Authorization must be at most 90 seconds old; for example 100000 ms ago falls outside
    // 0..90000, and a future authorizedAt gives a negative difference and also fails.
    if (now - stored.optLong("authorizedAt") !in 0..90_000 || now >= stored.optLong("sessionExpiresAt")) return@runCatching false
    val channels = stored.optJSONObject("channels") ?: return@runCatching false
    val audio = context.getSystemService(AudioManager::class.java)
    val notifications = context.getSystemService(NotificationManager::class.java)
    audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
      notifications.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL &&
      DeliveryPolicy.audible(channels.getJSONObject("preferences"), channels.getString("timeZone"))
  }.getOrDefault(false)

  /**
   * Passed as a lambda to NativeAudioTask so the check is repeated at playback time; a missing
   * binding makes !! throw, which runCatching turns into false.
   */
  private fun allowed(context: Context, binding: JSONObject, key: String) =
    audible(context, binding) && runCatching {
      ReceiverStore.binding(context)!!.getJSONObject("channels").getJSONObject("preferences").getBoolean(key)
    }.getOrDefault(false)

  /**
   * Runs inside the outbox update, so pruning and appending happen as one write.
   */
  private fun present(context: Context, binding: JSONObject, notice: JSONObject, channel: String) {
    ReceiverStore.outbox(context, binding.getString("receiverId")) { data ->
      val stored = ReceiverStore.binding(context) ?: return@outbox
      val preferences = stored.optJSONObject("channels")?.getJSONObject("preferences") ?: return@outbox
      // Only id, amount, name and postedAt are copied, and name is nulled unless showName is on.
      val safe = JSONObject()
        .put("id", notice.getString("id"))
        .put("amountMinor", notice.opt("amountMinor") ?: JSONObject.NULL)
        .put("name", if (preferences.getBoolean("showName")) notice.opt("name") ?: JSONObject.NULL else JSONObject.NULL)
        .put("postedAt", notice.getString("postedAt"))
      val active = data.optJSONArray("presentations") ?: JSONArray()
      val kept = JSONArray()
      repeat(active.length()) { index ->
        val item = active.getJSONObject(index)
        // Keep at most two current presentations besides the new one.
        if (ReceiverOutbox.presentationCurrent(item.getLong("expiresAt")) && kept.length() < 2) kept.put(item)
      }
      kept.put(
        JSONObject().put("notice", safe).put("channel", channel).put("expiresAt", System.currentTimeMillis() + 30_000)
      )
      // Example: three current items keep two, plus the new one, giving three.
      data.put("presentations", kept)
    }
    // Signalled after the outbox write, so listeners read the updated list.
    ReceiverChanges.changed()
  }

  fun deliver(context: Context, binding: JSONObject, notice: JSONObject) {
    if (!current(context, binding)) return
    val stored = ReceiverStore.binding(context) ?: return
    val preferences = stored.optJSONObject("channels")?.getJSONObject("preferences") ?: return
    // With deduplicate on, a notice flagged as a possible duplicate produces no output at all.
    if (preferences.getBoolean("deduplicate") && notice.getBoolean("possibleDuplicate")) return
    val audible = audible(context, binding)
    // Bits are 1 visual, 2 system, 4 sound and 8 voice; visual on and sound on while audible gives
    // 1 or 4 = 5.
    val wanted = (if (preferences.getBoolean("visual")) 1 else 0) or
      (if (preferences.getBoolean("systemNotifications") && notificationPermission(context)) 2 else 0) or
      (if (preferences.getBoolean("sound") && audible) 4 else 0) or
      (if (preferences.getBoolean("voice") && audible) 8 else 0)
    // Only bits in claim.first are acted on, and a null claim ends delivery; claim.second becomes
    // the announcement requestId.
    val claim = DeliveryLedger.claim(context, binding.getString("receiverId"), notice.getString("id"), wanted) ?: return
    if (claim.first and 1 != 0) present(context, binding, notice, "visual")
    if (claim.first and 2 != 0) postSystem(context, binding, notice, preferences)
    if (claim.first and 4 != 0) {
      soundState = "queued"
      // The tone expires 10 seconds after queueing and is rechecked through allowed before it
      // plays.
      NativeAudioQueue.enqueue(context, NativeAudioTask(
        binding.getString("receiverId"), false, CollectionTones.wave(preferences.getString("tone")),
        System.currentTimeMillis() + 10_000, preferences.getInt("volume"), { allowed(context, binding, "sound") },
        { state -> soundState = state }
      ))
    }
    if (claim.first and 8 != 0) {
      // Voice is the last branch, so returning here skips nothing else.
      if (!stored.getJSONObject("channels").getJSONObject("speech").getBoolean("configured")) { voiceState = "configuration-required"; return }
      voiceState = "pending"
      try {
        voiceExecutor.execute {
          try {
            if (!allowed(context, binding, "voice")) { voiceState = "silenced"; return@execute }
            val response = ReceiverHttp.request(binding, "announcements", JSONObject()
              .put("requestId", claim.second).put("noticeId", notice.getString("id")).put("noticeVersion", notice.getInt("version")))
            // The binding is checked again after the network call; status 429 maps to
            // "temporarily-limited", any other failure to "unavailable".
            if (response.status != 200 || !current(context, binding)) { voiceState = if (response.status == 429) "temporarily-limited" else "unavailable"; return@execute }
            val body = requireNotNull(response.body)
            require(body.getString("contentType") == "audio/mpeg")
            val expiry = parseServerTime(body.getString("expiresAt"))
            val now = System.currentTimeMillis()
            // Expiry must lie between now and now + 31000 ms, so audio already expired or valid
            // too far ahead is rejected.
            require(expiry <= now + 31_000 && now <= expiry)
            val audio = Base64.decode(body.getString("audio"), Base64.NO_WRAP)
            // Accepts 32 bytes up to 128 KiB.
            require(audio.size in 32..131_072)
            // Preferences or device mode may have changed during the request; the decoded buffer
            // is zero-filled before it is dropped.
            if (!allowed(context, binding, "voice")) { audio.fill(0); voiceState = "silenced"; return@execute }
            // The last callback marks voice as playing and adds a voice presentation, so the
            // visual entry appears only with the audio.
            NativeAudioQueue.enqueue(context, NativeAudioTask(binding.getString("receiverId"), false, audio, expiry,
              preferences.getInt("volume"), { allowed(context, binding, "voice") }, { state -> voiceState = state },
              { voiceState = "playing"; present(context, binding, notice, "voice") }))
          } catch (_: Exception) { voiceState = "unavailable" }
        }
      } catch (_: RejectedExecutionException) { voiceState = "audio-queue-full" }
    }
  }
  /**
   * Needs milliseconds and an ISO 8601 zone such as Z; a new formatter is made on each call
   * because SimpleDateFormat is not thread-safe, and a parse failure throws.
   */
  private fun parseServerTime(value: String) = requireNotNull(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.ROOT).parse(value)).time

  private fun postSystem(context: Context, binding: JSONObject, notice: JSONObject, preferences: JSONObject) {
    // Checked again because delivery may have taken time since deliver's own check.
    if (!current(context, binding)) return
    CollectionSystemNotifications.post(context, binding, notice, preferences)
  }
  fun takePresentations(context: Context, tenant: String): String {
    val stored = ReceiverStore.binding(context) ?: return "[]"
    if (!foreground || stored.getString("tenantId") != tenant || !current(context, stored)) return "[]"
    val receiver = stored.getString("receiverId")
    // Contact the server only when there is a pending presentation to render.
    val hasPending = ReceiverStore.outbox(context, receiver) {
      (it.optJSONArray("presentations")?.length() ?: 0) > 0
    } ?: return "[]"
    if (!hasPending) return "[]"
    val response = ReceiverHttp.request(stored, "authorization")
    // Any non-200 status retires the receiver.
    if (response.status != 200) { retire(context, stored.getString("receiverId")); return "[]" }
    val body = requireNotNull(response.body)
    // A mismatched receiver, tenant or policy hash throws to the caller before anything is stored.
    require(body.getString("receiverId") == stored.getString("receiverId") && body.getString("tenantId") == tenant &&
      body.getString("sourcePolicyHash") == stored.getString("sourcePolicyHash"))
    // This may retire the receiver or prune the outbox before the read below.
    authorized(context, stored, body)
    return ReceiverStore.outbox(context, receiver) { data ->
      val binding = ReceiverStore.binding(context) ?: return@outbox "[]"
      val preferences = binding.optJSONObject("channels")?.getJSONObject("preferences") ?: return@outbox "[]"
      val items = data.optJSONArray("presentations") ?: JSONArray()
      // Presentations are removed as they are read, so each one is returned at most once; expired
      // or filtered items are dropped.
      data.remove("presentations")
      val kept = JSONArray()
      repeat(items.length()) { index ->
        val item = items.getJSONObject(index)
        if (ReceiverOutbox.presentationCurrent(item.getLong("expiresAt")) &&
          (item.getString("channel") == "voice" || preferences.getBoolean("visual"))) {
          // The name is cleared again in case showName was turned off after present stored it.
          if (!preferences.getBoolean("showName")) item.getJSONObject("notice").put("name", JSONObject.NULL)
          kept.put(item)
        }
      }
      kept.toString()
    } ?: "[]"
  }

  fun retire(context: Context, receiver: String) {
    NativeAudioQueue.cancel(receiver)
    // The service is stopped only when the retired receiver is the stored one.
    if (ReceiverStore.binding(context)?.optString("receiverId") == receiver) CollectionAudioService.stop(context)
    ReceiverStore.outbox(context, receiver) { data -> data.remove("presentations") }
    val manager = context.getSystemService(NotificationManager::class.java)
    // System notifications for this receiver carry tags prefixed "collection:" plus the receiver
    // id and a colon.
    manager.activeNotifications.filter { it.tag?.startsWith("collection:$receiver:") == true }
      .forEach { manager.cancel(it.tag, it.id) }
  }
}
