/*
 * Tests NowPlaying as it follows a stub music app's media session, with the main Looper's clock
 * moved on by hand, and also tests SyncFollower's title matching and track links. follow builds
 * the stub with its library, starts NowPlaying and runs the Looper once, so NowPlaying must be
 * active before any check. tearDown stops NowPlaying, releases the stub and clears the sync fields
 * that trackLink reads.
 */
package com.zaltetia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.session.PlaybackState
import android.os.Looper
import android.os.SystemClock
import com.zaltetia.stubs.MusicApp
import com.zaltetia.stubs.MusicApp.Song
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class NowPlayingRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * This stays null in tests that build no stub, so tearDown only releases one that was made.
     */
    private var app: MusicApp? = null

    private fun follow(lib: List<Song>, ad: Boolean = false): MusicApp {
        app = MusicApp(ctx, "com.spotify.music", lib, ad = ad)
        NowPlaying.start(ctx); idle(0)
        assertTrue(NowPlaying.active)
        return app!!
    }
    /**
     * idleFor moves the main Looper's clock and runs every task that falls due, so session
     * callbacks and timed work both happen.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @After fun tearDown() {
        NowPlaying.stop(); idle(0); app?.release()
        StreamStats.syncMediaId = ""; StreamStats.syncHostPkg = ""
    }

    /**
     * The session reports playing at position 0 with speed 0.
     */
    @Test fun zeroPositionWhilePlayingSwitchesToTheClockAfterFourSecondsAndASeekRestartsIt() {
        val a = follow(listOf(Song("Stuck Playhead", "Zero", 200_000, "sp:0")))
        // The session keeps saying 0 while playing.
        shadowOf(a.controller).executeOnPlaybackStateChanged(PlaybackState.Builder()
            .setState(PlaybackState.STATE_PLAYING, 0, 0f, SystemClock.elapsedRealtime()).build())
        idle(3000)
        // Three seconds in, NowPlaying still reports the session's 0, and not an estimate.
        assertEquals(0L, NowPlaying.positionMs()); assertFalse(NowPlaying.positionEstimated)
        idle(2000)
        // Five seconds in, it counts from when the state arrived, so it reads 5000 to 5100 and is
        // flagged as estimated.
        assertTrue(NowPlaying.positionMs() in 5000..5100); assertTrue(NowPlaying.positionEstimated)
        // A seek to the top (Start together) restarts the estimate there.
        NowPlaying.seekTo(0); idle(1000)
        // After seekTo(0), one second reads 1000 to 1100, and the estimated flag is clear again.
        assertTrue(NowPlaying.positionMs() in 1000..1100); assertFalse(NowPlaying.positionEstimated)
    }

    @Test fun adsAreFlaggedOrTitled() {
        follow(listOf(Song("Summer Sale", "", 30_000, "sp:ad1"), Song("Advertisement", "", 30_000, "sp:ad2"),
            Song("Real Song", "Band", 180_000, "sp:1")), ad = true)
        // The first track is taken as an ad only while the stub's ad flag is set; the second is
        // taken as one by its title alone.
        assertTrue(NowPlaying.isAd)
        app!!.ad = false; idle(0)
        assertFalse(NowPlaying.isAd)
        NowPlaying.control("MLCTL|NEXT"); idle(0)
        // The title is the failure message, so a wrong track shows which one played.
        assertTrue(NowPlaying.title, NowPlaying.isAd)
        NowPlaying.control("MLCTL|NEXT"); idle(0)
        assertFalse(NowPlaying.title, NowPlaying.isAd)
    }

    @Test fun largeNoisyArtIsCappedTo7000BytesAt120Px() {
        // Noise in 10 px blocks: at 120 px every pixel differs, too much for quality 75 to fit.
        val r = Random(7)
        // Noise drawn at 160x120 with seed 7, then scaled 10x without filtering, gives 10 px
        // blocks.
        val big = Bitmap.createScaledBitmap(Bitmap.createBitmap(IntArray(160 * 120) { r.nextInt() or (0xff shl 24) },
            160, 120, Bitmap.Config.ARGB_8888), 1600, 1200, false)
        // The reference is the centred 1200x1200 square ((1600-1200)/2 = 200), scaled to 120 px
        // and saved as JPEG at quality 75. It must exceed 7000 bytes, so the test proves
        // NowPlaying lowers the size to fit.
        val q75 = ByteArrayOutputStream().also { Bitmap.createScaledBitmap(Bitmap.createBitmap(big, 200, 0, 1200, 1200), 120, 120, true)
            .compress(Bitmap.CompressFormat.JPEG, 75, it) }.size()
        follow(listOf(Song("Loud Cover", "Noise", 180_000, "sp:2", big)))
        val jpeg = NowPlaying.art!!
        assertTrue("$q75 ${jpeg.size}", q75 > 7000 && jpeg.size <= 7000)
        val back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(120, back.width); assertEquals(120, back.height)
        assertTrue(NowPlaying.artId > 0)
    }

    @Test fun cleanTitleAndSameSong() {
        // The artist is removed as a suffix or a prefix, along with bracketed tags. The title is
        // kept as it stands when the dash part is another name, or when it contains the artist. A
        // title that is only a bracketed tag is just trimmed.
        assertEquals("Hello", SyncFollower.cleanTitle("Hello (Live) - Adele", "Adele"))
        assertEquals("Hello", SyncFollower.cleanTitle("Adele - Hello [Official Video]", "Adele"))
        assertEquals("Song - Other", SyncFollower.cleanTitle("Song - Other", "Adele"))
        assertEquals("Adele - Adele Live", SyncFollower.cleanTitle("Adele - Adele Live", "Adele"))
        assertEquals("(Intro)", SyncFollower.cleanTitle(" (Intro) ", "X"))

        // Matches ignore case, bracketed or dashed tags, a feat. part and a title that one
        // extends; a partial word, a different title or an empty title never match here.
        assertTrue(SyncFollower.sameSong("Hello (Live)", "hello"))
        assertTrue(SyncFollower.sameSong("Hello - 2011 Remaster", "Hello"))
        assertTrue(SyncFollower.sameSong("Hello feat. Someone", "Hello"))
        assertTrue(SyncFollower.sameSong("Midnight City", "Midnight City Extended"))
        assertFalse(SyncFollower.sameSong("Hel", "Hello"))
        assertFalse(SyncFollower.sameSong("Hello", "Goodbye"))
        assertFalse(SyncFollower.sameSong("", "Hello"))
    }

    @Test fun trackLinkByMediaIdAndHostApp() {
        // Sets the sync fields that trackLink reads, and turns its first value into a string for
        // comparing.
        fun link(id: String, pkg: String): Pair<String, String>? {
            StreamStats.syncMediaId = id; StreamStats.syncHostPkg = pkg
            return SyncFollower.trackLink()?.let { it.first.toString() to it.second }
        }
        // A scheme-style id picks its own app's package whatever the host package is. A bare id
        // becomes a web watch link only for the two video packages. A full web link keeps the
        // host's package. A bare id from any other package, or an empty id, gives null.
        assertEquals("spotify:track:4uLU6h" to "com.spotify.music", link("spotify:track:4uLU6h", "com.example"))
        assertEquals("https://music.youtube.com/watch?v=dQw4w9WgXcQ" to "com.google.android.apps.youtube.music",
            link("dQw4w9WgXcQ", "com.google.android.apps.youtube.music"))
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ" to "com.google.android.youtube",
            link("dQw4w9WgXcQ", "com.google.android.youtube"))
        assertEquals("https://deezer.com/track/3" to "deezer.android.app", link("https://deezer.com/track/3", "deezer.android.app"))
        assertNull(link("dQw4w9WgXcQ", "deezer.android.app"))
        assertNull(link("", "com.spotify.music"))
    }
}
