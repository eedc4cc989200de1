/*
 * Checks that the package's launch intent points at the first theme's activity alias, which
 * targets MainActivity. It then launches the activity, lets it run 2 s, saves a PNG and counts the
 * bright green pixels in the top 300 rows, which must be more than 200.
 */
package com.zaltetia

import com.zaltetia.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun launcherAliasOpensMainActivityAndTheLogoDraws() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        val launch = pm.getLaunchIntentForPackage("com.zaltetia")!!
        // The launcher opens the alias, not MainActivity directly.
        assertEquals(Themes.ALL[0].alias, launch.component!!.className)
        assertEquals(MainActivity::class.java.name, pm.getActivityInfo(launch.component!!, 0).targetActivity)

        val act = Phone.launch().get()
        Phone.run(2000)
        val bmp = Phone.png(act, File("target/start.png"))
        // The logo's border and strands are bright lime; the background is dark.
        var lit = 0
        // Scans a 1080 by 300 region, so the capture must be at least that large.
        for (y in 0 until 300) for (x in 0 until 1080) if (android.graphics.Color.green(bmp.getPixel(x, y)) > 200) lit++
        assertTrue("logo pixels: $lit", lit > 200)
    }
}
