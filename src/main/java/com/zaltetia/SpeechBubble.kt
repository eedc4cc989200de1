package com.zaltetia

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A filled, bordered speech-bubble with a small isosceles tail poking out the
 * bottom (or top) edge. Renders a round-rect UNION'd with a triangle to form
 * one continuous outline.
 */
class SpeechBubble(
    private val fill: Int,
    stroke: Int,
    private val d: Float,          // px per dp
    private val tailX: Float,      // tip x relative to bounds.left; <0 = center
    private val tailUp: Boolean,   // true: tail pokes the TOP edge, pointing UP
) : Drawable() {
    // Tail height in units of d.
    companion object { const val TAIL = 7 }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = stroke; style = Paint.Style.STROKE; strokeWidth = d
    }
    private val path = Path()
    private val tailPath = Path()
    private val box = RectF()

    override fun draw(c: Canvas) {
        val b = bounds
        // Tail is 7 dp high with a base 14 dp wide.
        val tail = TAIL * d
        val r = 14 * d
        val s = d / 2f                      // half-stroke inset so it isn't clipped
        // Shrink the box on the tail side so the two meet as one shape.
        box.set(
            b.left + s,
            b.top + s + (if (tailUp) tail else 0f),
            b.right - s,
            b.bottom - s - (if (tailUp) 0f else tail),
        )
        // Keeps the tail base clear of the rounded corners; the box must be at least 2r (28 dp)
        // wide.
        val cx = (if (tailX < 0f) b.exactCenterX() else b.left + tailX)
            .coerceIn(box.left + r, box.right - r)

        // Paths are reused across draws and must be reset.
        path.reset()
        path.addRoundRect(box, r, r, Path.Direction.CW)
        tailPath.reset()
        if (tailUp) {
            // The base sits r/2 inside the box so the triangle overlaps the rectangle and the
            // union leaves no seam at its edge.
            tailPath.moveTo(cx - tail, box.top + r / 2f)
            tailPath.lineTo(cx, box.top - tail)
            tailPath.lineTo(cx + tail, box.top + r / 2f)
        } else {
            tailPath.moveTo(cx - tail, box.bottom - r / 2f)
            tailPath.lineTo(cx, box.bottom + tail)
            tailPath.lineTo(cx + tail, box.bottom - r / 2f)
        }
        tailPath.close()
        path.op(tailPath, Path.Op.UNION)

        c.drawPath(path, fillPaint)
        // Stroke after fill so the border is drawn on top.
        c.drawPath(path, strokePaint)
    }

    override fun setAlpha(alpha: Int) { fillPaint.alpha = alpha; strokePaint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { fillPaint.colorFilter = cf; strokePaint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
