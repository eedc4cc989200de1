package com.zaltetia

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import com.zaltetia.stubs.Phone
import com.zaltetia.stubs.Speaker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** The listener's rules, fed crafted packets in the hosts' wire format. */
@RunWith(RobolectricTestRunner::class)
class ReceiverRulesTest {
    @Before fun setUp() { Rig.setUp("rx"); Rig.listener() }
    @After fun tearDown() = Rig.tearDown()

    // Header: int seq, int time, short kind, short length, then the body.
    private fun send(seq: Int, kind: Int, body: ByteArray, from: String = "127.0.0.1") =
        DatagramSocket(InetSocketAddress(from, 0)).use {
            val b = ByteBuffer.allocate(12 + body.size).putInt(seq).putInt(0)
                .putShort(kind.toShort()).putShort(body.size.toShort()).put(body)
            it.send(DatagramPacket(b.array(), b.position(), InetAddress.getByName("127.0.0.1"), 5004))
        }
    private fun send(kind: Int, text: String, from: String = "127.0.0.1") = send(0, kind, text.toByteArray(), from)
    private fun pcm(v: Int, bytes: Int = 8) =
        ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN).apply { while (remaining() >= 2) putShort(v.toShort()) }.array()

    /** The sample values the speaker gave out, one per packet played. */
    private fun played() = Speaker.samples().fold(ArrayList<Int>()) { l, v -> if (l.lastOrNull() != v.toInt()) l += v.toInt(); l }

    /** Waits for the listener's socket, greeting it as host [name] from [from]. */
    private fun hello(name: String, from: String = "127.0.0.1") =
        Phone.until(2000) { send(2, "$name\nf1\n0", from); StreamStats.hostName == name }

    @Test fun aSecondHostIsIgnoredUntilTheFirstIsQuietThreeSeconds() {
        assertTrue(hello("A"))
        send(0, 0, pcm(1))
        assertTrue(Phone.until(1000) { StreamStats.senderIp == "127.0.0.1" })
        send(2, "B\nf2\n0", "127.0.0.2"); send(1, 0, pcm(2), "127.0.0.2")
        Phone.run(300)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        send(2, "B\nf2\n0", "127.0.0.2")
        Phone.run(300)
        assertEquals("A", StreamStats.hostName); assertEquals(listOf(1), played())
        // A has been quiet for over 3 s: B takes over, and now A is the one ignored.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        assertTrue(hello("B", "127.0.0.2"))
        send(2, "A\nf1\n0")
        Phone.run(300)
        assertEquals("B", StreamStats.hostName)
    }

    @Test fun lateDuplicateOddAndUnknownPacketsAreSkippedAndLossesCounted() {
        assertTrue(hello("A"))
        send(10, 0, pcm(10)); send(11, 0, pcm(11))
        send(12, 0, pcm(99, 6))      // odd length
        send(12, 9, pcm(98))         // unknown kind
        send(12, 0, pcm(12))
        send(11, 0, pcm(97))         // duplicate
        send(9, 0, pcm(96))          // late
        send(16, 0, pcm(16))         // 13, 14 and 15 lost
        assertTrue(Phone.until(1500) { played().lastOrNull() == 16 })
        assertEquals(listOf(10, 11, 12, 16), played())
        assertEquals(3L, StreamStats.lost)
        assertEquals("PCM", StreamStats.recvCodec)
    }

    @Test fun metaArtSyncNudgeMessageAndCountInPacketsFillStreamStats() {
        assertTrue(hello("A"))
        send(2, "Cy\nf4\n1\nSong\nSinger\n1\n42")
        assertTrue(Phone.until(1000) { StreamStats.songTitle == "Song" })
        assertEquals(listOf("Cy", "f4", "Singer"), listOf(StreamStats.hostName, StreamStats.hostBadge, StreamStats.songArtist))
        assertTrue(StreamStats.hostAllowsControl && StreamStats.songKnown && StreamStats.hostPlaying)
        // Art: a 4-byte id, then the image.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        send(0, 3, ByteBuffer.allocate(4 + png.size).putInt(42).put(png).array())
        assertTrue(Phone.until(1000) { StreamStats.songArtId == 42 })
        assertEquals(8, StreamStats.songArt!!.width)
        // Sync: name, flare, control, title, artist, playing, position, length, art id, package, app, media id, ad.
        send(6, "Cy\nf4\n0\nOther\nBand\n0\n61000\n200000\n42\ncom.music\nMusic\nid-7\n1")
        assertTrue(Phone.until(1000) { StreamStats.rxSync })
        assertEquals(listOf("Other", "Band", "com.music", "Music", "id-7", "Sync", "127.0.0.1"), listOf(StreamStats.songTitle,
            StreamStats.songArtist, StreamStats.syncHostPkg, StreamStats.syncHostApp, StreamStats.syncMediaId, StreamStats.recvCodec, StreamStats.senderIp))
        assertEquals(61000L to 200000L, StreamStats.syncPosMs to StreamStats.syncDurMs)
        assertTrue(StreamStats.syncHostAd && StreamStats.recvConnected && !StreamStats.hostPlaying && !StreamStats.hostAllowsControl)
        assertEquals(42, StreamStats.songArtId)
        // Nudges, at most one each 1.5 s; a blank name is "Your friend".
        send(4, "Dee\nf5")
        assertTrue(Phone.until(1000) { StreamStats.nudgeFrom == "Dee" })
        send(4, "\nf6"); Phone.run(200)
        assertEquals("Dee", StreamStats.nudgeFrom)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        send(4, "\nf6")
        assertTrue(Phone.until(1000) { StreamStats.nudgeFrom == "Your friend" })
        assertEquals("f6", StreamStats.nudgeFlare)
        // Messages: the text keeps its newlines as spaces; an empty one is dropped.
        send(5, "Dee\nf5\nsee\nyou")
        assertTrue(Phone.until(1000) { StreamStats.dmText == "see you" })
        assertEquals("Dee" to "f5", StreamStats.dmFrom to StreamStats.dmFlare)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        send(5, "Eve\nf6\n  "); Phone.run(200)
        assertEquals("Dee", StreamStats.dmFrom)
        // Count-in: whole seconds from 1 to 10.
        send(7, "11"); Phone.run(200)
        assertEquals(0L, StreamStats.countAt)
        send(7, "3")
        assertTrue(Phone.until(1000) { StreamStats.countAt > 0 })
        assertEquals(3000.0, (StreamStats.countAt - SystemClock.elapsedRealtime()).toDouble(), 300.0)
    }
}
