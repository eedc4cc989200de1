package com.zaltetia

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import androidx.core.app.NotificationManagerCompat
import java.io.ByteArrayOutputStream

/**
 * Follows the device's active media session of another app and exposes its title, artist,
 * play state and album art.
 *
 * Reading another app's MediaSession requires the notification-listener grant
 * (see [NowPlayingListener]).
 */
object NowPlaying {
    @Volatile var title: String = ""; private set
    @Volatile var artist: String = ""; private set
    @Volatile var playing: Boolean = false; private set
    /** True when the session is fully stopped. */
    @Volatile var stopped: Boolean = true; private set
    /** App label of the active session (e.g. "YouTube Music"), empty when none. */
    @Volatile var appLabel: String = ""; private set
    @Volatile var art: ByteArray? = null; private set
    /** Bumped whenever the art changes; 0 = no art. */
    @Volatile var artId: Int = 0; private set
    /** Detected via the ADVERTISEMENT metadata flag and title/media-id heuristics. */
    @Volatile var isAd: Boolean = false; private set
    /** True while the returned position is an estimate because the session reports a
     * zero position; metadata changes (track change) re-base the estimate. */
    @Volatile var positionEstimated: Boolean = false; private set

    /**
     * True exactly while a controller is followed.
     */
    @Volatile var active: Boolean = false; private set

    fun hasAccess(c: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(c).contains(c.packageName)

    /** Open the system page where this access toggle lives. */
    fun openAccessSettings(c: Context) {
        val component = ComponentName(c, NowPlayingListener::class.java).flattenToString()
        val attempts = mutableListOf<Intent>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            attempts += Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", component)
        }
        attempts += Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
        // The detail page is tried first on R and later, then the list page; the first that
        // launches wins and all failures are silent.
        for (i in attempts) try {
            // NEW_TASK lets a non-Activity context start the page.
            c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (_: Exception) {}
    }

    private var msm: MediaSessionManager? = null
    private var listener: MediaSessionManager.OnActiveSessionsChangedListener? = null
    @Volatile private var controller: MediaController? = null
    private var component: ComponentName? = null
    private var ownPackage = ""
    private val main = Handler(Looper.getMainLooper())

    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = read()
        // A state change can mean another session took over or this one ended, so the list is
        // re-picked as well.
        override fun onPlaybackStateChanged(state: PlaybackState?) { read(); refreshSessions() }
        override fun onSessionDestroyed() = refreshSessions()
    }

    /**
     * Begin following the best active session (does nothing if the grant is missing).
     * Returns whether the work was queued on the main thread.
     */
    fun start(c: Context): Boolean = main.post {
        // A second start while bound does nothing; running on the main looper orders it with stop
        // and the callbacks.
        if (msm != null || !hasAccess(c)) return@post
        val app = c.applicationContext
        ownPackage = app.packageName
        appCtx = app
        try {
            val mgr = app.getSystemService(MediaSessionManager::class.java)
            val cn = ComponentName(app, NowPlayingListener::class.java)
            val l = MediaSessionManager.OnActiveSessionsChangedListener { list -> pick(list) }
            mgr.addOnActiveSessionsChangedListener(l, cn, main)
            msm = mgr; listener = l; component = cn
            pick(mgr.getActiveSessions(cn))
        } catch (_: SecurityException) {
            // Grant revoked between check and bind.
        }
    }

    /** Stop following and detach listeners. */
    fun stop(): Boolean = main.post {
        val l = listener
        // Removal failures are ignored so follow(null) still runs and clears all exposed state.
        if (l != null) try { msm?.removeOnActiveSessionsChangedListener(l) } catch (_: Exception) {}
        listener = null; msm = null
        follow(null)
    }

    /** Re-read the active sessions so stopped-state and position stay fresh. */
    fun poll() = refreshSessions()

    private fun refreshSessions() {
        val mgr = msm ?: return
        // Any failure, such as a revoked grant, leaves the current binding unchanged.
        try { pick(mgr.getActiveSessions(component)) } catch (_: Exception) {}
    }

    private fun pick(list: List<MediaController>?) {
        // This app's own session is never followed; a playing session wins over the first listed
        // one.
        val usable = (list ?: emptyList()).filter { it.packageName != ownPackage }
        val best = usable.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: usable.firstOrNull()
        // Compares session tokens rather than controller instances, so a new controller for the
        // same session keeps the current binding and callback.
        if (best?.sessionToken != controller?.sessionToken) follow(best)
    }

    private fun follow(c: MediaController?) {
        // Detaches the old session first so it no longer triggers reads or refreshes; failures are
        // ignored.
        try { controller?.unregisterCallback(callback) } catch (_: Exception) {}
        controller = c
        c?.registerCallback(callback, main)
        active = c != null
        appLabel = c?.let { labelOf(it.packageName) } ?: ""
        // Resetting artKey makes the next session re-encode its art even if the bitmap key
        // matches.
        if (c == null) { title = ""; artist = ""; isAd = false; playing = false; stopped = true; art = null; artId = 0; artKey = 0L } else read()
    }

    private var artKey = 0L
    private var appCtx: Context? = null

    /** Resolve a package to a human app name (e.g. com.apple.android.music → Apple Music). */
    private fun labelOf(pkg: String): String {
        try {
            val pm = appCtx?.packageManager
            if (pm != null) {
                val name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString().trim()
                // A label equal to the package name counts as missing and falls through to the
                // table; unknown packages give "".
                if (name.isNotEmpty() && name != pkg) return name
            }
        } catch (_: Exception) {}
        return when (pkg) {
            "com.google.android.youtube" -> "YouTube"
            "com.google.android.apps.youtube.music" -> "YouTube Music"
            "com.spotify.music" -> "Spotify"
            "com.apple.android.music" -> "Apple Music"
            "com.amazon.mp3" -> "Amazon Music"
            "com.aspiro.tidal" -> "TIDAL"
            "deezer.android.app" -> "Deezer"
            "com.soundcloud.android" -> "SoundCloud"
            else -> ""
        }
    }

    private fun read() {
        val c = controller ?: return
        val md = c.metadata
        title = (md?.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE) ?: "").trim()
        // Keep only the part before " • " (e.g. "Artist • Album" → "Artist").
        artist = (md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE) ?: "")
            .substringBefore(" \u2022 ").trim()
        val st = c.playbackState?.state
        playing = st == PlaybackState.STATE_PLAYING
        // A missing playback state counts as stopped.
        stopped = st == PlaybackState.STATE_NONE || st == PlaybackState.STATE_STOPPED ||
            st == PlaybackState.STATE_ERROR ||
            st == null
        val adFlag = try { md?.getLong("android.media.metadata.ADVERTISEMENT") ?: 0L } catch (_: Exception) { 0L }
        // mediaId reads the controller's current metadata, not md.
        isAd = adFlag != 0L ||
            mediaId.startsWith("spotify:ad") || mediaId.contains(":ad:") ||
            title.equals("Advertisement", ignoreCase = true) ||
            (title.equals("Spotify", ignoreCase = true) && artist.isEmpty())
        // Ads leave the estimate key untouched; a run started before the ad keeps counting.
        if (!isAd) updateEstimate("$title|$artist|$mediaId", playing)

        val bmp: Bitmap? = md?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: md?.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: md?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
        val key = if (bmp == null) 0L
                  else (System.identityHashCode(bmp).toLong() shl 32) or bmp.generationId.toLong()
        if (key != artKey) {
            artKey = key
            art = bmp?.let { encode(it) }
            // Stays within 1..1000000 while art exists, e.g. 1000000 wraps to 1; a failed encode
            // leaves art null and artId 0.
            artId = if (art != null) (artId % 1000000) + 1 else 0
        }
    }

    /** Center-crop and downscale to a small square JPEG of at most ART_MAX_BYTES. */
    private fun encode(src: Bitmap): ByteArray? = try {
        val min = minOf(src.width, src.height)
        // Centers the square crop, e.g. 640x480 takes 480x480 starting at x=80.
        val sq = Bitmap.createBitmap(src, (src.width - min) / 2, (src.height - min) / 2, min, min)
        val small = Bitmap.createScaledBitmap(sq, ART_PX, ART_PX, true)
        var q = 75
        var out: ByteArray? = null
        // Tries quality 75, 60, 45, 30; if even 30 exceeds ART_MAX_BYTES the result is null and no
        // art is exposed.
        while (q >= 30) {
            val bos = ByteArrayOutputStream()
            small.compress(Bitmap.CompressFormat.JPEG, q, bos)
            if (bos.size() <= ART_MAX_BYTES) { out = bos.toByteArray(); break }
            q -= 15
        }
        out
    } catch (_: Exception) { null }

    /** Package of the followed session, e.g. "com.spotify.music". */
    val packageName: String get() = controller?.packageName ?: ""

    /** The followed session's media id. */
    val mediaId: String get() =
        controller?.metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)?.trim() ?: ""

    /** Navigate the followed app to a content URI (e.g. a spotify: track URI). */
    fun playFromUri(uri: Uri): Boolean {
        val tc = controller?.transportControls ?: return false
        tc.playFromUri(uri, null)
        return true
    }

    /** Duration of the current session item in ms (0 when unknown). */
    val durationMs: Long get() =
        controller?.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L

    // --- Clock-based position estimate for sessions that report a zero position ---
    private var estKey = ""
    private var estBase = 0L      // accumulated ms while playing
    private var estSince = 0L     // when the current run started (0 while paused)

    private fun updateEstimate(key: String, playing: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // A changed title|artist|media-id key restarts the estimate at zero, running from now only
        // if already playing; that call skips the play/pause transitions below.
        if (key != estKey) { estKey = key; estBase = 0L; estSince = if (playing) now else 0L; return }
        if (playing && estSince == 0L) estSince = now
        if (!playing && estSince != 0L) { estBase += now - estSince; estSince = 0L }
    }

    private fun estimatedMs(): Long =
        estBase + (if (estSince != 0L) SystemClock.elapsedRealtime() - estSince else 0L)

    /** Current position in ms, or -1 when unknown. If the session reports position 0 while
     * the clock-based estimate exceeds 4 s, the estimate is returned instead and
     * positionEstimated is set. */
    fun positionMs(): Long {
        val st = controller?.playbackState ?: return -1L
        if (st.position < 0) return -1L
        val real = if (st.state == PlaybackState.STATE_PLAYING) {
            // Extrapolates from the last update: position 10000, 2000 ms elapsed at speed 1.0
            // gives 12000; a negative product is clamped to 0 so the position never moves
            // backwards.
            val elapsed = SystemClock.elapsedRealtime() - st.lastPositionUpdateTime
            st.position + (elapsed * st.playbackSpeed).toLong().coerceAtLeast(0)
        } else st.position
        val est = estimatedMs()
        // Only an exact 0 from the session with more than 4 s counted switches to the estimate,
        // e.g. position 0 with est 7300 returns 7300.
        positionEstimated = st.position == 0L && est > 4000
        return if (positionEstimated) est else real
    }

    val canSeek: Boolean
        get() {
            val actions = controller?.playbackState?.actions ?: 0L
            // No playback state gives actions 0, so seeking reports unsupported.
            return actions and PlaybackState.ACTION_SEEK_TO != 0L
        }

    fun seekTo(ms: Long): Boolean {
        val tc = controller?.transportControls ?: return false
        // Negative targets are clamped to 0; the estimate restarts at the target.
        val to = ms.coerceAtLeast(0)
        tc.seekTo(to)
        estBase = to; if (estSince != 0L) estSince = SystemClock.elapsedRealtime()
        return true
    }

    fun play(): Boolean {
        controller?.transportControls?.play() ?: return false
        return true
    }

    fun pause(): Boolean {
        controller?.transportControls?.pause() ?: return false
        return true
    }

    /** Play "[title] [artist]" inside the followed app via a music-focused media search.
     * Returns true if a search was issued. */
    fun playFromSearch(title: String, artist: String): Boolean {
        val tc = controller?.transportControls ?: return false
        val extras = Bundle().apply {
            putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE)
            putString(MediaStore.EXTRA_MEDIA_TITLE, title)
            if (artist.isNotEmpty()) putString(MediaStore.EXTRA_MEDIA_ARTIST, artist)
        }
        // Blank parts are dropped, so an empty artist gives just the title with no trailing space.
        val broad = listOf(title, artist).filter { it.isNotBlank() }.joinToString(" ")
        tc.playFromSearch(broad, extras)
        return true
    }

    /** Dispatch a transport command on the followed session. */
    fun control(cmd: String): Boolean {
        val tc = controller?.transportControls ?: return false
        when (cmd) {
            "MLCTL|PLAY" -> tc.play()
            "MLCTL|PAUSE" -> tc.pause()
            "MLCTL|NEXT" -> tc.skipToNext()
            "MLCTL|PREV" -> tc.skipToPrevious()
            else -> return false
        }
        return true
    }

    private const val ART_PX = 120
    private const val ART_MAX_BYTES = 7000
}
