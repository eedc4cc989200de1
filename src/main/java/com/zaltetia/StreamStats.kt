package com.zaltetia

import android.graphics.Bitmap
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Shared, in-process streaming state. */
object StreamStats {
    // Sender
    @Volatile var sent = 0L            // total packets generated
    @Volatile var dropped = 0L
    @Volatile var underruns = 0
    @Volatile var lost = 0L
    @Volatile var txBytes = 0L
    @Volatile var countAt = 0L
    @Volatile var packetsPerSec = 0
    @Volatile var kbps = 0
    @Volatile var latencyMs = 0
    @Volatile var frameMs = 5
    @Volatile var rxBufMs = 30
    @Volatile var lastAudioMs = 0L     // last time source audio was read
    @Volatile var hostStartMs = 0L
    @Volatile var recvStartMs = 0L
    @Volatile var myName = "Phone"
    @Volatile var myBadge = "f13"
    @Volatile var hostName = ""        // last host's display name
    @Volatile var hostBadge = ""
    @Volatile var vibrateOn = true     // phone buzzes on nudge / DM
    @Volatile var nudgeAt = 0L      // receiver: when the host last nudged me (ms)
    @Volatile var nudgeFrom = ""    // receiver: which host nudged me
    @Volatile var nudgeFlare = ""
    @Volatile var nudgeBackAt = 0L  // host: when a listener last nudged back (ms)
    @Volatile var nudgeBackFrom = ""
    @Volatile var nudgeBackFlare = ""
    @Volatile var dmText = ""       // receiver: new message from the host (transient banner)
    @Volatile var dmFrom = ""
    @Volatile var dmFlare = ""
    @Volatile var dmAt = 0L
    /** Host stack: chat bubbles (transient, fade). */
    class Bubble(val text: String, val fromListener: Boolean, val at: Long)
    /**
     * Holds one bubble per ip, and a newer bubble replaces the older one.
     */
    val hostBubbles = ConcurrentHashMap<String, Bubble>()  // ip -> active bubble
    val awaitingReply: MutableSet<String> = ConcurrentHashMap.newKeySet() // listener ips awaiting a DM reply
    @Volatile var songArt: Bitmap? = null // receiver: album art of the host's song
    @Volatile var songArtId = 0
    const val NUDGE_BACK_MS = 5000L
    @Volatile var songTitle = ""
    @Volatile var songArtist = ""
    @Volatile var songKnown = false
    @Volatile var quality = 1          // 0 low(64k) / 1 good(128k) / 2 high(96k)
    /**
     * Quality 2 maps to 96k, which is below quality 1's 128k. Any other value falls back to 64k.
     */
    fun bitrateFor(q: Int) = when (q) { 2 -> 96_000; 1 -> 128_000; else -> 64_000 }

    // Receiver
    @Volatile var rxPaused = false
    @Volatile var err = ""
    @Volatile var hostNote = ""       // host: status note about its listeners
    @Volatile var shareSong = false   // host toggle
    @Volatile var captureBlockedHint = ""        // set when the source app refuses playback-capture
    fun blockedHintFor(app: String): String =
        (if (app.isNotEmpty()) "$app doesn't" else "Your music app doesn't") +
        " allow other apps to share its sound, so your listeners hear silence. Try another app, or switch to Sync mode so friends play the song from their own app."
    // Sync (shared playback)
    @Volatile var syncHostApp = ""
    @Volatile var syncMediaId = ""
    @Volatile var syncFollow = true
    @Volatile var syncHostAd = false
    @Volatile var targets: List<String> = emptyList()   // host: target listener ips
    /** Host: listeners that may control playback even when [allowControl] is off. */
    val controlIps: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var visible = true      // see the room
    @Volatile var myId = ""
    @Volatile var allowControl = false // host: any listener may control playback
    val hostBands = FloatArray(16)    // host: level bands
    val recvBands = FloatArray(16)    // receiver: level bands for the player UI
    @Volatile var recvLevel = 0f
    @Volatile var recvErr = ""
    @Volatile var recvCodec = ""    // receiver: codec of the incoming stream (PCM, Opus or Sync)
    @Volatile var rxBytes = 0L
    @Volatile var rxRaw = 0L        // receiver: ALL incoming packets (incl. decode failures)
    @Volatile var rxLastLen = 0
    @Volatile var hostAllowsControl = false
    @Volatile var recvRunning = false
    @Volatile var recvWasConnected = false
    @Volatile var uiVisible = false   // a UI activity is in the foreground
    /** Rough peak level (0..1) of 16-bit little-endian PCM, checking one sample every 8 bytes. */
    fun peak(b: ByteArray, off: Int, len: Int): Float {
        var m = 0
        // i points at the high byte of each sample, so b[i - 1] is its low byte and i < e keeps
        // both bytes in range.
        var i = off + 1
        val e = off + len
        while (i < e) {
            // The low byte is masked to 0..255, while the high byte keeps its sign from toInt(),
            // which gives a signed 16-bit value.
            var s = (b[i - 1].toInt() and 0xff) or (b[i].toInt() shl 8)
            // -32768 becomes 32768 here, so the result can reach 1.0 before the clamp.
            if (s < 0) s = -s
            if (s > m) m = s
            // A step of 8 bytes reads every fourth 16-bit sample.
            i += 8
        }
        return (m / 32768f).coerceIn(0f, 1f)
    }
    @Volatile var hostRunning = false
    @Volatile var hostRetrying = false   // sender reopening its socket after a failed send
    @Volatile var hostPlaying = false
    @Volatile var hostSync = false        // true = host is sync-mode, friends play from their own apps
    @Volatile var hostLevel = 0f
    @Volatile var syncChosen = false      // sync mode was chosen
    @Volatile var rxSync = false
    @Volatile var syncHostPkg = ""
    @Volatile var syncPosMs = 0L          // host's position at the time it was sent…
    @Volatile var syncAtMs = 0L           // …and the elapsedRealtime it was taken at
    @Volatile var syncDurMs = 0L
    fun hostPosNow(): Long =
        if (hostPlaying) syncPosMs + (SystemClock.elapsedRealtime() - syncAtMs) else syncPosMs
    /**
     * Negative input shows as 0:00. Minutes never roll over into hours, so 3725000 gives "62:05".
     */
    fun fmtPos(ms: Long): String { val s = (ms.coerceAtLeast(0) / 1000); return String.format(Locale.US, "%d:%02d", s / 60, s % 60) }
    /**
     * A null ip passes only when allowControl is on.
     */
    fun canControl(ip: String?): Boolean = allowControl || (ip != null && controlIps.contains(ip))
    @Volatile var senderIp = ""
    @Volatile var recvConnected = false
    @Volatile var volume = 0.7f
    @Volatile var btOn = false

    fun fmtBytes(b: Long): String = when {
        b < 1024 -> "$b B"
        // For example, 1536 gives "1.5 KB".
        b < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", b / 1024.0)
        b < 1024 * 1024 * 1024 -> String.format(Locale.US, "%.2f MB", b / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.2f GB", b / (1024.0 * 1024 * 1024))
    }
    fun fmtDur(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600; val m = s % 3600 / 60; val sec = s % 60
        // For example, 3725000 ms gives "1:02:05", while 125000 ms gives "02:05".
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.US, "%02d:%02d", m, sec)
    }
}
