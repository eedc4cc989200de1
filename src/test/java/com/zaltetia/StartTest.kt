package com.zaltetia

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun launcherAliasOpensMainActivityAndTheLogoDraws() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Themes.ALL[0].alias, launch.component!!.className)
        val target = app.packageManager.getActivityInfo(launch.component!!, 0).targetActivity
        assertEquals(MainActivity::class.java.name, target)

        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val act = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        val root = act.window.decorView
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        fun dump(v: android.view.View, d: Int) { println(" ".repeat(d) + v.javaClass.simpleName + " " + v.width + "x" + v.height + " at " + v.top); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), d + 1) }
        dump(root, 0)
        java.io.File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The logo's tile border is the palette's bright border colour, far from the dark background.
        val border = Themes.current.logo.border
        var hits = 0
        for (y in 0 until 400) for (x in 0 until 1080) {
            val p = bmp.getPixel(x, y)
            if (android.graphics.Color.green(p) > 200) hits++
        }
        assertTrue("logo pixels: $hits", hits > 200)
    }
}
