package com.zaltetia

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Live spectrum strip: 41 bars + a radial glow behind them. When streaming it
 * visualizes the host's bands and level (StreamStats.hostBands + hostLevel).
 * With no stream it idles as a calm, motionless baseline. Redraws are
 * throttled by visibility.
 */
class SpectrumStripView(c: Context) : View(c) {

    private companion object {
        const val BARS = 41          // odd count → true center bar
    }

    /**
     * Preview hook: when non-null, draw these bands instead of real stream
     * data.
     */
    var demo: FloatArray? = null

    private val density = c.resources.displayMetrics.density
    private val anim: ValueAnimator
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val heights = FloatArray(BARS)
    private var level = 0f

    init {
        // Repeating value → only the redraw clock; bar heights are
        // state-driven.
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { if (isShown) invalidate() }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        anim.start()
    }

    override fun onDetachedFromWindow() {
        // Cancel stops the infinite animator from invalidating a detached view.
        anim.cancel()
        super.onDetachedFromWindow()
    }

    /** Linear color blend (both opaque) — center→edge palette sweep. */
    private fun blend(a: Int, b: Int, t: Float): Int {
        fun ch(shift: Int): Int {
            val ca = (a shr shift) and 0xFF
            val cb = (b shr shift) and 0xFF
            return (ca + (cb - ca) * t).toInt() shl shift
        }
        return (0xFF shl 24) or ch(16) or ch(8) or ch(0)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Zero size would give RadialGradient a zero radius, which throws, and the scale below
        // divides by w.
        if (w <= 0 || h <= 0) return
        val t = Themes.current
        // One read of demo, so the null check and the lookup use the same array.
        val demoBands = demo
        val streaming = demoBands != null || StreamStats.hostRunning
        val bands = demoBands ?: StreamStats.hostBands

        val targetLevel = if (demoBands != null) 0.7f
        else if (streaming) StreamStats.hostLevel.coerceIn(0f, 1f) else 0f
        // Level rises by half the gap per frame and falls by 12%; demo pins its target at 0.7.
        level += (targetLevel - level) * if (targetLevel > level) 0.5f else 0.12f

        // Smoothing attack-fast (0.55) / release-slow (0.15). Symmetric mirror
        // si = |i - BARS/2|, so lows anchor BOTH edges and highs meet in the center.
        val targets = FloatArray(BARS) { i ->
            val si = kotlin.math.abs(i - BARS / 2)
            // With 16 bands, the center bar (si 0) reads band 0 and the edge bars (si 20) read
            // 20*16/21 = band 15.
            val v = bands[(si * bands.size / (BARS / 2 + 1)).coerceIn(0, bands.size - 1)]
            if (streaming) v.coerceIn(0f, 1f) else 0f
        }
        for (i in 0 until BARS) {
            heights[i] += (targets[i] - heights[i]) * if (targets[i] > heights[i]) 0.55f else 0.15f
        }

        // Glow center alpha goes from 24 at silence to 94 at full level; the accent's own alpha is
        // dropped.
        val cx = w / 2f; val cy = h / 2f
        // Circle scaled vertically into an ellipse filling the view.
        glow.shader = RadialGradient(cx, cy, w / 2f,
            intArrayOf((0x00FFFFFF and t.accent) or (((24 + 70 * level).toInt()) shl 24), 0x00000000),
            null, Shader.TileMode.CLAMP)
        canvas.save(); canvas.scale(1f, h / w, cx, cy)
        canvas.drawCircle(cx, cy, cx, glow); canvas.restore()

        val cell = w / BARS
        bar.strokeWidth = cell * 0.55f
        // Round caps reach half the stroke past each end, so subtract that plus a 1 dp margin to
        // keep bars inside the view.
        val maxH = (h / 2f - bar.strokeWidth / 2f) - 1f * density
        for (i in 0 until BARS) {
            val x = cell * (i + 0.5f)
            // 0.06 base line + 0.94 live component while streaming; a dot otherwise.
            val half = if (streaming) (0.06f + 0.94f * heights[i]) * maxH else 0.001f
            val d = kotlin.math.abs(i - BARS / 2) / (BARS / 2f)     // 0 center → 1 edge
            bar.color = blend(t.accent, t.accent2, d)               // one continuous palette
            bar.alpha = if (streaming) 230 else 90                  // idle = dim
            canvas.drawLine(x, cy - half, x, cy + half, bar)
        }
    }
}
