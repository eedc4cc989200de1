/*
 * Draws a stroked coffee mug as a drawable: a rounded body, a half-ring handle and two wisps of
 * steam. Every coordinate scales from the bounds' width. The intrinsic size s is reported for
 * layout. color is read at each draw, so a change shows on the next draw.
 */
package com.zaltetia

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

// Plain coffee-mug line art.
class CoffeeIcon(private val s: Int, var color: Int) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val r = RectF()
    private val path = Path()
    override fun getIntrinsicWidth() = s
    override fun getIntrinsicHeight() = s
    override fun draw(c: Canvas) {
        val b = bounds
        val w = b.width().toFloat(); val l = b.left.toFloat(); val t = b.top.toFloat()
        // The stroke scales with the width, so a 48 px icon gets a 4.08 px stroke.
        p.color = color; p.strokeWidth = w * 0.085f
        // mug
        r.set(l + w * 0.16f, t + w * 0.42f, l + w * 0.70f, t + w * 0.86f)
        c.drawRoundRect(r, w * 0.12f, w * 0.12f, p)
        // handle
        r.set(l + w * 0.60f, t + w * 0.50f, l + w * 0.88f, t + w * 0.74f)
        // A sweep from -90 to 90 degrees draws only the right half of the oval, which forms the
        // handle's outer curve.
        c.drawArc(r, -90f, 180f, false, p)
        // steam x2
        for (sx in floatArrayOf(0.33f, 0.53f)) {
            path.reset()
            path.moveTo(l + w * sx, t + w * 0.33f)
            path.cubicTo(l + w * (sx - 0.07f), t + w * 0.25f,
                         l + w * (sx + .07f), t + w * 0.20f,
                         l + w * sx, t + w * 0.12f)
            c.drawPath(path, p)
        }
    }
    override fun setAlpha(a: Int) { p.alpha = a }
    override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
