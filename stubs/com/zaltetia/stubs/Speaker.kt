// Stand-in for the phone's speaker: what the app writes to its AudioTrack. Everything written is
// kept and saved as a WAV file under target/ when the run ends (or on save()). Track plays each
// track's queue in real time at its rate once play() is called, so the head position (and the
// latency the app reads from it) is a speaker's, not everything written at once (a shadow, set
// for every run in src/test/resources/robolectric.properties).
package com.zaltetia.stubs

import android.media.AudioFormat
import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Speaker {
    private val out = ByteArrayOutputStream()
    @Volatile private var format: AudioFormat? = null
    @Volatile private var track: AudioTrack? = null
    private var file = File("target/speaker.wav")
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { t, bytes, f ->
        synchronized(out) { out.write(bytes) }
        track = t; format = f
    }
    private val atExit by lazy { Thread { save() }.also { Runtime.getRuntime().addShutdownHook(it) } }

    /** Starts hearing every AudioTrack; what comes out goes to [wav] when the run ends. */
    fun on(wav: File = File("target/speaker.wav")) {
        file = wav; clear(); atExit
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    fun off() { ShadowAudioTrack.removeAudioDataListener(listener); track = null }

    fun clear() = synchronized(out) { out.reset() }

    /** What came out so far, as interleaved 16-bit samples. */
    fun samples(): ShortArray {
        val b = synchronized(out) { out.toByteArray() }
        return ShortArray(b.size / 2).also { ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }

    /** Seconds that came out so far. */
    val seconds: Double get() = synchronized(out) { out.size() } / (2.0 * channels * (format?.sampleRate ?: 48000))

    val channels get() = format?.channelCount ?: 2

    /** The gain the app set on the last track that played. */
    val volume: Float get() = track?.let { ReflectionHelpers.getField<Float>(it, "mLeftVolume") } ?: 1f

    /** Writes what came out so far to the WAV file. */
    fun save(): File = writeWav(file, samples(), channels, format?.sampleRate ?: 48000)

    /** Writes 16-bit PCM [samples] (interleaved) as a WAV file. */
    fun writeWav(f: File, samples: ShortArray, channels: Int, rate: Int = 48000): File {
        val b = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(0x46464952).putInt(36 + samples.size * 2).putInt(0x45564157)   // RIFF, WAVE
        b.putInt(0x20746d66).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate)
            .putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        b.putInt(0x61746164).putInt(samples.size * 2)
        samples.forEach { b.putShort(it) }
        f.absoluteFile.parentFile?.mkdirs()
        f.writeBytes(b.array())
        return f
    }

    /** The speaker playing a track: its head moves in real time while the track plays. */
    @Implements(AudioTrack::class)
    class Track : ShadowAudioTrack() {
        @RealObject private lateinit var real: AudioTrack
        private var played = 0L
        private var at = 0L

        @Implementation
        override fun getPlaybackHeadPosition(): Int {
            val written = super.getPlaybackHeadPosition().toLong()
            val now = System.nanoTime()
            if (real.playState == AudioTrack.PLAYSTATE_PLAYING)
                played = minOf(written, played + (now - at) * real.sampleRate / 1_000_000_000L)
            at = now
            return played.toInt()
        }

        @Implementation
        override fun play() { getPlaybackHeadPosition(); super.play(); at = System.nanoTime() }

        @Implementation
        override fun flush() { super.flush(); played = 0 }
    }
}
