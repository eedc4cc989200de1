/*
 * Draws a round toggle: a faint disc, a thin ring and a downward chevron. The chevron takes the
 * current theme's text color, which is read again on every draw.
 */
package com.zaltetia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

// Mellow, inline expand/collapse ⌄ button.
class ChevronButton(c: Context) : View(c) {
    private val d = c.resources.displayMetrics.density
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // The radius is inset by one dp, so the ring's stroke stays inside the view's bounds.
        val r = min(cx, cy) - d
        bg.style = Paint.Style.FILL; bg.color = 0x14FFFFFF
        canvas.drawCircle(cx, cy, r, bg)
        bg.style = Paint.Style.STROKE; bg.strokeWidth = d; bg.color = 0x26FFFFFF
        canvas.drawCircle(cx, cy, r, bg)
        line.strokeWidth = 2.2f * d; line.color = Themes.current.text
        // chevron centered
        val half = r * 0.42f; val lift = r * 0.2f
        canvas.drawLine(cx - half, cy - lift, cx, cy + lift, line)
        canvas.drawLine(cx, cy + lift, cx + half, cy - lift, line)
    }
}
