/*
 * Robolectric tests for pieces that need no main screen: the greeting text, Spectrum's band
 * levels, Discovery's announce-and-expire room, the launcher icon aliases that Themes switches,
 * and the low-poly scenes' drawing. StreamStats and Discovery are shared by every test in the
 * process, so the Discovery test stops Discovery and puts the default name and badge back in its
 * finally block.
 */
package com.zaltetia

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.zaltetia.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.DatagramSocket
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @Test fun greetingNamesThePlatform() = assertEquals("Hello, Android 35!", Greeting().greet())

    @Test fun spectrumLightsTheBandOfAToneAndNothingForSilence() {
        // Each call builds 960 stereo frames of 4 bytes, 20 ms at 48 kHz, with the same
        // little-endian sample in both channels; at amplitude 16000, Spectrum's average of the two
        // channels is about 0.49 of full scale.
        fun tone(hz: Double) = ByteArray(3840).also { b ->
            for (i in 0 until 960) {
                val s = (sin(2 * PI * hz * i / 48000) * 16000).toInt()
                for (ch in 0..1) { b[i * 4 + ch * 2] = s.toByte(); b[i * 4 + ch * 2 + 1] = (s shr 8).toByte() }
            }
        }
        val bands = FloatArray(16)
        // A fresh Spectrum fed silence has every magnitude at 0, which maps to -60 dB and so to 0
        // in each band.
        Spectrum().analyze(ByteArray(3840), 0, 3840, bands)
        assertTrue(bands.all { it == 0f })
        val s = Spectrum()
        // Two calls on one instance: the first leaves 64 of the 1024 window slots still at zero,
        // and the second fills the whole window with tone.
        s.analyze(tone(1200.0), 0, 3840, bands); s.analyze(tone(1200.0), 0, 3840, bands)
        val top = bands.indices.maxByOrNull { bands[it] }!!
        // With 16 bands the log step is ln(16000/60)/16, about 0.349; ln(1200/60) is about 3.0,
        // and 3.0/0.349 is about 8.6, so 1200 Hz falls in band 8.
        assertEquals(8, top)   // 1200 Hz on the log scale from 60 Hz to 16 kHz
        // About 0.49 of full scale is near -6 dB, which maps to about 0.9; the count of bands over
        // 0.5 limits how far the tone spreads into nearby bands.
        assertTrue(bands[top] > 0.8f && bands.count { it > 0.5f } <= 3)
    }

    @Test fun anAnnouncementFillsTheRoomAndNamesAreCleaned() {
        // These are the values Discovery announces; the name holds a pipe and a newline on
        // purpose, and clean must strip both.
        StreamStats.myId = "id1"; StreamStats.myName = "Ann|a\nB"; StreamStats.myBadge = "f7"
        assertEquals("AnnaB", Discovery.clean(StreamStats.myName))
        Discovery.start()
        try {
            // One announcement is sent from a throwaway broadcast socket, and the room must then
            // list this phone at 127.0.0.1.
            DatagramSocket().use { s -> s.broadcast = true; Discovery.announceOnce(s) }
            assertTrue(Phone.until(3000) { Discovery.room().any { it.id == "id1" } })
            val p = Discovery.room().single { it.id == "id1" }
            assertEquals(listOf("127.0.0.1", "AnnaB", "f7"), listOf(p.ip, p.name, p.flare))
            // Not heard again: the phone leaves the room.
            Phone.run(20); org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(Discovery.STALE_MS + 1))
            // The clock has moved one millisecond past STALE_MS with no new announcement, so the
            // entry must be gone.
            assertTrue(Discovery.room().isEmpty())
        } finally { Discovery.stop(); StreamStats.myName = "Phone"; StreamStats.myBadge = "f13" }
    }

    @Test fun launcherIconLeavesExactlyOneAliasEnabled() {
        val c = RuntimeEnvironment.getApplication()
        val pm = c.packageManager
        // An alias counts as enabled when it is set so explicitly, or when it is left at the
        // default and the manifest enables it; MATCH_DISABLED_COMPONENTS lets the lookup find
        // aliases that the manifest disables.
        fun enabled() = Themes.ALL.filter {
            val st = pm.getComponentEnabledSetting(ComponentName(c, it.alias))
            st == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                (st == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && pm.getActivityInfo(ComponentName(c, it.alias), PackageManager.MATCH_DISABLED_COMPONENTS).enabled)
        }.map { it.id }
        // Before any change only the first theme's alias is on; each applyLauncherIcon call must
        // leave exactly the chosen alias on.
        assertEquals(listOf("unified"), enabled())
        Themes.applyLauncherIcon(c, Themes.ALL[3])
        assertEquals(listOf("winamp"), enabled())
        Themes.applyLauncherIcon(c, Themes.ALL[0])
        assertEquals(listOf("unified"), enabled())
    }

    @Test fun eachLowPolySceneDrawsPixelsThatMove() {
        for (make in listOf(::GymScene, ::BeachScene, ::MetroScene)) {
            val scene = make(320f, 180f, 1f)
            fun frame(t: Float): IntArray {
                val img = ImageBitmap(320, 180)
                // Draws into an off-screen ImageBitmap through CanvasDrawScope, so each scene
                // renders without a composition.
                CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(img), Size(320f, 180f)) {
                    scene.draw(this, t)
                }
                val px = IntArray(320 * 180)
                img.asAndroidBitmap().getPixels(px, 0, 320, 0, 0, 320, 180)
                return px
            }
            val a = frame(0.4f); val b = frame(1.3f)
            // More than 20 distinct pixel colours rules out a blank or flat frame, and the frames
            // at 0.4 and 1.3 must differ, so the scene moves.
            assertTrue(a.toSet().size > 20)
            assertFalse(a.contentEquals(b))
        }
    }
}
