// The phone's stand-in as a program: starts ZalteTia from the launcher on Robolectric with the
// phone's missing parts played by the stand-ins beside this file, runs a short script of steps as
// a person's taps and keys, keeps the phone running in step with real time, then prints the texts
// on the screen and writes a PNG of it. The README's start command runs it; the test command
// leaves it out. Settings, as -D system properties (all optional):
//   phone.seconds  seconds to keep running after the script (default 5)
//   phone.png      where the PNG goes (default target/phone.png)
//   phone.script   steps separated by ';': tap TEXT | type FIELD=VALUE | wait SECONDS |
//                  until TEXT (waits up to 30 s for TEXT to show) | print | png FILE
//   phone.consent  allow (default) or deny: the answer to the screen-capture consent
//   phone.sound    a WAV file (48 kHz, 16-bit) playing on the phone from the start
//   phone.speaker  where what the app plays goes, as WAV (default target/speaker.wav)
//   phone.music    a music app's package; phone.library its songs, a file of lines
//                  title|artist|length ms|media id[|art image]; phone.access true/false
//                  (default true): whether ZalteTia has notification access
package com.zaltetia.stubs

import android.graphics.BitmapFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhoneRunner {
    private fun prop(name: String) = System.getProperty("phone.$name")?.takeIf { it.isNotBlank() }

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        prop("sound")?.let { PlayingSound.play(File(it)) }
        Speaker.on(File(prop("speaker") ?: "target/speaker.wav"))
        val music = prop("music")?.let { pkg ->
            val songs = File(prop("library") ?: error("phone.library is needed with phone.music")).readLines()
                .filter { it.isNotBlank() }.map { line ->
                    val f = line.split('|')
                    MusicApp.Song(f[0], f[1], f[2].toLong(), f[3], f.getOrNull(4)?.let { File(it).readBytes().let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) } })
                }
            MusicApp(app, pkg, songs, access = prop("access") != "false")
        }
        Phone.system = true
        val act = Phone.launch().get()
        val allow = prop("consent") != "deny"
        fun answerConsent() {
            if (org.robolectric.Shadows.shadowOf(act).peekNextStartedActivityForResult() != null) Consent.answer(act, allow)
        }
        for (step in (prop("script") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val verb = step.substringBefore(' '); val arg = step.substringAfter(' ', "")
            println("> $step")
            when (verb) {
                "tap" -> Phone.click(act, arg)
                "type" -> Phone.type(act, arg.substringBefore('='), arg.substringAfter('='))
                "wait" -> Phone.run((arg.toDouble() * 1000).toLong())
                "until" -> if (!Phone.until(30_000) { Phone.findAll(act, arg).isNotEmpty() }) println("  (\"$arg\" did not show)")
                "print" -> Phone.texts(act).forEach { println("  $it") }
                "png" -> Phone.png(act, File(arg))
                else -> error("unknown step: $step")
            }
            answerConsent()
            Phone.run(100)
        }
        Phone.run((prop("seconds") ?: "5").toLong() * 1000)
        val png = File(prop("png") ?: "target/phone.png")
        Phone.png(act, png)
        println("--- screen ---")
        Phone.texts(act).forEach { println(it) }
        println("--- PNG: ${png.absolutePath}")
        println("--- speaker: ${Speaker.save().absolutePath} (${"%.1f".format(Speaker.seconds)} s)")
        music?.release()
    }
}
