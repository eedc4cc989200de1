/*
 * Tests Sync mode on one phone over 127.0.0.1. record() runs the host with one MusicApp player and
 * catches its packets on port 5004, with times measured from the first packet. Then replay() sends
 * them to ReceiverService with the same spacing, while the listener's own player is a separate
 * MusicApp. Tests then check SyncFollower's state and what it did to that player: song choice,
 * seeks, position, count-in. Other tests run host and listener live, for control and cover art.
 * setUp and tearDown keep the clock rising across tests and reset the StreamStats fields that Sync
 * mode changes.
 */
package com.zaltetia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import com.zaltetia.SyncFollower.State
import com.zaltetia.stubs.MusicApp
import com.zaltetia.stubs.MusicApp.Song
import com.zaltetia.stubs.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.math.abs

/**
 * Sync mode on one phone over 127.0.0.1. One phone's NowPlaying follows one player, so where the
 * listener's own player must differ from the host's, the host (CaptureService in Sync mode, its
 * player, and the count-in it sends) runs first and its real packets are caught on the audio
 * port; they are then played to the listener (ReceiverService and SyncFollower) with their timing.
 */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val started = ArrayList<ServiceController<*>>()
    private val apps = ArrayList<MusicApp>()
    private val city = Song("Midnight City", "M83", 243_000, "dz:101")

    private class Pkt(val at: Long, val data: ByteArray)
    /**
     * Survives between tests: the first recording of the host playing, reused by later tests, and
     * the clock at the end of the last test.
     */
    companion object { private var playingPkts: List<Pkt>? = null; private var clock = 0L }

    // A phone's clock runs on from boot; Robolectric's restarts each test while the app's objects live on.
    @Before fun setUp() { ShadowSystemClock.advanceBy(Duration.ofMillis(clock + 60_000)); StreamStats.targets = listOf("127.0.0.1") }

    @After fun tearDown() {
        stopAll(); apps.forEach { it.release() }
        StreamStats.targets = emptyList(); StreamStats.allowControl = false; StreamStats.countAt = 0
        StreamStats.hostPlaying = false; StreamStats.senderIp = ""; StreamStats.syncHostPkg = ""; StreamStats.syncMediaId = ""
        // Read last, after stopAll has run the clock on by 1200 ms.
        clock = SystemClock.elapsedRealtime()
    }

    /**
     * Destroys every service, then runs 1.2 s so their loops wind down before the next step.
     */
    private fun stopAll() { started.forEach { it.destroy() }; started.clear(); Phone.run(1200) }
    private fun app(pkg: String, lib: List<Song>, playing: Boolean = true, startMs: Long = 0, access: Boolean = true, canSeek: Boolean = true) =
        MusicApp(ctx, pkg, lib, playing = playing, startMs = startMs, access = access, canSeek = canSeek).also { apps += it }

    // As MainActivity starts sharing in Sync mode, and listening.
    private fun host() = Robolectric.buildService(CaptureService::class.java,
        Intent(ctx, CaptureService::class.java).putExtra(CaptureService.EXTRA_SYNC, true)).create().startCommand(0, 1).also { started += it }
    /**
     * Runs 200 ms after starting so the listener has begun before packets arrive.
     */
    private fun listen() = Robolectric.buildService(ReceiverService::class.java, Intent()).create().startCommand(0, 1)
        .also { started += it; Phone.run(200) }

    /** Runs the host phone with [player], catching what reaches the audio port; [during] acts as the host. */
    private fun record(player: MusicApp, ms: Long, during: (Long) -> Unit = {}): List<Pkt> {
        val out = ArrayList<Pkt>()
        DatagramSocket(null).use { s ->
            s.reuseAddress = true; s.soTimeout = 1; s.bind(InetSocketAddress(5004))
            // The host starts only after the socket is bound, so its first packets are caught.
            host()
            val p = DatagramPacket(ByteArray(8192), 8192)
            var t0 = 0L
            Phone.until(ms + 3000) {
                while (true) {
                    p.length = 8192
                    try { s.receive(p) } catch (_: SocketTimeoutException) { break }
                    // Times count from the first packet, so the first is at 0 and the rest keep
                    // their spacing.
                    if (out.isEmpty()) t0 = SystemClock.elapsedRealtime()
                    out += Pkt(SystemClock.elapsedRealtime() - t0, p.data.copyOf(p.length))
                }
                // during runs only once packets flow, with the time since the first.
                if (out.isNotEmpty()) during(SystemClock.elapsedRealtime() - t0)
                // Stops ms after the first packet, or after ms + 3000 in all if that never
                // happens.
                out.isNotEmpty() && SystemClock.elapsedRealtime() - t0 > ms
            }
            // Inside use, so the host stops before the socket closes.
            stopAll()
        }
        // The host's player is released so only the listener's own player remains a session.
        player.release(); apps -= player
        return out
    }

    /** The host playing Midnight City from 30 s, as the listener receives it. */
    private fun hostPlaying() = playingPkts ?: record(app("deezer.android.app", listOf(city), startMs = 30_000), 5000).also { playingPkts = it }

    /** Plays [pkts] to the listener in their timing until [done]; whether it held. */
    private fun replay(pkts: List<Pkt>, done: () -> Boolean): Boolean = DatagramSocket().use { s ->
        val send = { p: Pkt -> s.send(DatagramPacket(p.data, p.data.size, InetAddress.getByName("127.0.0.1"), 5004)) }
        // Sends the first packet again until the listener counts one, which shows it is bound.
        Phone.until(3000) { send(pkts[0]); StreamStats.rxRaw > 0 }    // the listener is bound
        // Later packets are timed from here, after the wait for binding.
        val t0 = SystemClock.elapsedRealtime()
        var i = 1
        Phone.until(20_000) {
            val t = SystemClock.elapsedRealtime() - t0
            while (i < pkts.size && pkts[i].at <= t) send(pkts[i++])
            // && binds before ||: all sent and 300 ms past the last, or done already true.
            i == pkts.size && t > pkts.last().at + 300 || done()
        }
        // The result is done() at the end, not whether it was ever true.
        done()
    }

    @Test fun listenerStartsTheHostsSongAndLinesItUp() {
        val pkts = hostPlaying()
        // Two songs: a different title, and the host's title with an extra word and the same
        // artist and length; the second is expected.
        val mine = app("com.aspiro.tidal", listOf(Song("City Lights", "Nobody", 200_000, "td:1"),
            Song("Midnight City (Remastered)", "M83", 243_000, "td:2")), playing = false)
        listen()
        assertTrue(SyncFollower.state.toString(), replay(pkts) { SyncFollower.state == State.IN_SYNC })
        assertEquals("td:2", mine.song.mediaId)
        assertTrue(mine.playing && mine.seeks > 0)
        // The listener's player lines up within 700 ms of the host's position as now estimated.
        assertTrue(abs(mine.positionMs - StreamStats.hostPosNow()) <= 700)
        assertTrue(StreamStats.hostPosNow() > 30_000)
    }

    @Test fun otherCutPlayerThatCannotSeekAndNoAccess() {
        val pkts = hostPlaying()
        // Each case runs a fresh listener, waits for the state and checks no seek was sent, then
        // tears down before the next case.
        fun case(want: State, mine: MusicApp) {
            listen()
            assertTrue("$want: ${SyncFollower.state}", replay(pkts) { SyncFollower.state == want })
            assertEquals(0, mine.seeks)
            stopAll(); mine.release(); apps -= mine
        }
        // Same title and artist, but 251_000 ms long against the host's 243_000.
        case(State.DIFFERENT_VERSION, app("com.aspiro.tidal", listOf(Song("Midnight City", "M83", 251_000, "td:2")), playing = false))
        case(State.CANT_SEEK, app("com.aspiro.tidal", listOf(city), playing = false, canSeek = false))
        val noAccess = app("com.aspiro.tidal", listOf(city), playing = false, access = false)
        case(State.NEEDS_ACCESS, noAccess)
        // Without access, the listener never started its player.
        assertFalse(noAccess.playing)
    }

    @Test fun countInStartsBothTogether() {
        // The host is ready at the top, counts in a second later, and presses play as the count ends.
        val host = app("deezer.android.app", listOf(city), playing = false)
        // -1 means the count-in has not been sent yet.
        var countedAt = -1L
        // At 1000 ms the host sends one count-in; 3000 ms later it presses play, once.
        val pkts = record(host, 5500) { t ->
            if (countedAt < 0 && t >= 1000) { Control.countIn("127.0.0.1", 3); countedAt = t }
            else if (countedAt > 0 && !host.playing && t - countedAt >= 3000) host.controller.transportControls.play()
        }
        // The listener's player is already playing at 100 s, so waiting at the top shows the
        // follower moved and paused it.
        val mine = app("com.aspiro.tidal", listOf(city), startMs = 100_000)
        listen()
        var counted = false; var waitedAtTop = false
        assertTrue(SyncFollower.state.toString(), replay(pkts) {
            if (SyncFollower.state == State.COUNTING) { counted = true; waitedAtTop = waitedAtTop || !mine.playing && mine.positionMs == 0L }
            counted && StreamStats.hostPlaying && mine.playing
        })
        assertTrue(waitedAtTop)
        // Below 1000 ms, so both started from the top, and within 700 ms of the host.
        assertTrue(mine.positionMs < 1000 && abs(mine.positionMs - StreamStats.hostPosNow()) <= 700)
    }

    @Test fun listenerNextReachesTheHostsPlayerOnlyWithControl() {
        val player = app("deezer.android.app", listOf(city, Song("Outro", "M83", 248_000, "dz:102")), startMs = 10_000)
        host()
        val rx = listen()
        val next = { rx.withIntent(Intent().setAction(ReceiverService.ACTION_NEXT)).startCommand(0, 2) }
        assertTrue(Phone.until(3000) { StreamStats.rxSync && StreamStats.songTitle == "Midnight City" })
        // Without allowControl the host's player is still on the first song 1.5 s later.
        next(); Phone.run(1500)
        assertEquals(0, player.index)
        StreamStats.allowControl = true
        // Waits until the listener has learned that the host allows control.
        assertTrue(Phone.until(3000) { StreamStats.hostAllowsControl })
        next()
        assertTrue(Phone.until(3000) { player.index == 1 })
    }

    @Test fun everyListenerGetsTheCover() {
        val red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        app("deezer.android.app", listOf(Song("Midnight Rain", "Nova Lark", 200_000, "dz:7", red)))
        // Two loopback addresses, each with its own socket on port 5004.
        StreamStats.targets = listOf("127.0.0.1", "127.0.0.2")
        val socks = StreamStats.targets.map { ip ->
            DatagramSocket(null).apply { reuseAddress = true; soTimeout = 1; bind(InetSocketAddress(ip, 5004)) }
        }
        val gotArt = BooleanArray(socks.size)
        try {
            host()
            val p = DatagramPacket(ByteArray(8192), 8192)
            Phone.until(5000) {
                socks.forEachIndexed { i, s ->
                    try { while (true) { p.length = 8192; s.receive(p); if (ByteBuffer.wrap(p.data).getShort(8).toInt() == 3) gotArt[i] = true } }
                    catch (_: SocketTimeoutException) {}
                }
                gotArt.all { it }
            }
        } finally { socks.forEach { it.close() } }
        assertTrue(gotArt.contentToString(), gotArt.all { it })
    }
}
