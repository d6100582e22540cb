/*
 * Plays short in-memory audio clips one at a time. Every public call is posted to a main-looper
 * handler, so the queue and player fields are updated from the main thread. Waiting tasks sit in a
 * deque. Assistant clips jump to the front and cut off a non-assistant clip that is playing.
 * next() checks the head entry and then prepares a MediaPlayer over its bytes. finish() releases
 * the player, focus and timeout, zeroes the bytes, reports a state through complete, and calls
 * next() again.
 */
package com.pelsania.receiver

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlin.collections.ArrayDeque
import kotlin.math.min

object NativeAudioQueue {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each entry pairs the application context, which finish later uses for AudioManager, with its
     * task.
     */
    private val queue = ArrayDeque<Pair<Context, NativeAudioTask>>()
    /**
     * The entry that is preparing or playing; while it is set, next() starts nothing.
     */
    private var active: Pair<Context, NativeAudioTask>? = null
    private var player: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var deadline: Runnable? = null
    /**
     * When set, only assistant tasks with this owner are accepted.
     */
    private var conversationOwner: String? = null

    fun enqueue(context: Context, task: NativeAudioTask) {
        // Throws IllegalArgumentException on the caller's thread before anything is posted, e.g.
        // for a 200,000-byte clip or volume 101.
        require(task.bytes.size in 32..131_072 && task.volume in 0..100)
        handler.post {
            val owner = conversationOwner
            // While a conversation is open, only assistant audio of that conversation's owner may play.
            if (!task.assistant && owner != null || task.assistant && owner != null && owner != task.owner) {
                task.bytes.fill(0)
                task.complete("audio-busy")
                return@post
            }
            // Only waiting entries count here, so four queued clips plus the active one can be
            // held.
            if (queue.size >= 4) {
                task.bytes.fill(0)
                task.complete("audio-queue-full")
                return@post
            }
            if (task.assistant) {
                queue.addFirst(context.applicationContext to task)
                // finish reports audio-interrupted and then calls next, which takes this clip from
                // the front; if an assistant clip is already active, the new one waits at the
                // head.
                if (active?.second?.assistant == false) finish("audio-interrupted") else next()
            } else {
                queue.addLast(context.applicationContext to task)
                next()
            }
        }
    }

    fun conversation(owner: String?) {
        handler.post {
            conversationOwner = owner
            if (owner != null) {
                // Waiting assistant clips stay queued; passing null only lifts the restriction.
                val interrupted = queue.filterNot { it.second.assistant }
                queue.removeAll(interrupted.toSet())
                interrupted.forEach {
                    it.second.bytes.fill(0)
                    it.second.complete("audio-busy")
                }
                if (active?.second?.assistant == false) finish("audio-interrupted")
            }
        }
    }

    /**
     * Matches both the queued entries and the active entry by owner, reporting cancelled.
     */
    fun cancel(owner: String) {
        handler.post {
            val removed = queue.filter { it.second.owner == owner }
            queue.removeAll(removed.toSet())
            removed.forEach {
                it.second.bytes.fill(0)
                it.second.complete("cancelled")
            }
            if (active?.second?.owner == owner) finish("cancelled")
        }
    }

    fun cancelAll() {
        handler.post {
            val removed = queue.toList()
            queue.clear()
            removed.forEach {
                it.second.bytes.fill(0)
                it.second.complete("cancelled")
            }
            if (active != null) finish("cancelled")
        }
    }

    /**
     * Each early return goes through finish, which calls next again, so expired entries are
     * drained in turn until one starts or the queue empties.
     */
    private fun next() {
        if (active != null || queue.isEmpty()) return
        val entry = queue.removeFirst()
        active = entry
        val context = entry.first
        val task = entry.second
        // An allowed() that throws counts as not allowed.
        if (task.expiresAt <= System.currentTimeMillis() || task.volume == 0 || runCatching { task.allowed() }.getOrDefault(false).not())
            return finish("audio-expired-or-silenced")
        val audio = context.getSystemService(AudioManager::class.java)
        // Any mode other than normal, such as during a call, reports audio-busy rather than
        // waiting.
        if (audio.mode != AudioManager.MODE_NORMAL) return finish("audio-busy")
        val attributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(if (task.assistant) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .build()
        val changed = AudioManager.OnAudioFocusChangeListener { change ->
            if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS) {
                // The identity check stops a late focus loss from ending a later clip; loss with
                // ducking is ignored.
                handler.post { if (active === entry) finish("audio-interrupted") }
            }
        }
        focusListener = changed
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes).setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(changed, handler).build()
            focus = request
            audio.requestAudioFocus(request)
        } else @Suppress("DEPRECATION")
            audio.requestAudioFocus(changed, if (task.assistant) AudioManager.STREAM_MUSIC else AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        // focus and focusListener are already stored, so finish abandons them even when the
        // request fails.
        if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return finish("audio-busy")
        try {
            val source = object : MediaDataSource() {
                override fun getSize() = task.bytes.size.toLong()
                override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                    // Past the end returns -1; count is clamped, e.g. position 990 of 1,000 bytes
                    // with size 64 copies 10.
                    if (position !in 0..<task.bytes.size) return -1
                    val count = min(size, task.bytes.size - position.toInt())
                    System.arraycopy(task.bytes, position.toInt(), buffer, offset, count)
                    return count
                }
                // Wipes the audio once the player no longer needs it.
                override fun close() { task.bytes.fill(0) }
            }
            val media = MediaPlayer()
            player = media
            media.setAudioAttributes(attributes)
            media.setVolume(task.volume / 100f, task.volume / 100f)
            media.setDataSource(source)
            media.setOnPreparedListener {
                // Drops callbacks from a player that finish has already released or replaced.
                if (active !== entry || player !== media) return@setOnPreparedListener
                // Preparation takes time, so expiry and allowed() are checked again before
                // starting.
                if (active !== entry || task.expiresAt <= System.currentTimeMillis() || runCatching { task.allowed() }.getOrDefault(false).not())
                    return@setOnPreparedListener finish("audio-expired-or-silenced")
                val duration = media.duration
                // Zero, negative or over-15,000 ms durations end with audio-too-long.
                if (duration !in 1..15_000) return@setOnPreparedListener finish("audio-too-long")
                media.start()
                runCatching { task.started() }
            }
            media.setOnCompletionListener { if (active === entry && player === media) finish("played") }
            // Returning true marks the error handled, so the completion listener does not also
            // fire.
            media.setOnErrorListener { _, _, _ -> if (active === entry && player === media) finish("audio-failed"); true }
            val guard = Runnable { if (active === entry) finish("audio-timeout") }
            deadline = guard
            // The 16-second guard starts before preparation, so preparing and playing together
            // must fit inside it.
            handler.postDelayed(guard, 16_000L)
            media.prepareAsync()
        } catch (_: Exception) { finish("audio-failed") }
    }

    /**
     * Returns when nothing is active, so repeated calls from listeners, the guard and cancellation
     * do nothing.
     */
    private fun finish(state: String) {
        val entry = active ?: return
        // Cleared before releasing, so callbacks arriving later fail their identity checks.
        active = null
        deadline?.let(handler::removeCallbacks)
        deadline = null
        runCatching { player?.release() }
        player = null
        val audio = entry.first.getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focus?.let(audio::abandonAudioFocusRequest) else focusListener?.let(audio::abandonAudioFocus)
        focus = null
        focusListener = null
        entry.second.bytes.fill(0)
        // A throwing complete callback still lets next() run.
        runCatching { entry.second.complete(state) }
        next()
    }
}
