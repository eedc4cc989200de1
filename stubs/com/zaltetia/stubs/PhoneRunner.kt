// The phone's stand-in as a program: starts ZalteTia from the launcher on Robolectric, keeps the
// phone running in step with real time for -Dphone.seconds (default 5), prints the texts on the
// screen and writes a PNG of it to -Dphone.png (default target/phone.png). The README's start
// command runs it; the test command leaves it out.
package com.zaltetia.stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhoneRunner {
    @Test fun run() {
        val act = Phone.launch().get()
        Phone.run((System.getProperty("phone.seconds") ?: "5").toLong() * 1000)
        val png = File(System.getProperty("phone.png") ?: "target/phone.png")
        Phone.png(act, png)
        println("--- screen ---")
        Phone.texts(act).forEach { println(it) }
        println("--- PNG: ${png.absolutePath}")
    }
}
