/*
 * Coordinates one conversation's voice session on the main thread, running either speech capture
 * through Android's SpeechRecognizer or playback of decoded audio through NativeAudioQueue. The
 * conversation calls, capture, play, cancel and finishCapture all post their work to a main-looper
 * handler, so the unmarked fields are only touched there. A conversation first claims ownership
 * through conversation(). After that, capture and play are rejected unless that id owns the
 * session, NativeDelivery.foreground is set, and neither a recognition nor a playback is in
 * flight. Every cancel increments serial, and callbacks compare the token they captured against it
 * so that stale work settles without touching the new session.
 */
package com.pelsania.receiver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import java.util.UUID

internal object AssistantAudio {
  /**
   * One recognizer choice. local selects the on-device recognizer and language goes into
   * EXTRA_LANGUAGE. Data-class equality is what distinct() and contains() rely on in capture.
   */
  private data class RecognitionRoute(val local: Boolean, val language: String)

  private val handler = Handler(Looper.getMainLooper())
  /**
   * Session generation. cancelNow increments it, and captured copies named token detect that the
   * session they started in is gone.
   */
  @Volatile private var serial = 0L

  @Volatile private var owner: String? = null
  @Volatile private var utterance: String? = null
  @Volatile private var state = "idle"
  /**
   * True from enqueue until the playback completion runs for the same token. It blocks both
   * capture and a second play.
   */
  private var playbackPending = false
  /**
   * Non-null only while a capture is active. It serves as the capture-in-progress flag checked by
   * play and capture.
   */
  private var recognitionCancel: (() -> Unit)? = null
  private var recognitionFinish: (() -> Boolean)? = null
  /**
   * Route that last produced results; the next capture tries it first if it is still a candidate.
   */
  private var lastRecognitionRoute: RecognitionRoute? = null
  private var observer: (() -> Unit)? = null

  fun observe(value: (() -> Unit)?) {
    observer = value
  }
  /**
   * state changes immediately, but the observer runs later via post, so it sees whatever state is
   * current by then.
   */
  private fun publish(value: String) {
    state = value
    handler.post { observer?.invoke() }
  }
  fun status() = mapOf(
    "state" to state,
    "owner" to owner,
    "utteranceId" to utterance
  )

  fun conversation(conversationId: String) {
    // An empty or over-long id, or one with other characters, throws here before anything is
    // posted.
    require(conversationId.length in 1..200 && Regex("[A-Za-z0-9:_-]+").matches(conversationId))
    handler.post {
      // Switching to a different conversation tears down the previous owner's capture and
      // playback. Re-claiming the same id keeps them.
      if (owner != conversationId) cancelNow(null)
      owner = conversationId
      NativeAudioQueue.conversation(conversationId)
    }
  }

  fun conversation(conversationId: String, ready: () -> Boolean, promise: Promise) {
    require(conversationId.length in 1..200 && Regex("[A-Za-z0-9:_-]+").matches(conversationId))
    handler.post {
      if (owner != conversationId) cancelNow(null)
      owner = conversationId
      NativeAudioQueue.conversation(conversationId)
      // serial is read inside the post, after any cancelNow above, so only a later cancel or
      // ownership change rejects this promise.
      attempt(serial, conversationId, promise, ready, SystemClock.elapsedRealtime() + 1_500)
    }
  }

  // Polls every 25 ms until the app reports ready or the deadline passes.
  private fun attempt(token: Long, conversationId: String, promise: Promise, ready: () -> Boolean, deadline: Long) {
    if (serial != token || owner != conversationId) return promise.reject("CAPTURE_CANCELLED", "Captura cancelada.", null)
    if (ready()) {
      // This success path is the only place in this object that sets the foreground flag.
      NativeDelivery.foreground = true
      return promise.resolve(null)
    }
    if (SystemClock.elapsedRealtime() >= deadline) {
      // On timeout the conversation releases only itself; if another id took over meanwhile,
      // cancelNow does nothing.
      cancelNow(conversationId)
      return promise.reject("CAPTURE_UNAVAILABLE", "La aplicación no está en primer plano.", null)
    }
    handler.postDelayed({ attempt(token, conversationId, promise, ready, deadline) }, 25)
  }

  fun cancel(conversationId: String?) {
    handler.post { cancelNow(conversationId) }
  }

  fun finishCapture(conversationId: String, promise: Promise) {
    handler.post {
      // A non-owner or background caller gets false rather than a rejection.
      if (owner != conversationId || !NativeDelivery.foreground) {
        return@post promise.resolve(false)
      }
      // Resolves false when no capture is active, when no recognizer exists between fallback
      // attempts, or when stopping throws.
      promise.resolve(runCatching { recognitionFinish?.invoke() ?: false }.getOrDefault(false))
    }
  }

  private fun cancelNow(conversationId: String?) {
    // A null id cancels whatever owner is current; a named id only cancels if it still owns
    // the session.
    if (conversationId != null && owner != conversationId) return
    // Incrementing first makes the playback completion callback below skip its own reset and
    // publish.
    serial++
    playbackPending = false
    // Runs the active capture's finish, which rejects its promise with CAPTURE_CANCELLED and
    // clears both recognition callbacks.
    recognitionCancel?.invoke()
    utterance = null
    val previous = owner
    owner = null
    previous?.let(NativeAudioQueue::cancel)
    NativeAudioQueue.conversation(null)
    publish("idle")
  }

  fun capture(context: Context, conversationId: String, id: String, promise: Promise) {
    // Throws IllegalArgumentException for a malformed id before anything is posted.
    UUID.fromString(id)
    handler.post {
      if (
        owner != conversationId ||
        !NativeDelivery.foreground ||
        recognitionCancel != null ||
        playbackPending ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
          PackageManager.PERMISSION_GRANTED
      ) {
        return@post promise.reject("CAPTURE_UNAVAILABLE", "Microphone unavailable", null)
      }

      val cloudAvailable = SpeechRecognizer.isRecognitionAvailable(context)
      val localAvailable =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
          SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
      // Route order with both services available: es-PE on-device, es-PE cloud, then es-US and
      // es-ES on-device, then es-ES cloud, five routes in all.
      val primaryRoutes = listOfNotNull(
        localAvailable.takeIf { it }?.let { RecognitionRoute(true, "es-PE") },
        cloudAvailable.takeIf { it }?.let { RecognitionRoute(false, "es-PE") }
      )
      val fallbackRoutes = listOfNotNull(
        localAvailable.takeIf { it }?.let { RecognitionRoute(true, "es-US") },
        localAvailable.takeIf { it }?.let { RecognitionRoute(true, "es-ES") },
        cloudAvailable.takeIf { it }?.let { RecognitionRoute(false, "es-ES") }
      )
      val candidates = primaryRoutes + fallbackRoutes
      if (candidates.isEmpty()) {
        return@post promise.reject("SPEECH_UNAVAILABLE", "Speech recognition unavailable", null)
      }

      // The preferred route is placed first, and distinct() drops its later duplicate so it is
      // tried only once.
      val preferred = lastRecognitionRoute?.takeIf(candidates::contains)
      val attempts = ((listOfNotNull(preferred) + candidates)
        .distinct()
        .iterator())
      val token = serial
      var recognizer: SpeechRecognizer? = null
      // finished ensures the promise settles once. stopping marks end of speech or a requested
      // stop, after which errors no longer fall back.
      var finished = false
      var stopping = false

      fun releaseRecognizer() {
        val current = recognizer
        // Clearing the field before destroy makes late callbacks from that recognizer fail the
        // identity checks in the listener.
        recognizer = null
        runCatching { current?.destroy() }
      }

      fun finish(text: String?, code: String?) {
        if (finished) return
        finished = true
        recognitionCancel = null
        recognitionFinish = null
        releaseRecognizer()
        publish("idle")
        // Even a successful result is rejected if the session was cancelled, changed owner or left
        // the foreground.
        if (code != null || serial != token || owner != conversationId || !NativeDelivery.foreground) {
          return promise.reject(code ?: "CAPTURE_CANCELLED", "Speech recognition ended", null)
        }
        promise.resolve(
          mapOf("text" to (text ?: ""), "final" to true, "utteranceId" to id)
        )
      }

      fun startNext(attempts: Iterator<RecognitionRoute>) {
        // Re-checked on each attempt because fallback attempts are re-posted and the session may
        // have changed in between.
        if (finished || serial != token || owner != conversationId || !NativeDelivery.foreground) {
          return finish(null, "CAPTURE_CANCELLED")
        }
        if (!attempts.hasNext()) return finish(null, "SPEECH_UNAVAILABLE")
        val route = attempts.next()
        try {
          val next =
            if (route.local && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } else {
              SpeechRecognizer.createSpeechRecognizer(context)
            }
          recognizer = next
          next.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
              if (!finished && recognizer === next) {
                publish("listening")
              }
            }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {
              if (!finished && recognizer === next) {
                stopping = true
                publish("preparing")
              }
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onResults(results: Bundle?) {
              if (finished || recognizer !== next) return
              lastRecognitionRoute = route
              val text =
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                  ?.firstOrNull()
                  ?.trim()
                  .orEmpty()
              // Blank results resolve as "". A transcript over 1,200 characters rejects with
              // SPEECH_ERROR instead of being truncated.
              val bounded = text.length <= 1_200
              finish(if (bounded) text else null, if (bounded) null else "SPEECH_ERROR")
            }
            override fun onError(error: Int) {
              if (finished || recognizer !== next) return
              Log.w(
                "AssistantVoice",
                "Recognition error=$error locale=${route.language} local=${route.local}"
              )
              // Only language-availability and server-disconnect errors move to the next route,
              // and only before speech has ended or a stop was requested.
              val fallback =
                !stopping &&
                  (
                    error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                      error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ||
                      error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                    )
              if (fallback) {
                // A remembered route that now fails is forgotten, so the next capture starts from
                // the normal order.
                if (lastRecognitionRoute == route) lastRecognitionRoute = null
                releaseRecognizer()
                publish("preparing")
                handler.post { startNext(attempts) }
                return
              }
              // Silence or no match resolves with empty text. Any other error rejects with
              // SPEECH_ERROR.
              val empty = error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                error == SpeechRecognizer.ERROR_NO_MATCH
              finish(if (empty) "" else null, if (empty) null else "SPEECH_ERROR")
            }
          })
          next.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
              putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
              )
              putExtra(RecognizerIntent.EXTRA_LANGUAGE, route.language)
              putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, route.local)
              putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
              putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            }
          )
        } catch (_: Exception) {
          // If creating or starting a recognizer throws, the next route is tried.
          releaseRecognizer()
          handler.post { startNext(attempts) }
        }
      }

      // Returns true while a recognizer exists, calling stopListening only the first time. Returns
      // false between attempts.
      recognitionFinish = {
        val current = recognizer
        when {
          current == null -> false
          !stopping -> {
            current.stopListening()
            stopping = true
            publish("preparing")
            true
          }
          else -> true
        }
      }
      recognitionCancel = { finish(null, "CAPTURE_CANCELLED") }
      utterance = id
      publish("preparing")
      // An overall 20 s limit. If the capture already finished, this call is a no-op.
      handler.postDelayed({ finish(null, "SPEECH_TIMEOUT") }, 20_000)
      startNext(attempts)
    }
  }

  fun play(context: Context, conversationId: String, audio: String, expiresAt: Double, volume: Int, promise: Promise) {
    // 174,764 Base64 characters is 4 × ceil(131,072 / 3), matching the 131,072-byte cap on decoded
    // audio. Malformed input throws from decode.
    require(audio.length <= 174_764 && expiresAt.isFinite() && volume in 0..100)
    val bytes = Base64.decode(audio, Base64.NO_WRAP)
    require(bytes.size in 32..131_072)
    handler.post {
      // expiresAt is compared with wall-clock milliseconds. For example, an expiry 45,000 ms ahead
      // gives a remaining value above 30,000, so the audio is rejected.
      val expiration = expiresAt.toLong()
      val remaining = expiration - System.currentTimeMillis()
      if (
        owner != conversationId ||
        !NativeDelivery.foreground ||
        recognitionCancel != null ||
        playbackPending ||
        remaining !in 1L..30_000L
      ) {
        // The decoded audio is zeroed before rejecting.
        bytes.fill(0)
        return@post promise.reject("AUDIO_UNAVAILABLE", "El audio ya no está disponible.", null)
      }
      val token = serial
      playbackPending = true
      publish("preparing")
      // The first lambda is true only while this session, owner, foreground state and idle
      // recognizer persist. The second receives the playback outcome and always resolves the
      // promise with it. The third publishes speaking.
      NativeAudioQueue.enqueue(
        context,
        NativeAudioTask(
          conversationId,
          true,
          bytes,
          expiration,
          volume,
          { owner == conversationId && serial == token && NativeDelivery.foreground && recognitionCancel == null },
          {
            Log.i("AssistantVoice", "Playback outcome=$it")
            // After a cancel, cancelNow has already reset the flag and published idle, so only the
            // promise is resolved.
            if (serial == token && owner == conversationId) {
              playbackPending = false
              publish("idle")
            }
            promise.resolve(mapOf("state" to it))
          },
          {
            if (serial == token && owner == conversationId) {
              publish("speaking")
            }
          }
        )
      )
    }
  }
}
