/*
 * Paints an animated backdrop: a solid fill under three soft radial blooms that drift and pulse.
 * An endless 14-second linear animator runs only while the view is attached, stores its fraction
 * in t and invalidates. onDraw turns t into each bloom's position and scale. onSizeChanged builds
 * the gradients once the size is non-zero, and until then only the fill is painted.
 */
package com.zaltetia

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// A living background: slow drifting color blooms.
class BgView(c: Context) : View(c) {
    private val d = c.resources.displayMetrics.density
    private var t = 0f
    private val orbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var orbs: Array<RadialGradient> = emptyArray()
    private val orbR = FloatArray(3)
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 14000; repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { t = it.animatedValue as Float; invalidate() }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        if (w == 0 || h == 0) return
        // The radius follows the longer side: for 1000x2000 px, r = 840, and the blooms get 672,
        // 798 and 924.
        val r = max(w, h) * 0.42f
        val cols = intArrayOf(
            withA(CYAN, 85),
            withA(LIME, 64),
            withA(GREEN, 64),
        )
        for (i in 0..2) orbR[i] = r * (0.8f + 0.15f * i)
        // The gradients are centred on the origin, so onDraw moves them with canvas transforms
        // instead of rebuilding shaders each frame.
        orbs = Array(3) { i ->
            RadialGradient(0f, 0f, orbR[i], cols[i], Color.TRANSPARENT, Shader.TileMode.CLAMP)
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(BG)
        if (orbs.isEmpty()) return
        val w = width.toFloat(); val h = height.toFloat()
        val ph = (t * 2 * Math.PI).toFloat()
        for (i in 0..2) {
            // Base centres step diagonally (x at 0.15, 0.5 and 0.85), and each bloom wobbles on
            // its own phase offset. Its scale swings between 0.88 and 1.12.
            val fx = 0.15f + 0.35f * i + 0.08f * sin(ph + i * 2.1f)
            val fy = 0.15f + 0.33f * i + 0.04f * cos(ph + i * 1.3f)
            val cx = w * fx; val cy = h * fy
            val s = 1f + 0.12f * sin(ph + i * 1.7f)
            canvas.save()
            canvas.translate(cx, cy); canvas.scale(s, s)
            orbPaint.shader = orbs[i]
            canvas.drawCircle(0f, 0f, orbR[i], orbPaint)
            canvas.restore()
        }
    }
}
