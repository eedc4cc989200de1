// Stand-in for the phone's running clock and screen. Under Robolectric the main looper and
// SystemClock move only when told; a phone in use moves them with real time. Phone does that in
// small steps, opens the app as the launcher does, taps and types as a person does, and reads or
// captures what the screen shows.
package com.zaltetia.stubs

import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zaltetia.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

object Phone {
    const val STEP_MS = 10L

    /**
     * Whether the phone's system runs the services the app starts (Robolectric only records them).
     * Off by default, so tests can look at what was started; the runner turns it on.
     */
    var system = false
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** The system's part: starts recorded services, hands later intents on, ends stopped ones. */
    fun serve() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST") val cls = Class.forName(i.component!!.className) as Class<Service>
            services.getOrPut(cls.name) { Robolectric.buildService(cls, i).create() }.withIntent(i).startCommand(0, ++startId)
        }
        while (true) services.remove((app.nextStoppedService ?: break).component!!.className)?.destroy()
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    /** Keeps the phone running for [ms] of real time. */
    fun run(ms: Long) { until(ms) { false } }

    /** Runs the phone until [done] holds or [ms] pass; returns whether it held. */
    fun until(ms: Long, done: () -> Boolean): Boolean {
        var last = System.nanoTime()
        val end = last + ms * 1_000_000
        while (last < end) {
            if (done()) return true
            Thread.sleep(STEP_MS)
            // The clock moves by the real time that passed, however long the last step's work took.
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            if (system) serve()
            last = now
        }
        return done()
    }

    /** Opens the app through the launcher's entry: the enabled alias of the current theme. */
    fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Frames come as the clock moves, as on a phone (the logo's frame clock never ends).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    }

    /** The texts on the screen, top to bottom, of views that are shown. */
    fun texts(a: Activity): List<String> =
        shown(a).filterIsInstance<TextView>().filter { it.text.isNotBlank() }.map { it.text.toString() }

    /** Every view shown on the screen, top to bottom. */
    fun shown(a: Activity): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (!v.isShown) return
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out
    }

    /** The shown text views whose text, or (for a field) hint, is [text], top to bottom. */
    fun findAll(a: Activity, text: String): List<TextView> = shown(a).filterIsInstance<TextView>()
        .filter { it.text.toString() == text || (it is EditText && it.hint?.toString() == text) }

    fun find(a: Activity, text: String): TextView =
        findAll(a, text).firstOrNull() ?: throw AssertionError("\"$text\" is not on the screen: ${texts(a)}")

    /** Taps what a person sees labelled [text]: a control with that label, else the row it sits in. */
    fun click(a: Activity, text: String) {
        // A field is typed into, not tapped by its text.
        var v: View = findAll(a, text).firstOrNull { it.isClickable && it !is EditText } ?: find(a, text)
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        run(50)
    }

    /** Types [value] into the shown field whose hint or current text is [field]. */
    fun type(a: Activity, field: String, value: String) {
        (find(a, field) as EditText).setText(value)
        run(50)
    }

    /** Draws the whole screen at [w]×[h] px into a PNG, with the scroll's full content. */
    fun png(a: Activity, file: File, w: Int = 1080, h: Int = 1920): Bitmap {
        val root = a.window.decorView
        root.jumpDrawablesToCurrentState()   // every view's drawables at their state: a checked radio shows filled
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }
}
