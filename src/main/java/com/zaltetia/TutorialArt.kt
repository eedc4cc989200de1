package com.zaltetia

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Animated tutorial illustrations drawn on a Canvas, driven by a repeating ValueAnimator.
 *
 * [kind] 2 = a 2×2 grid of moments around a central source; anything else = two phones joined by
 * a pulsing link.
 */
class TutorialArt(c: Context, private val kind: Int, private val leftTag: String = "You", private val rightTag: String = "Them") : View(c) {
    // Emoji and caption for each grid spot.
    private val moments = listOf("\uD83C\uDFCB\uFE0F" to "Gym", "\uD83D\uDEB6" to "Walks",
        "\uD83C\uDF99\uFE0F" to "Podcasts", "\uD83D\uDCAC" to "Voice memos")
    private val d = c.resources.displayMetrics.density
    private var t = 0f

    /**
     * t runs from 0 to 1 every 2.4 s, loops forever, and each new value triggers a redraw.
     */
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2400; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
        addUpdateListener { t = it.animatedValue as Float; invalidate() }
    }

    /**
     * The animator runs only while attached; cancelling on detach stops the redraws.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    private val phoneFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14FFFFFF }
    private val phoneStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * d; color = CYAN
    }
    private val screen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = withA(CYAN, 0x22) }
    private val wave = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f * d; strokeCap = Paint.Cap.ROUND
    }
    private val link = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.5f * d; color = withA(CYAN, 0x88)
        pathEffect = DashPathEffect(floatArrayOf(6f * d, 6f * d), 0f)
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = LIME }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MUTED; textSize = 12f * d; textAlign = Paint.Align.CENTER
    }
    private val emoji = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 22f * d }
    private val bubble = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1C2E33") }
    private val blend = ArgbEvaluator()

    /**
     * One RectF is shared by phone() and the arc loop, and each use sets it first.
     */
    private val rect = RectF()
    /** A mini phone outline centered at (cx,cy) with an emoji badge and its tag below. */
    private fun phone(c: Canvas, cx: Float, cy: Float, badge: String, tag: String) {
        val w = 50f * d; val h = 90f * d
        rect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
        c.drawRoundRect(rect, 10f * d, 10f * d, phoneFill)
        c.drawRoundRect(rect, 10f * d, 10f * d, phoneStroke)
        // Insetting 4 dp by 10 dp turns the 50×90 dp body into a 42×70 dp screen.
        rect.inset(4f * d, 10f * d); c.drawRoundRect(rect, 4f * d, 4f * d, screen)
        // the badge emoji, drawn mid-screen
        c.drawText(badge, cx, cy + 8f * d, emoji)
        c.drawText(tag, cx, cy + h / 2 + 20f * d, label)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Nothing is drawn before layout gives a non-zero size.
        if (w <= 0 || h <= 0) return

        if (kind == 2) {
            // Even 2×2 grid of moments around the center; a dot travels along each link toward it.
            val cxc = w / 2f; val cyc = h * 0.42f
            val ox = w * 0.30f; val oy = h * 0.25f
            val spots = listOf(cxc - ox to cyc - oy, cxc + ox to cyc - oy, cxc - ox to cyc + oy, cxc + ox to cyc + oy)
            spots.forEachIndexed { i, (x, y) ->
                // dashed link plus a moving dot whose color blends from cyan to lime
                c.drawLine(cxc, cyc, x, y, link)
                // Each dot is a quarter cycle ahead of the one before; at t=0.9, dot 2 is at
                // (0.9+0.5)%1 = 0.4 of the way in.
                val p = (t + i / 4f) % 1f
                dot.color = blend.evaluate(p, CYAN, LIME) as Int
                c.drawCircle(x + (cxc - x) * p, y + (cyc - y) * p, 3f * d, dot)
            }
            spots.forEachIndexed { i, (x, y) ->
                phoneStroke.color = if (i % 2 == 0) CYAN else LIME
                c.drawCircle(x, y, 24f * d, bubble); c.drawCircle(x, y, 24f * d, phoneStroke)
                c.drawText(moments[i].first, x, y + 8f * d, emoji)
                c.drawText(moments[i].second, x, y + 42f * d, label)
            }
            // the central source, with a soft ripple
            phoneStroke.color = CYAN
            // As the ripple grows from 30 to 44 dp, its alpha fades from 160 to 0.
            wave.color = CYAN; wave.alpha = ((1f - t) * 160).toInt()
            c.drawCircle(cxc, cyc, (30f + t * 14f) * d, wave)
            c.drawCircle(cxc, cyc, 30f * d, bubble); c.drawCircle(cxc, cyc, 30f * d, phoneStroke)
            c.drawText("\uD83C\uDFB6", cxc, cyc + 8f * d, emoji)
            return
        }

        // Links end 45 dp above the phone center, which is the top edge of the 90 dp phone.
        val xL = w * 0.2f; val xR = w * 0.8f; val y = h * 0.6f
        // pulsing signal arcs at the top center, linked to both phones
        val ax = w / 2f; val ay = h * 0.2f
        c.drawLine(ax, ay + 12f * d, xL, y - 45f * d, link); c.drawLine(ax, ay + 12f * d, xR, y - 45f * d, link)
        for (i in 0..2) {
            // The arcs light in turn, and arc i is full at t=(i+1)/3; at t=0.5 the a values are 1,
            // 0.5 and 0, giving alpha 255, 182 and 110.
            val r = (10f + i * 10f) * d; val a = ((t * 3f) - i).coerceIn(0f, 1f)
            wave.color = CYAN; wave.alpha = (110 + 145 * a).toInt()
            rect.set(ax - r, ay + 6f * d - r, ax + r, ay + 6f * d + r)
            // Android angles run clockwise from 3 o'clock, so 225° to 315° is the arc centered on
            // the top.
            c.drawArc(rect, 225f, 90f, false, wave)
        }
        dot.color = LIME; c.drawCircle(ax, ay + 6f * d, 3.5f * d, dot)
        phone(c, xL, y, "\uD83C\uDFB5", leftTag)
        phone(c, xR, y, "\uD83C\uDFA7", rightTag)

        c.drawText("Same Wi-Fi or hotspot", w / 2f, y + 4f * d, label)
    }
}
