package com.zaltetia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Follower side of Sync mode. This loop keeps the listener's own music player on
 * the host's song and playhead, using the song info and position the host sends.
 */
object SyncFollower {

    // How we're doing right now, shown to the user as plain-language status.
    enum class State {
        OFF, NEEDS_ACCESS, MANUAL, HOST_AD, MY_AD, DIFFERENT_VERSION, NO_APP,
        WAITING_HOST, FINDING, NOT_FOUND, COUNTING, LINING_UP,
        HOST_PAUSED, CANT_SEEK, IN_SYNC, PAUSED_HERE,
    }

    @Volatile var state: State = State.OFF
        private set(v) {
            if (v != field) Log.d("ZalteTiaSync",
                "$field -> $v (app ${NowPlaying.packageName}, canSeek ${NowPlaying.canSeek})")
            field = v
        }
    @Volatile var driftMs: Long = 0   // follower minus host, for the settings screen
        private set

    // How long to try starting the song before reporting it as not found.
    private const val FIND_TIMEOUT_MS = 12_000L
    private const val NOTICE_ID = 3
    // How long to let a started song show up before opening the app or notifying.
    private const val QUIET_FIND_MS = 3_000L
    // Minimum time between seeks, also the time a seek gets to take effect.
    private const val SEEK_GAP_MS = 5_000L
    // A seek that changed the drift by less than this did nothing.
    private const val SEEK_NO_EFFECT_MS = 400L
    private const val VERSION_DIFF_MS = 5_000L

    private val main = Handler(Looper.getMainLooper())
    private var appCtx: Context? = null
    private var wasPausedHere = false   // so we re-line-up the moment they're back
    private var countPrepared = false

    // Until this time, drift is shown but not acted on.
    private var settleUntil = 0L

    /**
     * Starts false, so the first tick with the host playing counts as a change and begins a settle
     * window.
     */
    private var lastHostPlaying = false
    // A seek +- this many ms isn't worth acting on (and keeps us from thrashing).
    private const val TOLERANCE_MS = 700L
    // How often the control loop runs.
    private const val TICK_MS = 250L
    // Song key we last asked the player to start.
    private var requestedKey = ""
    // When we kicked off the current find, for the timeout.
    private var requestedAt = 0L

    // First wait for us to start the host's song ourselves; then ask the user to.
    private var openedKey = ""
    // How long after a host play/pause change before drift is acted on.
    private const val SETTLE_MS = 1500L

    private var checkSeek = false
    private var lastSeekAt = 0L
    private var driftBeforeSeek = 0L
    private var lastDriftLog = 0L
    private var seeks = 0
    private var seekFails = 0
    // Set once seeks have repeatedly had no effect on this player.
    private var seekBlocked = false
    // How far ahead of the host's playhead we aim a seek, to cover the player's start-up lag.
    private var leadMs = 400L

    private val tick = object : Runnable {
        override fun run() {
            // Exceptions are swallowed so the loop always reschedules itself; one bad tick must
            // not stop following.
            try { step() } catch (_: Exception) {}
            main.postDelayed(this, TICK_MS)
        }
    }

    fun start(c: Context) {
        appCtx = c.applicationContext
        // Remove first so repeated start calls never run two loops at once.
        main.removeCallbacks(tick); main.post(tick)
    }

    fun stop() {
        main.removeCallbacks(tick)
        state = State.OFF
        requestedKey = ""
        // Keep watching the player if this phone is also hosting.
        if (!StreamStats.hostRunning) NowPlaying.stop()
    }

    fun resync() {                      // re-find & re-line-up in one tap
        requestedKey = ""; resetSeekState()
        // Clearing requestedKey makes the next tick request the host's song again, even if it is
        // already loaded.
        main.removeCallbacks(tick); main.post(tick)
    }

    private fun step() {
        val c = appCtx ?: return
        val recv = StreamStats.recvRunning && StreamStats.rxSync && StreamStats.recvConnected
        if (!recv) {
            state = State.OFF
            return
        }

        val hasAccess = NowPlaying.hasAccess(c)
        if (hasAccess) {
            NowPlaying.start(c)
            NowPlaying.poll()
        }
        if (StreamStats.rxPaused) {
            // Paused on this phone: pause our player once.
            if (!wasPausedHere && hasAccess && NowPlaying.playing) NowPlaying.pause()
            wasPausedHere = true
            state = State.PAUSED_HERE
            return
        }
        // Back from a local pause. resyncSoon allows an immediate seek but keeps seekBlocked and
        // the lead.
        if (wasPausedHere) {
            wasPausedHere = false
            resyncSoon()                  // resumed: pull in sync
        }

        if (!hasAccess) {
            state = State.NEEDS_ACCESS; return
        }

        if (!StreamStats.syncFollow) {          // listen-along mode: no auto driving
            state = State.MANUAL; return
        }

        val countAt0 = StreamStats.countAt
        if (countAt0 != 0L) {                  // rolling-start countdown
            if (countAt0 - SystemClock.elapsedRealtime() > 0) {
                // Settle at the top before the count begins.
                if (!countPrepared) {
                    countPrepared = true
                    // Seek to the start only when the player allows seeking; otherwise it just
                    // waits paused.
                    if (NowPlaying.active) { NowPlaying.pause(); if (NowPlaying.canSeek) NowPlaying.seekTo(0) }
                }
                state = State.COUNTING; return
            } else { StreamStats.countAt = 0; countPrepared = false; if (NowPlaying.active) NowPlaying.play(); resetSeekState(); return } // the song's begun: we're in from the top
        }

        val title = StreamStats.songTitle
        val artist = StreamStats.songArtist
        if (title.isBlank()) { state = State.WAITING_HOST; return }   // host hasn't signalled a song yet

        val nowMs = SystemClock.elapsedRealtime()
        val key = "$title|$artist"   // song identity

        if (StreamStats.syncHostAd) { state = State.HOST_AD; return }
        if (NowPlaying.active && NowPlaying.isAd) { state = State.MY_AD; return }
        if (NowPlaying.active) {
            val mine = NowPlaying.title
            // Only titles are compared; the artist is part of the key but not of this match.
            if (!sameSong(mine, title)) {
                if (!StreamStats.hostPlaying) { state = State.WAITING_HOST; return }
                // Start playback only once per song key. Later ticks wait, and then fall back once
                // to opening the app or notifying. A player that just appeared (NO_APP took the key) is asked too.
                if (key != requestedKey || state == State.NO_APP) {
                    requestedKey = key
                    requestedAt = nowMs
                    openedKey = ""
                    resetSeekState()
                    val link = trackLink()
                    Log.d("ZalteTiaSync", "new song: host app ${StreamStats.syncHostPkg}, mine ${NowPlaying.packageName}, link ${link?.first?.scheme ?: "none"}:${link?.first?.host ?: StreamStats.syncMediaId.substringBefore(':').take(12)}")
                    // Open the host's own track when we're in the host's app family; else search.
                    if (link != null && sameApp(NowPlaying.packageName, StreamStats.syncHostPkg))
                        NowPlaying.playFromUri(link.first)
                    else NowPlaying.playFromSearch(cleanTitle(title, artist), artist)
                } else if (openedKey != key && nowMs - requestedAt > quietWait()) {
                    // The song didn't show up: open it in the app, or ask the user to.
                    openedKey = key
                    if (canOpenNow(c)) openInApp(c)
                    else notifyPlayInApp(c)
                }
                // After the app has been opened or the user notified, allow 27 s before NOT_FOUND
                // instead of FIND_TIMEOUT_MS, because the user may be the one starting it.
                val allow = if (openedKey == key) 27_000L else FIND_TIMEOUT_MS
                state = if (nowMs - requestedAt > allow) State.NOT_FOUND else State.FINDING
                return
            }

            // Same song is loaded - clear any "play it yourself" prompt.
            clearPlayNotice(c)

            // Adopt the key when the song arrived by other means (e.g. the user picked it), so a
            // later host change is seen as new.
            if (key != requestedKey) requestedKey = key

            // Host play/pause → local. A change restarts the line-up after a short settle.
            if (StreamStats.hostPlaying != lastHostPlaying) {
                lastHostPlaying = StreamStats.hostPlaying
                leadMs = 400L
                seeks = 0; checkSeek = false
                settleUntil = nowMs + SETTLE_MS
            }
            if (StreamStats.hostPlaying && !NowPlaying.playing) NowPlaying.play()
            if (!StreamStats.hostPlaying && NowPlaying.playing) NowPlaying.pause()
            // Wrong version: don't lock the playhead to a different cut (intro/tempo) — hold and tell them.
            val myDur = NowPlaying.durationMs; val hostDur = StreamStats.syncDurMs
            // Drift is zeroed so the status shows no stale offset. Zero or negative durations
            // (unknown) skip this check.
            if (myDur > 0 && hostDur > 0 && abs(myDur - hostDur) > VERSION_DIFF_MS) { driftMs = 0; state = State.DIFFERENT_VERSION; return }

            // Line up the playhead — relative drift (mine - host).
            val myPos = NowPlaying.positionMs()
            val hostPos = StreamStats.hostPosNow()
            // A negative position means the player exposes no playhead.
            if (myPos < 0) {
                driftMs = 0; state = State.CANT_SEEK; return       // some apps don't expose a playhead
            }
            driftMs = myPos - hostPos
            // Drift is logged at most once a second.
            if (nowMs - lastDriftLog > 1000) { lastDriftLog = nowMs
                Log.d("ZalteTiaSync", "drift ${driftMs} ms, host playing ${StreamStats.hostPlaying}, mine ${NowPlaying.playing}") }
            // Right after a play/pause change the player may still report an old
            // position, so don't act on drift yet.
            if (nowMs < settleUntil) {
                state = if (abs(driftMs) <= TOLERANCE_MS) State.IN_SYNC else State.LINING_UP
                return
            }
            // Did the last nudge do anything? If the gap didn't move after time to
            // settle, that player is ignoring us; twice in a row and we stop seeking.
            if (checkSeek && nowMs - lastSeekAt > SEEK_GAP_MS) {
                checkSeek = false
                Log.d("ZalteTiaSync", "seek check: offset ${driftBeforeSeek} -> $driftMs ms")
                // The drift moved less than SEEK_NO_EFFECT_MS, so the seek did nothing. Two such
                // seeks in a row set seekBlocked, and it stays set until resetSeekState runs (new
                // song or resync). A seek that works resets the count.
                if (abs(driftMs - driftBeforeSeek) < SEEK_NO_EFFECT_MS) {
                    if (++seekFails >= 2) seekBlocked = true
                } else seekFails = 0
            }
            if (abs(driftMs) <= TOLERANCE_MS) { state = State.IN_SYNC; return }

            // A paused host with a player we can't move is nothing to act on.
            if (!StreamStats.hostPlaying && !NowPlaying.playing && !NowPlaying.canSeek) {
                state = State.HOST_PAUSED; return
            }
            // Seek only when enough time has passed since the last seek.
            if (!seekBlocked && NowPlaying.canSeek) {
                if (nowMs - lastSeekAt > SEEK_GAP_MS) {
                    driftBeforeSeek = driftMs
                    // While the host plays, aim ahead by the lead, adjusted by how far
                    // the last working seek landed off; when paused, sit exactly.
                    if (StreamStats.hostPlaying) {
                        // Adjust the lead only after an earlier seek that had an effect: the
                        // leftover drift is subtracted. Lead 400 with drift +300 becomes 100; with
                        // drift -200 it becomes 600. The result is clamped to 0..1200.
                        if (seeks > 0 && seekFails == 0) leadMs = (leadMs - driftMs).coerceIn(0L, 1200L)
                        NowPlaying.seekTo(hostPos + leadMs)
                    } else NowPlaying.seekTo(hostPos)
                    lastSeekAt = nowMs
                    checkSeek = true
                    seeks++
                }
                state = State.LINING_UP
                return
            }
            state = State.CANT_SEEK
            return
        }

        // No player active: after a quiet wait, open the host's app or ask the user to.
        state = State.NO_APP
        // On the first tick for a new song only the time is recorded; acting waits QUIET_FIND_MS
        // in case a player appears on its own.
        if (StreamStats.hostPlaying) {
            if (key != requestedKey) {
                requestedKey = key
                requestedAt = nowMs
                openedKey = ""
                resetSeekState()
                return
            }
            if (openedKey != key && nowMs - requestedAt > QUIET_FIND_MS) {
                openedKey = key
                if (canOpenNow(c)) {
                    openInHostApp(c)
                    return
                }
                notifyPlayInApp(c)
            }
        }
    }

    fun cantBeMoved(pkg: String): Boolean = pkg.contains("youtube")

    // A direct link in the host's own app family shows up fast; a search takes longer.
    private fun quietWait(): Long =
        if (trackLink() != null && sameApp(NowPlaying.packageName, StreamStats.syncHostPkg)) 600L else QUIET_FIND_MS

    /** True if we can launch into the host's music app right now without the user
     *  having to leave ZalteTia: while it's on screen, or with "display over other
     *  apps" granted. Below Android 10 there's no such restriction. */
    fun canOpenNow(c: Context): Boolean =
        StreamStats.uiVisible || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || canOpenInBackground(c)

    fun canOpenInBackground(c: Context): Boolean = Settings.canDrawOverlays(c)

    /** Open the system page where the background permission is granted. */
    fun openBackgroundSettings(c: Context) {
        try {
            c.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + c.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }

    /**
     * Unlike resyncSoon, this also clears seekBlocked and seekFails, so a new song retries seeking
     * on the same player.
     */
    private fun resetSeekState() {
        seeks = 0
        leadMs = 400L
        lastSeekAt = 0L
        checkSeek = false
        seekFails = 0
        seekBlocked = false
    }

    /** The title without bracketed tags, and without " - " parts that name the artist. */
    fun cleanTitle(title: String, artist: String): String {
        // Lazy matches remove each bracket group separately. Example: "Hello (Live) - Adele" with
        // artist "Adele" becomes "Hello - Adele", then "Hello".
        var t = title.replace(Regex("\\(.*?\\)|\\[.*?]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        val a = artist.trim()
        if (a.isNotEmpty()) {
            val al = a.lowercase(Locale.ROOT)
            val parts = Regex("\\s[-\u2013\u2014]\\s").split(t).map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.size > 1) {
                val kept = parts.filter {
                    val p = it.lowercase(Locale.ROOT)
                    // A part is dropped if it and the artist prefix each other either way, or if
                    // it contains the artist.
                    !p.startsWith(al) && !al.startsWith(p) && !p.contains(al)
                }
                // If every part names the artist, the title is kept as it is.
                if (kept.isNotEmpty()) t = kept.joinToString(" - ")
            }
        }
        // Cleaning can empty a title such as "(Intro)"; fall back to the raw title.
        return if (t.isBlank()) title.trim() else t
    }

    private fun searchText(title: String, artist: String): String =
        listOf(cleanTitle(title, artist), artist).filter { it.isNotBlank() }.joinToString(" ")

    private fun playIntent(pkg: String): Intent? {
        val title = StreamStats.songTitle
        if (title.isBlank()) return null
        val artist = StreamStats.songArtist
        val i = Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH")
            .putExtra("query", searchText(title, artist))
            .putExtra("android.intent.extra.focus", "vnd.android.cursor.item/audio")
            .putExtra("android.intent.extra.title", cleanTitle(title, artist))
            .putExtra("android.intent.extra.artist", artist)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (pkg.isNotEmpty()) return i.setPackage(pkg)
        // With no package, the user picks a player from a chooser.
        return Intent.createChooser(i, "Play it with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // Same package, or the same service (e.g. any Spotify build).
    private fun sameApp(a: String, b: String): Boolean {
        // An unknown package never matches, not even another unknown one.
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        // "youtube.music" must be tested before "youtube", or YouTube Music would fall into the
        // YouTube family.
        fun family(s: String): String = when {
            s.contains("spotify") -> "spotify"
            s.contains("youtube.music") -> "ytmusic"
            s.contains("youtube") -> "youtube"
            s.contains("soundcloud") -> "soundcloud"
            s.contains("deezer") -> "deezer"
            s.contains("tidal") -> "tidal"
            else -> s
        }
        return family(a) == family(b)
    }

    // ----- launching the host's own music app --------------------------------------
    private fun officialPackage(pkg: String): String? = when {
        pkg.contains("spotify") -> "com.spotify.music"
        pkg.contains("youtube.music") -> "com.google.android.apps.youtube.music"
        pkg.contains("youtube") -> "com.google.android.youtube"
        pkg.contains("soundcloud") -> "com.soundcloud.android"
        pkg.contains("deezer") -> "deezer.android.app"
        pkg.contains("tidal") -> "com.aspiro.tidal"
        else -> null
    }

    /** A direct link to the host's track and the package it belongs to, if the media id allows one. */
    fun trackLink(): Pair<Uri, String>? {
        val id = StreamStats.syncMediaId
        val hostPkg = StreamStats.syncHostPkg
        if (id.isEmpty()) return null
        // An 11-character id is only treated as a video id when the host package is a YouTube one.
        val videoId = Regex("^[A-Za-z0-9_-]{11}$")
        if (id.startsWith("spotify:track:") || id.startsWith("spotify:episode:"))
            return Uri.parse(id) to "com.spotify.music"
        if (hostPkg.contains("youtube.music") && videoId.matches(id))
            return Uri.parse("https://music.youtube.com/watch?v=$id") to "com.google.android.apps.youtube.music"
        if (hostPkg.contains("youtube") && videoId.matches(id))
            return Uri.parse("https://www.youtube.com/watch?v=$id") to "com.google.android.youtube"
        // An https id is assumed to open in the host's package.
        if (id.startsWith("https://")) return Uri.parse(id) to hostPkg
        return null
    }

    fun getHostApp(): String = StreamStats.syncHostApp

    private fun intentsFor(pkg: String): List<Intent> {
        val list = ArrayList<Intent>()
        val q = Uri.encode(searchText(StreamStats.songTitle, StreamStats.songArtist))
        if (StreamStats.songTitle.isNotBlank()) {
            val url = when {
                pkg.contains("youtube.music") -> "https://music.youtube.com/search?q=$q"
                pkg.contains("youtube") -> "https://www.youtube.com/results?search_query=$q"
                else -> null
            }
            // A web search URL bound to the package, so it opens in that app rather than a
            // browser.
            if (url != null) list.add(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        playIntent(pkg)?.let { list.add(it) }
        return list
    }

    // Installed players of the host's app family that accept a play-from-search.
    private fun installedFamily(c: Context): List<String> = try {
        val hostPkg = StreamStats.syncHostPkg
        // Returns nothing when the host package is unknown, so no unrelated players are added.
        c.packageManager.queryIntentActivities(Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH"), 0)
            .map { it.activityInfo.packageName }
            .filter { hostPkg.isNotEmpty() && sameApp(it, hostPkg) }
    } catch (_: Exception) { emptyList() }

    private fun tryStart(c: Context, intents: List<Intent>): Boolean {
        for (i in intents) {
            // The first intent that starts wins; a failure (e.g. no activity found) moves on to
            // the next.
            try { c.startActivity(i); return true } catch (_: Exception) {}
        }
        return false
    }

    fun openInHostApp(c: Context): Boolean {
        val link = trackLink()
        val intents = ArrayList<Intent>()
        if (link != null) intents.add(Intent(Intent.ACTION_VIEW, link.first).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Priority order: host package, link package, official package, then installed family.
        // distinct keeps the first copy of each.
        val pkgs = (listOfNotNull(
            StreamStats.syncHostPkg.ifEmpty { null },
            link?.second,
            officialPackage(StreamStats.syncHostPkg),
        ) + installedFamily(c)).distinct()
        for (p in pkgs) intents.addAll(intentsFor(p))
        if (NowPlaying.packageName.isNotEmpty()) intents.addAll(intentsFor(NowPlaying.packageName))
        // If nothing starts, fall back to the chooser.
        return tryStart(c, intents) || playInMyApp(c)
    }

    fun openInApp(c: Context): Boolean {
        // Our player is outside the host's family and there is no direct link, so try a search in
        // our own player first.
        if (!sameApp(NowPlaying.packageName, StreamStats.syncHostPkg) && trackLink() == null) {
            val pkg = NowPlaying.packageName
            if (pkg.isNotEmpty() && tryStart(c, intentsFor(pkg))) return true
            return openInHostApp(c)
        }
        return openInHostApp(c)
    }

    private fun notifyPlayInApp(c: Context) {
        val link = trackLink()
        val i = link?.let { Intent(Intent.ACTION_VIEW, it.first).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            ?: intentsFor(NowPlaying.packageName).firstOrNull()
            ?: playIntent(NowPlaying.packageName) ?: return
        val appName = NowPlaying.appLabel.ifEmpty { "your music app" }   // show ours, not the host's
        try {
            val nm = c.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel("ml_play", "Play the host's song", NotificationManager.IMPORTANCE_HIGH))
            // Updating the current pending intent replaces extras from an earlier song.
            // FLAG_IMMUTABLE is required for pending intents on Android 12 and up.
            val pi = PendingIntent.getActivity(c, NOTICE_ID, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = Notification.Builder(c, "ml_play")
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle("Play \"${StreamStats.songTitle}\" in $appName")
                .setContentText("Tap to join ${StreamStats.hostName.ifEmpty { "your friend" }} in Sync mode")
                .setContentIntent(pi).setAutoCancel(true).build()
            // The same id replaces any earlier notice instead of stacking.
            nm.notify(NOTICE_ID, n)
        } catch (_: Exception) {}
    }

    private fun clearPlayNotice(c: Context) {
        if (openedKey.isEmpty()) return   // only cancel the notice we actually showed
        try { c.getSystemService(NotificationManager::class.java).cancel(NOTICE_ID) } catch (_: Exception) {}
    }

    private fun resyncSoon() {
        lastSeekAt = 0L
        seeks = 0
        checkSeek = false
    }

    fun sameSong(a: String, b: String): Boolean {
        val x = norm(a); val y = norm(b)
        if (x.isEmpty() || y.isEmpty()) return false
        if (x == y) return true
        // One contains the other:
        return min(x.length, y.length) >= 4 && (x.contains(y) || y.contains(x))
    }

    /**
     * Example: "Song (Live) feat. X" becomes "song". Suffixes after " - " are dropped only when
     * they contain a remaster, version, edit, live or mix word.
     */
    private fun norm(s: String): String = s.lowercase()
        .replace(Regex("\\(.*?\\)|\\[.*?\\]"), " ")
        .replace(Regex("\\s[-–]\\s.*(remaster|version|edit|live|mix).*$"), " ")
        .replace(Regex("\\b(feat|ft)\\.?\\s.*$"), " ")
        .replace(Regex("[^\\p{L}\\p{N}]+"), "")

    /** Let the user pick any player for the host's song. */
    fun playInMyApp(c: Context): Boolean {
        val title = StreamStats.songTitle
        if (title.isBlank()) return false
        val artist = StreamStats.songArtist
        val i = Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH")
            .putExtra("query", listOf(title, artist).filter { it.isNotBlank() }.joinToString(" "))
            .putExtra("android.intent.extra.focus", "vnd.android.cursor.item/audio")
            .putExtra("android.intent.extra.title", title)
            .putExtra("android.intent.extra.artist", artist)
        return try {
            c.startActivity(Intent.createChooser(i, "Play it with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Exception) { false }
    }

    // ----- human-facing message -----------------------------------------------------
    fun statusLine(): String {
        val mine = NowPlaying.appLabel.ifEmpty { "your music app" }
        return when (state) {
            State.OFF -> ""
            State.NEEDS_ACCESS -> "Sync mode needs one permission: Notification access, so ZalteTia can start the song and keep it in time with ${StreamStats.hostName.ifEmpty { "the host" }}. Tap Allow access."
            State.MANUAL -> "Automatic follow is off. Play this song in your own app. ${StreamStats.hostName.ifEmpty { "the host" }} is at ${StreamStats.fmtPos(StreamStats.hostPosNow())}. Turn it on in Settings for hands-free sync."
            State.HOST_AD -> "${StreamStats.hostName.ifEmpty { "the host" }}'s app is playing an ad. Waiting for the song to come back."
            State.MY_AD -> "An ad is playing in $mine. ZalteTia will line up as soon as it ends."
            State.DIFFERENT_VERSION -> "This looks like a different version of the song (the length doesn't match). Pick the matching version in $mine, or it may sound off."
            State.NO_APP -> "Open your music app once (any app that can play this song), then come back."
            State.WAITING_HOST -> "Waiting for ${StreamStats.hostName.ifEmpty { "the host" }} to play something."
            State.FINDING -> "Starting it in $mine…"
            State.NOT_FOUND -> "Couldn't start it in $mine. Tap ${if (getHostApp().isNotEmpty()) "\"Open in ${getHostApp()}\"" else "\"Play in my app\""}, or pick the song yourself, and ZalteTia will line it up."
            // Rounds the remaining time up: 1200 ms left shows 2, and it never shows below 1.
            State.COUNTING -> "Starting together with ${StreamStats.hostName.ifEmpty { "the host" }} in ${(((StreamStats.countAt - SystemClock.elapsedRealtime()) + 999) / 1000).coerceAtLeast(1)}…"
            // Locale.US gives a decimal point; the sign is always shown, e.g. 1500 ms shows "+1.5
            // s".
            State.LINING_UP -> "Lining it up in $mine" + " · %+.1f s".format(Locale.US, driftMs / 1000.0)
            State.HOST_PAUSED -> "Paused, like ${StreamStats.hostName.ifEmpty { "the host" }}. It starts again when they press play."
            State.CANT_SEEK -> {
                val pkg = NowPlaying.packageName
                "${if (pkg.contains("spotify")) "Your Spotify plan doesn't let other apps jump within a song" else "Playing in $mine, which doesn't let other apps move the song"}. Move it to about ${StreamStats.fmtPos(StreamStats.hostPosNow())} there to match ${StreamStats.hostName.ifEmpty { "the host" }}, or join from the next song."
            }
            State.IN_SYNC -> "In sync in $mine" + " · %+.1f s".format(Locale.US, driftMs / 1000.0)
            State.PAUSED_HERE -> "Paused on this phone. Tap play to catch up with ${StreamStats.hostName.ifEmpty { "the host" }}."
        }
    }
}
