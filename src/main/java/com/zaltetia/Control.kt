package com.zaltetia

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

object Control {
    // Two UDP paths:
    //   • Flagged packets (nudge 0x0004, message 0x0005, count-in 0x0007) go to the audio port (5004).
    //   • Plain-text control strings (MLCTL / MLNUDGE / MLMSG / MLALIVE / MLBYE) go to port 5006.

    fun nudge(ip: String, fromName: String, fromFlare: String) =
        sendFlagged(ip, 0x0004, Discovery.clean(fromName) + "\n" + Discovery.clean(fromFlare))

    fun message(ip: String, fromName: String, fromFlare: String, text: String) =
        sendFlagged(ip, 0x0005, Discovery.clean(fromName) + "\n" + Discovery.clean(fromFlare) + "\n" + cleanMsg(text))

    /**
     * Limits message text after newlines are flattened and the ends trimmed.
     */
    const val MSG_MAX = 80

    /**
     * Newlines become spaces so the text cannot add lines to the newline-separated body.
     */
    fun cleanMsg(s: String) = s.replace("\n", " ").replace("\r", " ").trim().take(MSG_MAX)

    fun countIn(ip: String, seconds: Int) = sendFlagged(ip, 0x0007, seconds.toString())

    /**
     * Replies use the pipe-separated text format on port 5006, not a flagged packet.
     */
    fun nudgeBack(ip: String, fromName: String, fromFlare: String) =
        sendCtl(ip, "MLNUDGE|" + Discovery.clean(fromName) + "|" + Discovery.clean(fromFlare))

    fun reply(ip: String, fromName: String, fromFlare: String, text: String) =
        sendCtl(ip, "MLMSG|" + Discovery.clean(fromName) + "|" + Discovery.clean(fromFlare) + "|" + cleanMsg(text))

    // UDP to the listener's audio port: two zero ints, the flag, the body length, then the UTF-8 body.
    private fun sendFlagged(ip: String, flags: Int, text: String) {
        // Each send runs on its own thread, off the main thread. Any failure, including a host
        // that won't resolve, is dropped silently.
        Thread {
            try {
                DatagramSocket().use { sock ->
                    val body = text.toByteArray(Charsets.UTF_8)
                    // The 12 header bytes are two ints (8), the flag short (2) and the length
                    // short (2). For example, a 5-byte body gives a 17-byte packet.
                    val buf = ByteBuffer.allocate(12 + body.size)
                    // The receiver reads the length field as unsigned 16-bit.
                    buf.putInt(0).putInt(0).putShort(flags.toShort()).putShort(body.size.toShort()).put(body)
                    // After the puts, position() equals the bytes written, so the whole buffer is
                    // sent.
                    val pkt = DatagramPacket(buf.array(), buf.position(), InetAddress.getByName(ip), 5004)
                    sock.send(pkt)
                }
            } catch (_: Exception) {}
        }.start()
    }

    fun send(ip: String, cmd: String) = sendCtl(ip, "MLCTL|$cmd")
    fun alive(ip: String) = sendCtl(ip, "MLALIVE")
    fun bye(ip: String) = sendCtl(ip, "MLBYE")

    private fun sendCtl(ip: String, raw: String) {
        Thread {
            try {
                DatagramSocket().use { sock ->
                    val body = raw.toByteArray(Charsets.UTF_8)
                    val pkt = DatagramPacket(body, body.size, InetAddress.getByName(ip), 5006)
                    sock.send(pkt)
                }
            } catch (_: Exception) {}
        }.start()
    }

    // haptic — a short buzz pattern. Only if the vibrate switch is on.
    fun buzz(c: Context) {
        if (!StreamStats.vibrateOn) return
        try {
            // From API 31 the default vibrator is obtained through VibratorManager.
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                c.getSystemService(VibratorManager::class.java).defaultVibrator
            else c.getSystemService(Vibrator::class.java)
            // Timings in ms: wait 0, buzz 70, pause 90, buzz 70, pause 110, buzz 180. Repeat -1
            // plays the pattern once.
            v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 70, 90, 70, 110, 180), -1))
        } catch (_: Exception) {}
    }
}
