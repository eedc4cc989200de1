package com.zaltetia

import android.app.NotificationManager
import android.media.AudioManager
import com.zaltetia.stubs.Consent
import com.zaltetia.stubs.Phone
import com.zaltetia.stubs.PlayingSound
import com.zaltetia.stubs.Speaker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration

/** The host's rules, with nobody but the test at 127.0.0.1 listening. */
@RunWith(RobolectricTestRunner::class)
class HostRulesTest {
    @Before fun setUp() = Rig.setUp("host")
    @After fun tearDown() = Rig.tearDown()

    // The host checks its listeners once a second of captured sound; this moves the clock on and
    // lets at least one check run.
    private fun after(secs: Long) { ShadowSystemClock.advanceBy(Duration.ofSeconds(secs)); Phone.run(1300) }
    private fun dropped() = Phone.until(3000) { StreamStats.targets.isEmpty() }

    @Test fun listenersAreDroppedAfterJoinGraceOrQuietAndTheHostStopsWhenEmpty() {
        val host = Rig.host(0)
        val one = listOf("127.0.0.1")
        Rig.sending()   // the first check stamps the join
        // Never heard from: kept for the 30 s join grace, then dropped.
        after(26); assertEquals(one, StreamStats.targets)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4)); assertTrue(dropped())
        // Picked again, it answers once: kept for 15 s after that, then dropped.
        StreamStats.targets = one
        DatagramSocket().use { it.send(DatagramPacket("MLALIVE".toByteArray(), 7, InetAddress.getByName("127.0.0.1"), 5006)) }
        Phone.run(200)
        after(11); assertEquals(one, StreamStats.targets)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); assertTrue(dropped())
        // Nobody left: sharing goes on for 10 s, then stops with the host's note.
        after(6); assertFalse(shadowOf(host.get()).isStoppedBySelf); assertEquals("", StreamStats.hostNote)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        assertTrue(Rig.ended(host, 3000))
        assertEquals("Everyone stopped listening, so sharing has stopped.", StreamStats.hostNote)
    }

    @Test fun blockedHintAfterFourSilentSecondsWhileMusicPlays() {
        val host = Rig.host(0)
        shadowOf(host.get().getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        Rig.sending()
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // Music plays but the capture hears silence: the hint comes at the fourth silent second.
        Phone.run(2500)
        assertEquals("", StreamStats.captureBlockedHint)
        assertTrue(Phone.until(3000) { StreamStats.captureBlockedHint.isNotEmpty() })
        assertEquals(StreamStats.blockedHintFor(""), StreamStats.captureBlockedHint)
        assertTrue(Phone.until(1000) { nm.getNotification(1).extras.getString("android.title") == "Your listeners hear silence" })
        // Sound comes through: the hint goes.
        PlayingSound.play(Rig.tone(440.0, 2.0))
        assertTrue(Phone.until(3000) { StreamStats.captureBlockedHint.isEmpty() })
    }

    @Test fun sharingStopsWhenTheSystemRevokesTheCapture() {
        val host = Rig.host(0)
        Rig.sending()
        Consent.last!!.stop()
        assertTrue(Rig.ended(host))
    }
}
