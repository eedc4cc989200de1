// Stand-in for the sound playing on the phone: what AudioRecord playback capture reads. The run
// gives a WAV file (48 kHz, 16-bit, stereo or mono) that starts playing at play(); a recorder
// hears it from where it has got to, in real time, then silence (stop(): silence only). A
// blocking read() waits for the sound to play and returns when the recorder stops.
package com.zaltetia.stubs

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap

object PlayingSound {
    class Pcm(val rate: Int, val channels: Int, val samples: ShortArray) {
        val frames get() = samples.size / channels
    }

    /** Reads a 16-bit PCM WAV file. */
    fun read(f: File): Pcm {
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        require(b.int == 0x46464952 && b.getInt(8) == 0x45564157) { "$f is not a WAV file" }
        b.position(12)
        var rate = 0; var ch = 0
        while (b.remaining() >= 8) {
            val id = b.int; val len = b.int; val at = b.position()
            if (id == 0x20746d66) {   // "fmt "
                require(b.short.toInt() == 1) { "$f is not PCM" }
                ch = b.short.toInt(); rate = b.int; b.position(at + 14)
                require(b.short.toInt() == 16) { "$f is not 16-bit" }
            } else if (id == 0x61746164) {   // "data"
                val s = ShortArray(minOf(len, b.remaining()) / 2)
                b.asShortBuffer().get(s)
                return Pcm(rate, ch, s)
            }
            b.position(at + len + (len and 1))
        }
        error("$f has no data")
    }

    /** Starts playing [wav] now; every recorder captures it from here on. */
    fun play(wav: File) = play(read(wav).also {
        require(it.rate == 48000 && it.channels in 1..2) { "$wav: 48 kHz mono or stereo wanted" }
    })

    /** Nothing plays any more: recorders read silence, in real time. */
    fun stop() = play(Pcm(48000, 2, ShortArray(0)))

    private fun play(pcm: Pcm) {
        val t0 = System.nanoTime()
        // Robolectric asks for the source on every read; each recorder keeps its own place.
        val caps = WeakHashMap<AudioRecord, Capture>()
        ShadowAudioRecord.setSourceProvider { rec -> synchronized(caps) { caps.getOrPut(rec) { Capture(rec, pcm, t0) } } }
    }

    private class Capture(val rec: AudioRecord, val pcm: Pcm, val t0: Long) : ShadowAudioRecord.AudioRecordSource {
        var next = -1L   // the next frame this recorder hands out

        fun playedFrames() = (System.nanoTime() - t0) * pcm.rate / 1_000_000_000L

        override fun readInByteArray(out: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            val ch = rec.channelCount
            if (next < 0) next = playedFrames()
            var frames = size / (2 * ch)
            if (blocking) {
                while (playedFrames() < next + frames) {
                    if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) return 0
                    Thread.sleep(1)
                }
            } else frames = minOf(frames.toLong(), playedFrames() - next).toInt().coerceAtLeast(0)
            val bb = ByteBuffer.wrap(out, off, frames * 2 * ch).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until frames) {
                val f = next + i
                for (c in 0 until ch) bb.putShort(
                    if (f < pcm.frames) pcm.samples[(f * pcm.channels + minOf(c, pcm.channels - 1)).toInt()] else 0)
            }
            next += frames
            return frames * 2 * ch
        }
    }
}
