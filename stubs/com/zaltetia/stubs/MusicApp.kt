// Stand-in for another music app on the phone (a player such as Deezer or Spotify): a real
// MediaSession, shown to apps with notification access through the media session manager as the
// system does, with the caller's library. It answers transport controls as a player does (through
// ShadowTransportControls, on its own main-thread handler), its position runs with the clock while
// playing, and every change reaches the controller's callbacks.
package com.zaltetia.stubs

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import com.zaltetia.NowPlayingListener
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.util.ReflectionHelpers

class MusicApp(
    private val ctx: Context,
    val pkg: String,
    val library: List<Song>,
    start: Int = 0,
    playing: Boolean = true,
    startMs: Long = 0,
    /** Whether this app (ZalteTia) has notification access on this phone. */
    access: Boolean = true,
    /** false: no ACTION_SEEK_TO, seeks are refused. */
    val canSeek: Boolean = true,
    /** Advertises seeking but does nothing on a seek. */
    val ignoreSeeks: Boolean = false,
    ad: Boolean = false,
) {
    class Song(val title: String, val artist: String, val lengthMs: Long, val mediaId: String, val art: Bitmap? = null)

    val session = MediaSession(ctx, pkg)
    val controller = MediaController(ctx, session.sessionToken)
    private val main = Handler(Looper.getMainLooper())

    var index = start; private set
    var playing = playing; private set
    /** Plays an ad: the ad flag is in the metadata. */
    var ad = ad; set(v) { field = v; publish() }
    private var base = startMs          // position when last started, paused or moved
    private var since = SystemClock.elapsedRealtime()
    val song get() = library[index]
    /** Seek commands received (whether or not acted on). */
    var seeks = 0; private set

    val positionMs: Long get() =
        (base + if (playing) SystemClock.elapsedRealtime() - since else 0).coerceAtMost(song.lengthMs)

    init {
        setAccess(ctx, access)
        shadowOf(controller).setPackageName(pkg)
        session.isActive = true
        publish()
        apps[session.sessionToken] = this
        shadowOf(ctx.getSystemService(MediaSessionManager::class.java)).addController(controller)
    }

    // Commands from other apps arrive on the player's own thread, as through a real session.
    internal fun command(f: MusicApp.() -> Unit) { main.post { f(); publish() } }

    private fun moveTo(i: Int, ms: Long = 0, play: Boolean = playing) {
        index = i; base = ms; playing = play; since = SystemClock.elapsedRealtime()
    }

    internal fun play() = moveTo(index, positionMs, true)
    internal fun pause() = moveTo(index, positionMs, false)
    internal fun seekTo(ms: Long) {
        seeks++
        if (canSeek && !ignoreSeeks) moveTo(index, ms.coerceIn(0, song.lengthMs))
    }
    internal fun next() = moveTo((index + 1) % library.size)
    internal fun previous() = moveTo((index - 1 + library.size) % library.size)
    internal fun playFromUri(uri: String) {
        val i = library.indexOfFirst { it.mediaId == uri }
        if (i >= 0) moveTo(i, 0, true)
    }

    /** The best match by title (at least half its words) and then artist; nothing if none. */
    internal fun playFromSearch(query: String, extras: Bundle?) {
        fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()
        fun share(of: String, within: Set<String>) = words(of).let { w -> if (w.isEmpty()) 0.0 else w.count { it in within } / w.size.toDouble() }
        val q = words(query)
        val t = extras?.getString(MediaStore.EXTRA_MEDIA_TITLE)?.let(::words) ?: q
        val a = extras?.getString(MediaStore.EXTRA_MEDIA_ARTIST)?.let(::words) ?: q
        val best = library.indices.filter { share(library[it].title, t) >= 0.5 }
            .maxByOrNull { 2 * share(library[it].title, t) + share(library[it].artist, a) } ?: return
        moveTo(best, 0, true)
    }

    private fun publish() {
        val s = song
        val md = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, s.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, s.artist)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, s.lengthMs)
            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, s.mediaId)
        s.art?.let { md.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
        if (ad) md.putLong("android.media.metadata.ADVERTISEMENT", 1)
        val actions = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
            PlaybackState.ACTION_PLAY_FROM_SEARCH or PlaybackState.ACTION_PLAY_FROM_URI or
            (if (canSeek) PlaybackState.ACTION_SEEK_TO else 0L)
        val st = PlaybackState.Builder().setActions(actions)
            .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                positionMs, 1f, SystemClock.elapsedRealtime()).build()
        val meta = md.build()
        session.setMetadata(meta); session.setPlaybackState(st)
        val c = shadowOf(controller)
        c.setPlaybackState(st)
        c.executeOnMetadataChanged(meta)
        c.executeOnPlaybackStateChanged(st)
    }

    /** The app is closed: its session ends and leaves the active list. */
    fun release() {
        apps.remove(session.sessionToken)
        ReflectionHelpers.getStaticField<MutableList<MediaController>>(ShadowMediaSessionManager::class.java, "controllers").remove(controller)
        session.release()
        shadowOf(controller).executeOnSessionDestroyed()
    }

    companion object {
        private val apps = java.util.concurrent.ConcurrentHashMap<MediaSession.Token, MusicApp>()
        fun of(c: MediaController): MusicApp? = apps[c.sessionToken]

        /** Grants or withdraws notification access for ZalteTia's listener, as the settings page does. */
        fun setAccess(ctx: Context, on: Boolean) {
            Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
                if (on) ComponentName(ctx, NowPlayingListener::class.java).flattenToString() else "")
        }
    }
}
