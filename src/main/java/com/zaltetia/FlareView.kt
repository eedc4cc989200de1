/*
 * Draws a theme-tinted backing disc, an outline and the flare glyph at 56% of the radius. picked
 * only changes the fill alpha, the outline width and the outline colour.
 */
package com.zaltetia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/** Small flare glyph. Dim when not picked, brighter when picked. */
class FlareView(c: Context) : View(c) {

    private val density = c.resources.displayMetrics.density
    private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Redraws only when the flare actually changes.
     */
    var flare: String = StreamStats.myBadge
        set(value) { if (field != value) { field = value; invalidate() } }
    var picked: Boolean = false
        set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val t = Themes.current
        val cx = width / 2f
        val cy = height / 2f
        val r = min(cx, cy) - density

        // Backing disc with an outline.
        disc.style = Paint.Style.FILL
        // Keeps the accent's RGB and replaces its alpha: 0x33 when picked, 0x1F otherwise.
        disc.color = (t.accent and 0x00FFFFFF) or (if (picked) 0x33000000 else 0x1F000000)
        canvas.drawCircle(cx, cy, r, disc)
        disc.style = Paint.Style.STROKE
        disc.strokeWidth = if (picked) density * 2f else density
        disc.color = if (picked) t.accent else (t.accent and 0x00FFFFFF) or 0x55000000
        // Insetting by half the stroke puts the stroke's outer edge at r, one density inside the
        // view's edge.
        canvas.drawCircle(cx, cy, r - disc.strokeWidth / 2f, disc)

        Flares.draw(canvas, flare, cx, cy, r * 0.56f, t.accent, t.accent2, glyphPaint)
    }
}
