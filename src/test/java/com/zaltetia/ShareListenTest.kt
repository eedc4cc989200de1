package com.zaltetia

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Parcelable
import android.os.VibratorManager
import com.zaltetia.stubs.Consent
import com.zaltetia.stubs.MusicApp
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** One phone that hosts and listens over 127.0.0.1, with the stand-ins as its missing parts. */
object Rig {
    /**
     * Every controller that start() launched and that is still alive, so tearDown can destroy it;
     * ended() removes the ones it has already destroyed.
     */
    private val started = ArrayList<ServiceController<out Service>>()
    /**
     * Snapshot of each static non-final StreamStats field, taken once on first use, so tearDown
     * can put the first test's starting values back after any test.
     */
    private val initial by lazy { fields().associateWith { it.get(null) } }
    /**
     * Static and non-final keeps the fields tearDown may write back; making them accessible lets
     * get and set reach private backing fields.
     */
    private fun fields() = StreamStats::class.java.declaredFields.filter {
        java.lang.reflect.Modifier.isStatic(it.modifiers) && !java.lang.reflect.Modifier.isFinal(it.modifiers)
    }.onEach { it.isAccessible = true }

    /** A phone that has been on a while (the app's rate limits count from boot), listening to itself. */
    fun setUp(name: String) {
        // Touching the lazy value takes the snapshot here, before the lines below change targets
        // and the names.
        initial
        // Moves the shadow clock a minute past its start, so time measured since boot begins well
        // above zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // The host sends only to this phone's loopback address, where its own listener receives.
        StreamStats.targets = listOf("127.0.0.1")
        StreamStats.myName = "Ana"; StreamStats.myBadge = "f7"; StreamStats.myId = "ana-1"
        PlayingSound.stop()
        Speaker.on(File("target/speaker-$name.wav"))
    }

    fun tearDown() {
        // Destroys in reverse start order, so a host started after its listener goes first; an
        // exception from one controller does not stop cleanup of the rest.
        started.reversed().forEach { try { it.destroy() } catch (_: Exception) {} }
        started.clear()
        Discovery.stop(); ShadowAudioRecord.clearSource(); Speaker.save(); Speaker.off()
        // Gives the receive and host loops up to 3 s to stop, so no thread writes StreamStats
        // after the restore below; the result is not checked.
        Phone.until(3000) { !StreamStats.recvRunning && !StreamStats.hostRunning }
        initial.forEach { (f, v) -> f.set(null, v) }
        // The restore above only puts field values back, so collections and arrays changed in
        // place are emptied here.
        StreamStats.hostBubbles.clear(); StreamStats.awaitingReply.clear(); StreamStats.controlIps.clear()
        StreamStats.hostBands.fill(0f); StreamStats.recvBands.fill(0f)
    }

    /**
     * Records the controller and returns it, so callers can chain on it and tearDown can find it.
     */
    private fun <T : Service> start(c: ServiceController<T>) = c.also { started += it }

    /** The host, started as MainActivity starts it after the consent dialog's [consent]. */
    fun host(quality: Int, consent: Pair<Int, Intent?> = Consent.answer(true)) = start(
        Robolectric.buildService(CaptureService::class.java, Intent(RuntimeEnvironment.getApplication(), CaptureService::class.java)
            .putExtra(CaptureService.EXTRA_CODE, consent.first)
            .putExtra(CaptureService.EXTRA_DATA, consent.second as Parcelable?)
            .putExtra(CaptureService.EXTRA_QUALITY, quality)
            .putExtra(CaptureService.EXTRA_FRAME_MS, StreamStats.frameMs)).create().startCommand(0, 1))

    /**
     * Starts the listener with a plain intent, with no extras.
     */
    fun listener() = start(Robolectric.buildService(ReceiverService::class.java,
        Intent(RuntimeEnvironment.getApplication(), ReceiverService::class.java)).create().startCommand(0, 1))

    /** Sends [action] to a running service, as its notification or stop button does. */
    fun <T : Service> act(c: ServiceController<T>, action: String) =
        c.withIntent(Intent(RuntimeEnvironment.getApplication(), c.get().javaClass).setAction(action)).startCommand(0, 2)

    /** Waits for the host's first frames to go out (a cold start takes a while). */
    fun sending() = assertTrue(Phone.until(8000) { StreamStats.sent > 1 })

    /** The system ends a service once it has stopped itself; false if it does not within [ms]. */
    fun <T : Service> ended(c: ServiceController<T>, ms: Long = 2000): Boolean {
        // Polls the shadow's flag, which is set only when the service stops itself.
        if (!Phone.until(ms) { shadowOf(c.get()).isStoppedBySelf }) return false
        // Destroys the service the way the system would and drops it from started, so tearDown
        // does not destroy it again.
        c.destroy(); started.remove(c); return true
    }

    /** A [hz] tone WAV of [secs] seconds, 48 kHz 16-bit stereo, at half scale. */
    fun tone(hz: Double, secs: Double): File {
        // Frames, not samples: 4.0 s gives 192000 frames and 384000 interleaved shorts.
        val n = (48000 * secs).toInt()
        // it runs over interleaved samples and it / 2 is the frame, so left and right get the same
        // value; 16000 of a 32767 maximum is about half scale.
        val s = ShortArray(n * 2) { (16000 * sin(2 * PI * hz * (it / 2) / 48000)).toInt().toShort() }
        return Speaker.writeWav(File("target/tone-$hz.wav"), s, 2)
    }

    /** The left channel's pitch over the middle of the loud part of [s] (stereo), by zero crossings. */
    fun pitch(s: ShortArray): Double {
        // Frame indices whose left sample is above 4000 in magnitude, a quarter of the tone's
        // amplitude. first() throws if nothing is loud.
        val loud = (0 until s.size / 2).filter { abs(s[it * 2].toInt()) > 4000 }
        // Keeps the middle half of the loud span, for example loud frames 0 to 48000 give a =
        // 12000 and b = 36000.
        val a = loud.first() + (loud.last() - loud.first()) / 4; val b = loud.last() - (loud.last() - loud.first()) / 4
        var z = 0
        // Counts sign changes between consecutive left samples. A cycle has two, so 440 Hz over
        // 24000 frames (0.5 s) gives about 440 crossings, and 440 / 2 / 0.5 = 440 Hz.
        for (i in a until b) if ((s[i * 2] >= 0) != (s[i * 2 + 2] >= 0)) z++
        return z / 2.0 / ((b - a) / 48000.0)
    }

}

@RunWith(RobolectricTestRunner::class)
class ShareListenTest {
    @Before fun setUp() = Rig.setUp("share")
    @After fun tearDown() = Rig.tearDown()

    @Test fun sharesPcmSoundToTheListenerWhoSeesTheHostAndHearsItStop() {
        Discovery.start()
        val tone = Rig.tone(440.0, 4.0)
        Rig.listener()
        val host = Rig.host(0)
        Rig.sending()
        // Clearing after play means the Speaker's count and samples start from the tone.
        PlayingSound.play(tone); Speaker.clear()
        var level = 0f; var bands = false
        assertTrue(Phone.until(4000) {
            // The peak level and any band movement are recorded while waiting, because the meters
            // are read again only here.
            level = maxOf(level, StreamStats.hostLevel); bands = bands || StreamStats.hostBands.any { it > 0.01f }
            Speaker.seconds > 1.2 && Discovery.room().isNotEmpty()
        })
        // The listener hears the same samples the host played, and sees who is playing them.
        val out = Speaker.samples(); val src = PlayingSound.read(tone).samples
        // The first loud sample is rounded down to an even index so it lands on a left sample,
        // then 24000 samples (250 ms) are added to skip the onset. For example, 4801 becomes 4800
        // + 24000 = 28800.
        val at = out.indices.first { abs(out[it].toInt()) > 4000 } / 2 * 2 + 24000
        // 1920 interleaved shorts are 960 stereo frames, 20 ms at 48 kHz; the window matches if it
        // equals the source bit for bit at any even offset.
        fun copied(w: Int) = (0..src.size - 1920 step 2).any { k -> (0 until 1920).all { src[k + it] == out[w + it] } }
        // Ten windows 4800 samples (50 ms) apart, of which one must match; an exact match only
        // fits the PCM path checked below.
        assertTrue("a 20 ms stretch of the tone", (0 until 10).any { copied(at + it * 4800) })
        assertEquals(440.0, Rig.pitch(out), 5.0)
        assertEquals("Ana", StreamStats.hostName); assertEquals("f7", StreamStats.hostBadge)
        assertEquals("PCM", StreamStats.recvCodec)
        // Raw 48 kHz 16-bit stereo is 48000 × 16 × 2 = 1536 kbps, so PCM must be above 1000.
        assertTrue("kbps ${StreamStats.kbps}", StreamStats.kbps > 1000)
        assertTrue("latency ${StreamStats.latencyMs}", StreamStats.latencyMs in 1..200)
        // The host sees its listener in the room, and its meters move.
        assertEquals(listOf("ana-1|Ana|f7|127.0.0.1"), Discovery.room().map { "${it.id}|${it.name}|${it.flare}|${it.ip}" })
        assertTrue("level $level", level > 0.3f); assertTrue(bands)
        // Stopping the host ends the listener's stream: "the host stopped".
        Rig.act(host, CaptureService.ACTION_STOP)
        assertTrue(Rig.ended(host))
        assertTrue(Phone.until(3000) { !StreamStats.recvConnected })
        // The listener must have been connected before, so the drop above ends a real session.
        assertTrue(StreamStats.recvWasConnected)
        // The projection that Consent.answer(true) handed out was stopped when the host ended.
        assertTrue(Consent.last!!.stopped)
    }

    @Test fun sharesOpusAndDropsAListenerThatSaysBye() {
        val tone = Rig.tone(440.0, 4.0)
        val rx = Rig.listener()
        Rig.host(1)
        Rig.sending()
        PlayingSound.play(tone); Speaker.clear()
        assertTrue(Phone.until(4000) { Speaker.seconds > 1.2 })
        assertEquals(440.0, Rig.pitch(Speaker.samples()), 5.0)
        assertEquals("Opus", StreamStats.recvCodec)
        // Quality 1 arrives as Opus, far below the PCM rate of the first test.
        assertTrue("kbps ${StreamStats.kbps}", StreamStats.kbps in 100..500)
        // The listener leaves: its bye drops it from the host's targets.
        rx.destroy()
        assertTrue(Phone.until(2000) { StreamStats.targets.isEmpty() })
    }

    @Test fun nudgesAndMessagesGoBothWaysAndBuzzOnlyWithVibrateOn() {
        val rx = Rig.listener()
        val host = Rig.host(0)
        Rig.sending()
        assertTrue(Phone.until(3000) { StreamStats.recvConnected })
        // Each service's own vibrator shadow; milliseconds is the length of its last vibration, 0
        // if none.
        fun vibrator(c: Service) = shadowOf(c.getSystemService(VibratorManager::class.java).defaultVibrator)
        val vib = vibrator(rx.get())
        // Host to listener: a nudge with vibrate off, then a message with it on.
        StreamStats.vibrateOn = false
        Control.nudge("127.0.0.1", "Ana", "f7")
        assertTrue(Phone.until(2000) { StreamStats.nudgeFrom == "Ana" })
        assertEquals("f7", StreamStats.nudgeFlare); assertTrue(StreamStats.nudgeAt > 0)
        // Waits 300 ms, so a buzz that came late would still show before checking that none came.
        Phone.run(300)
        assertEquals(0L, vib.milliseconds)
        StreamStats.vibrateOn = true
        // The newline in the text arrives as a space, as checked below.
        Control.message("127.0.0.1", "Ana", "f7", "coffee\nafter?")
        // Marks the host as waiting for this listener's answer; the reply below must clear it.
        StreamStats.awaitingReply += "127.0.0.1"
        assertTrue(Phone.until(2000) { StreamStats.dmText.isNotEmpty() })
        assertEquals("coffee after?", StreamStats.dmText); assertEquals("Ana", StreamStats.dmFrom)
        assertTrue(Phone.until(500) { vib.milliseconds == 520L })
        // Listener to host: a nudge back and a reply to the message.
        Phone.run(1000)
        Control.nudgeBack("127.0.0.1", "Bo", "f2")
        assertTrue(Phone.until(2000) { StreamStats.nudgeBackFrom == "Bo" })
        assertEquals("f2", StreamStats.nudgeBackFlare)
        Control.reply("127.0.0.1", "Bo", "f2", "yes!")
        assertTrue(Phone.until(2000) { StreamStats.hostBubbles["127.0.0.1"] != null })
        assertEquals("yes!", StreamStats.hostBubbles["127.0.0.1"]!!.text)
        assertTrue(StreamStats.hostBubbles["127.0.0.1"]!!.fromListener)
        assertFalse("127.0.0.1" in StreamStats.awaitingReply)
        // vibrateOn is still true, so the host buzzes on the reply as the listener did on the
        // message.
        assertTrue(Phone.until(500) { vibrator(host.get()).milliseconds == 520L })
    }

    @Test fun listenerPausesAndPlaysFromItsNotificationAndSetsTheVolume() {
        val rx = Rig.listener()
        Rig.host(0)
        Rig.sending()
        assertTrue(Phone.until(3000) { Speaker.seconds > 0.3 })
        StreamStats.volume = 0.3f
        assertTrue(Phone.until(1000) { Speaker.volume == 0.3f })
        val app = RuntimeEnvironment.getApplication()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun tap(title: String) {
            // Finds the action by title and sends its PendingIntent.
            nm.getNotification(2).actions.first { it.title == title }.actionIntent.send()
            // Robolectric only records the started service, so the recorded intent is delivered to
            // the running listener by hand.
            rx.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        }
        tap("Pause")
        assertTrue(StreamStats.rxPaused)
        // Lets playback settle after the pause, then requires the heard seconds not to move at all
        // over 700 ms.
        Phone.run(300)
        val heard = Speaker.seconds
        Phone.run(700)
        assertEquals(heard, Speaker.seconds, 0.0)
        tap("Play")
        assertFalse(StreamStats.rxPaused)
        assertTrue(Phone.until(1500) { Speaker.seconds > heard + 0.3 })
        // After Play, the notification's first action is Pause again.
        assertEquals("Pause", nm.getNotification(2).actions[0].title)
    }

    @Test fun sharesTheSongTitleArtistAndArtToTheListenersScreenAndNotification() {
        val app = RuntimeEnvironment.getApplication()
        val art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // A player session, which the host's now-playing code can see, with one song and blue
        // cover art.
        val player = MusicApp(app, "com.music.player", listOf(MusicApp.Song("Blue Hour", "Nia", 200_000, "id-1", art)))
        try {
            StreamStats.shareSong = true
            Rig.listener()
            Rig.host(0)
            Rig.sending()
            assertTrue(Phone.until(3000) { StreamStats.songTitle == "Blue Hour" && StreamStats.songArt != null })
            assertEquals("Nia", StreamStats.songArtist)
            assertTrue(StreamStats.songKnown && StreamStats.hostPlaying)
            val px = StreamStats.songArt!!.getPixel(10, 10)
            // The art went from one service to another, so the test checks loose bounds on one
            // pixel rather than an exact value.
            assertTrue(Color.blue(px) > 200 && Color.red(px) < 60)
            // The listener's media notification: the song, its artist and host, and the art.
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            assertTrue(Phone.until(2000) { nm.getNotification(2).getLargeIcon() != null })
            assertEquals("Blue Hour", nm.getNotification(2).extras.getString("android.title"))
            // The text joins the song's artist with the host name that setUp set.
            assertEquals("Nia · from Ana", nm.getNotification(2).extras.getString("android.text"))
        } finally { player.release() }
    }
}
