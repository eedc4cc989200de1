/*
 * Drives the main activity the way a person would, through the Phone helpers (launch, click or
 * type by label, read the shown views and texts). Each test then checks what reached StreamStats,
 * Themes, the package manager or the started activities and services. StreamStats and Themes hold
 * process-wide state that outlives an activity, so reset puts the defaults back after every test.
 * To act out a new process, the tests set those same defaults by hand before a relaunch, which
 * proves the values come back from storage and not from memory.
 */
package com.zaltetia

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import androidx.compose.ui.platform.ComposeView
import com.zaltetia.stubs.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The main screen as a person uses it: tap, type, read what shows. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A getter, so each use fetches the application again.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test; these are the defaults the other tests start from, such as name
     * "Phone", badge "f13", quality 1 and a 30 ms receive buffer.
     */
    @After fun reset() {
        Discovery.stop()
        Themes.current = Themes.ALL[0]
        StreamStats.apply {
            myName = "Phone"; myBadge = "f13"; vibrateOn = true; visible = true; shareSong = false
            allowControl = false; syncFollow = true; quality = 1; rxBufMs = 30; syncChosen = false
            targets = emptyList(); hostRunning = false; recvRunning = false
        }
    }

    /**
     * Reads a raw resource as one string, trimmed, so it can be matched against the texts on
     * screen.
     */
    private fun raw(id: Int) = app.resources.openRawResource(id).bufferedReader().use { it.readText().trim() }

    @Test fun profileNameAndFlareReachTheStatsAndTheAvatarAndSurviveARestart() {
        val run = Phone.launch()
        val a = run.get()
        // The typed "  Ana|" must be stored as "Ana", with the spaces and the pipe removed; Comet
        // must be flare f15.
        Phone.type(a, "Your name", "  Ana|")
        Phone.click(a, "Choose your flare")
        Phone.click(a, "Comet")
        assertEquals("Ana", StreamStats.myName)
        assertEquals("f15", StreamStats.myBadge)
        // The avatar and the picked FlareView must both show the new flare, with exactly one
        // picker entry marked as picked.
        assertEquals("f15", Phone.shown(a).filterIsInstance<FlareAvatarView>().single().flare)
        assertTrue(Phone.shown(a).filterIsInstance<FlareView>().single { it.picked }.flare == "f15")

        run.pause().stop().destroy()
        // Puts back the in-memory defaults, so the next launch must load the name and flare from
        // storage.
        StreamStats.myName = "Phone"; StreamStats.myBadge = "f13"   // a new process starts from the defaults
        val b = Phone.launch().get()
        assertEquals("Ana", StreamStats.myName)
        assertEquals("f15", StreamStats.myBadge)
        // The name field is filled in again from what was stored.
        assertEquals("Ana", Phone.find(b, "Your name").text.toString())
        assertEquals("f15", Phone.shown(b).filterIsInstance<FlareAvatarView>().single().flare)
    }

    /**
     * Runs with an Arabic (Egypt) locale, whose number formatting would not give ASCII digits.
     */
    @Config(qualifiers = "ar-rEG")
    @Test fun flareIdsKeepPlainDigitsOnAPhoneWhoseLanguageWritesOthers() {
        // Flares builds its ids once, when first used: a fresh copy of the class builds them here.
        val name = Flares::class.java.name
        // Flares may already have been set up by earlier tests under another locale. This loader
        // passes every class to its parent except Flares, which it defines itself from the
        // parent's class bytes, so its setup runs again under ar-rEG. findLoadedClass stops a
        // second definition, which defineClass would reject.
        val fresh = object : ClassLoader(Flares::class.java.classLoader) {
            override fun loadClass(n: String, resolve: Boolean): Class<*> = if (n != name) super.loadClass(n, resolve)
                else findLoadedClass(n) ?: parent.getResourceAsStream(n.replace('.', '/') + ".class")!!.readBytes().let { defineClass(n, it, 0, it.size) }
        }
        val flares = fresh.loadClass(name)
        // As a Kotlin object, Flares exposes INSTANCE and a getIDS getter; the 15th id must read
        // "f15" in plain digits.
        assertEquals("f15", (flares.getMethod("getIDS").invoke(flares.getField("INSTANCE").get(null)) as List<*>)[14])
    }

    /**
     * Sapphire is the theme at index 1.
     */
    @Test fun aPickedThemeColoursTheScreenIsKeptAndSwapsTheLauncherIconOnceSafe() {
        val run = Phone.launch()
        val a = run.get()
        val sapphire = Themes.ALL[1]
        Phone.click(a, "Settings")
        Phone.click(a, "Sapphire")
        assertSame(sapphire, Themes.current)
        assertEquals(sapphire.accent, Phone.find(a, "Share").currentTextColor)
        val button = Phone.shown(a).filterIsInstance<Button>().first { it.text == "Share" }
        // bmp is the rendered screen; the pixel 12 px in from the Share button's left edge, at
        // half its height, must be the accent colour.
        val bmp = Phone.png(a, File("target/screen-sapphire.png"))
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        assertEquals(sapphire.accent, bmp.getPixel(at[0] + 12, at[1] + button.height / 2))

        val pm = app.packageManager
        fun enabled(t: AppTheme) = pm.getComponentEnabledSetting(ComponentName(app, t.alias)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        // Pausing while recvRunning is true must leave the launcher alias alone.
        StreamStats.recvRunning = true   // leaving while listening keeps the icon
        run.pause()
        assertFalse(enabled(sapphire))
        StreamStats.recvRunning = false
        // Once listening has ended, the next pause makes the swap: only Sapphire's alias stays
        // enabled, and the launch intent resolves to it.
        run.resume().pause().stop().destroy()
        assertTrue(enabled(sapphire))
        assertEquals(listOf(sapphire), Themes.ALL.filter(::enabled))
        assertEquals(sapphire.alias, pm.getLaunchIntentForPackage(app.packageName)!!.component!!.className)

        // Acts out a new process; the launch must restore the saved theme and colour the Listen
        // button with it.
        Themes.current = Themes.ALL[0]   // a new process starts from the default
        val b = Phone.launch().get()
        assertSame(sapphire, Themes.current)
        assertEquals(sapphire.accent, Phone.find(b, "Listen").currentTextColor)
    }

    /**
     * Each click flips a default from reset: vibrate and follow go off, song sharing and listener
     * control go on, quality goes from 1 to 2, visibility goes off and the buffer goes from 30 to
     * 100 ms.
     */
    @Test fun settingsSwitchesAndChoicesReachTheStats() {
        val a = Phone.launch().get()
        Phone.click(a, "Settings")
        Phone.click(a, "Vibrate on nudge and message")
        Phone.click(a, "Follow the host automatically")
        Phone.click(a, "Share the song (title, artist, cover)")
        Phone.click(a, "Let every listener control playback")
        Phone.click(a, "Opus, 96 kbps")
        Phone.click(a, "Visible to hosts nearby")
        Phone.click(a, "100 ms")
        assertFalse(StreamStats.vibrateOn)
        assertFalse(StreamStats.syncFollow)
        assertTrue(StreamStats.shareSong)
        assertTrue(StreamStats.allowControl)
        assertEquals(2, StreamStats.quality)
        assertFalse(StreamStats.visible)
        assertEquals(100, StreamStats.rxBufMs)
        // Once sync mode is picked, the quality choices are gone from the screen.
        Phone.click(a, "Sync mode: friends play it in their own app")
        assertTrue(StreamStats.syncChosen)
        assertFalse("Opus, 96 kbps" in Phone.texts(a))   // quality is for sound mode only
    }

    @Test fun howItWorksShowsTheArtTheScenesTheGuideTheLegalTextsAndDonates() {
        val a = Phone.launch().get()
        // The tutorial art views are only created once "How it works" opens.
        assertTrue(Phone.shown(a).filterIsInstance<TutorialArt>().isEmpty())
        Phone.click(a, "How it works")
        // Waits until the second ComposeView on screen is laid out with a height above 0.
        assertTrue(Phone.until(10_000) { Phone.shown(a).filterIsInstance<ComposeView>().getOrNull(1)?.height ?: 0 > 0 })
        assertEquals(2, Phone.shown(a).filterIsInstance<TutorialArt>().count { it.height > 0 })
        // The three scenes, one under the other: each third of their view draws.
        val scenes = Phone.shown(a).filterIsInstance<ComposeView>()[1]
        // Samples the middle row of each third (at 1/6, 3/6 and 5/6 of the height) in every 10th
        // column. With a width of 1000, that gives 100 samples, and more than 50 must be
        // non-transparent.
        val bmp = Bitmap.createBitmap(scenes.width, scenes.height, Bitmap.Config.ARGB_8888)
        scenes.draw(Canvas(bmp))
        for (k in 0..2) {
            val y = scenes.height * (2 * k + 1) / 6
            assertTrue("scene $k", (0 until bmp.width step 10).count { bmp.getPixel(it, y) ushr 24 != 0 } > bmp.width / 20)
        }
        assertTrue(raw(R.raw.guide_how_to_use) in Phone.texts(a))
        // Each legal tab must show the full text of its raw resource.
        for ((name, id) in listOf("Copyright" to R.raw.legal_copyright, "Licences" to R.raw.legal_licences,
            "Privacy" to R.raw.legal_privacy, "Terms" to R.raw.legal_terms)) {
            Phone.click(a, name)
            assertTrue(name, raw(id) in Phone.texts(a))
        }
        Phone.click(a, "Donate")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Donate opens an ACTION_VIEW intent for the URL in the donate_url string resource.
        assertEquals(Uri.parse(app.getString(R.string.donate_url)), open.data)
    }

    @Test fun shareAndListenStartAndStopTheRightServiceWithTheRightExtras() {
        val a = Phone.launch().get()
        val phone = shadowOf(app)
        // With no listener picked, Share starts no service and shows a message instead.
        Phone.click(a, "Share")
        assertNull(phone.nextStartedService)
        assertTrue(Phone.until(5000) { Phone.texts(a).any { "no listener selected" in it } })

        StreamStats.targets = listOf("127.0.0.1"); StreamStats.quality = 2
        Phone.click(a, "Share")
        // Share now asks for screen capture; filterEquals compares action, data, type, class and
        // categories, not extras.
        var ask = shadowOf(a).nextStartedActivityForResult
        val consent = app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
        assertTrue(consent.filterEquals(ask.intent))
        // A refused consent must start nothing and say so.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertNull(phone.nextStartedService)
        assertTrue(Phone.until(5000) { Phone.texts(a).any { "capture was refused" in it } })
        Phone.click(a, "Share")
        ask = shadowOf(a).nextStartedActivityForResult
        // A granted consent starts CaptureService with the result code, the data intent, quality 2
        // and StreamStats.frameMs.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent())
        val capture = phone.nextStartedService
        assertEquals(CaptureService::class.java.name, capture.component!!.className)
        assertEquals(Activity.RESULT_OK, capture.getIntExtra(CaptureService.EXTRA_CODE, 0))
        assertTrue(capture.hasExtra(CaptureService.EXTRA_DATA))
        assertEquals(2, capture.getIntExtra(CaptureService.EXTRA_QUALITY, 0))
        assertEquals(StreamStats.frameMs, capture.getIntExtra(CaptureService.EXTRA_FRAME_MS, 0))

        // The test stands in for the service here, so the button label can switch to "Stop
        // sharing".
        StreamStats.hostRunning = true   // as the service sets it
        assertTrue(Phone.until(5000) { "Stop sharing" in Phone.texts(a) })
        Phone.click(a, "Stop sharing")
        assertEquals(CaptureService.ACTION_STOP, phone.nextStartedService.action)
        StreamStats.hostRunning = false

        // Sync mode asks for notification access first, then starts without a capture. (An empty
        // setting, not a missing one: androidx keeps the last list it read while it is missing.)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        // hostRunning is false again, so the label must go back to Share.
        Phone.click(a, "Sync mode: friends play it in their own app")
        assertTrue(Phone.until(5000) { "Stop sharing" !in Phone.texts(a) })
        // With the listener setting empty, Share opens the notification listener settings instead
        // of starting a service.
        Phone.click(a, "Share")
        assertNull(phone.nextStartedService)
        assertTrue(phone.nextStartedActivity.action!!.contains("NOTIFICATION_LISTENER"))
        // With the listener component flattened into the setting, Share starts the service with
        // EXTRA_SYNC set and no capture consent.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NowPlayingListener::class.java).flattenToString())
        Phone.click(a, "Share")
        assertTrue(phone.nextStartedService.getBooleanExtra(CaptureService.EXTRA_SYNC, false))

        Phone.click(a, "Listen")
        // Listen starts ReceiverService with no action, and the stop button sends ACTION_STOP.
        val listen = phone.nextStartedService
        assertEquals(ReceiverService::class.java.name, listen.component!!.className)
        assertNull(listen.action)
        StreamStats.recvRunning = true
        assertTrue(Phone.until(5000) { "Stop listening" in Phone.texts(a) })
        Phone.click(a, "Stop listening")
        assertEquals(ReceiverService.ACTION_STOP, phone.nextStartedService.action)
    }
}
