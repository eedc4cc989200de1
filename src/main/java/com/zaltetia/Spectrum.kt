package com.zaltetia

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Level bands for the meters: a real FFT over the last [N] mono samples of 16-bit little-endian
 * interleaved stereo PCM at 48 kHz. Frames of 5 to 20 ms are shorter than the window, so each
 * call slides the new samples in and transforms the whole window.
 */
class Spectrum {
    private companion object {
        const val N = 1024               // 21 ms at 48 kHz, 47 Hz per bin
        const val RATE = 48000f
        const val LOW_HZ = 60f
        const val HIGH_HZ = 16000f
        const val FLOOR_DB = 60f         // -60 dB full scale shows as 0
    }

    private val ring = FloatArray(N)
    private var pos = 0
    private val re = FloatArray(N)
    private val im = FloatArray(N)
    private val window = FloatArray(N) { 0.5f - 0.5f * cos(2 * PI * it / N).toFloat() }
    private val cosT = FloatArray(N / 2) { cos(2 * PI * it / N).toFloat() }
    private val sinT = FloatArray(N / 2) { -sin(2 * PI * it / N).toFloat() }

    fun analyze(pcm: ByteArray, off: Int, len: Int, bands: FloatArray) {
        // Left and right averaged into one sample per 4-byte frame.
        var i = off
        while (i + 3 < off + len) {
            val l = (pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)
            val r = (pcm[i + 2].toInt() and 0xff) or (pcm[i + 3].toInt() shl 8)
            ring[pos] = (l + r) / 65536f
            pos = (pos + 1) % N
            i += 4
        }
        for (k in 0 until N) { re[k] = ring[(pos + k) % N] * window[k]; im[k] = 0f }
        fft()
        // Log-spaced band edges; a full-scale sine under the Hann window peaks at N / 4.
        val logStep = ln(HIGH_HZ / LOW_HZ) / bands.size
        for (b in bands.indices) {
            val lo = Math.round(LOW_HZ * exp(logStep * b) * N / RATE)
            val hi = maxOf(lo + 1, Math.round(LOW_HZ * exp(logStep * (b + 1)) * N / RATE))
            var m = 0f
            for (k in lo until minOf(hi, N / 2)) m = maxOf(m, sqrt(re[k] * re[k] + im[k] * im[k]))
            val db = if (m > 0f) 20f * log10(m / (N / 4f)) else -FLOOR_DB
            bands[b] = ((db + FLOOR_DB) / FLOOR_DB).coerceIn(0f, 1f)
        }
    }

    /** In-place iterative radix-2 FFT of re/im. */
    private fun fft() {
        var j = 0
        for (i in 1 until N) {
            var bit = N shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var size = 2
        while (size <= N) {
            for (start in 0 until N step size) for (k in 0 until size / 2) {
                val wr = cosT[k * (N / size)]; val wi = sinT[k * (N / size)]
                val a = start + k; val b = a + size / 2
                val tr = re[b] * wr - im[b] * wi; val ti = re[b] * wi + im[b] * wr
                re[b] = re[a] - tr; im[b] = im[a] - ti
                re[a] += tr; im[a] += ti
            }
            size = size shl 1
        }
    }
}
