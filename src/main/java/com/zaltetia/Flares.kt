/*
 * Draws twenty vector motifs, with ids "f01" to "f20", onto an Android Canvas, placed by a centre
 * and a radius. IDS and NAMES are parallel lists, so a motif's id and its display name share an
 * index, and isFlare and name look up by that index. draw first resets the caller's Paint, then
 * picks a branch by id; each branch is built from small local helpers that turn unit coordinates
 * into pixels, and every branch shares one Path and one RectF.
 */
package com.zaltetia

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Programmatic flare marks. Twenty abstract motifs (f01..f20), each drawn
 * with the given colour and accent.
 */
object Flares {
    /**
     * Index 0 gives "f01" and index 19 gives "f20"; Locale.US keeps the zero-padded digits ASCII
     * whatever the device locale.
     */
    val IDS = List(20) { String.format(Locale.US, "f%02d", it + 1) }
    val NAMES = listOf(
        "Burst", "Ripple", "Beam", "Broadcast", "Equalizer", "Note", "Duet",
        "Bolt", "Spark", "Pulse", "Wave", "Vinyl", "Headphones", "Speaker",
        "Comet", "Orbit", "Prism", "Loop", "Mic", "Staff",
    )

    // Shared drawing buffers, reused by every draw call.
    private val path = Path()
    /**
     * Each call overwrites these, so their contents are only meaningful inside the draw call that
     * set them.
     */
    private val oval = RectF()

    /**
     * Exact match only, so "F01" or "f1" return false.
     */
    fun isFlare(id: String) = id in IDS
    /**
     * indexOf returns -1 for an unknown id, which falls outside NAMES.indices and yields "Flare";
     * "f03" gives index 2, which is "Beam".
     */
    fun name(id: String): String { val i = IDS.indexOf(id); return if (i in NAMES.indices) NAMES[i] else "Flare" }

    // Authored in a normalised -1..1 square around (cx, cy), scaled to r.
    fun draw(c: Canvas, id: String, cx: Float, cy: Float, r: Float, color: Int, accent: Int, p: Paint) {
        // Stroke width scales with size, so r = 100 gives 13 px lines.
        val s = r * 0.13f
        p.style = Paint.Style.STROKE; p.strokeWidth = s; p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        // Colour and alpha are set here on every call, so alpha changes left by an earlier motif
        // never carry over; strokeWidth is also reset above, but the Paint is otherwise left as
        // the last branch set it.
        p.color = color; p.alpha = 255

        // Fills with accent unless told otherwise, then always puts back STROKE and the base
        // colour, so a branch that had switched to accent is back on color afterwards.
        fun dot(x: Float, y: Float, rad: Float, fill: Int = accent) {
            p.style = Paint.Style.FILL; p.color = fill; c.drawCircle(cx + x * r, cy + y * r, rad * r, p); p.style = Paint.Style.STROKE; p.color = color
        }
        // Uses whatever style, colour and alpha p currently has.
        fun ring(x: Float, y: Float, rad: Float) = c.drawCircle(cx + x * r, cy + y * r, rad * r, p)
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = c.drawLine(cx + x1 * r, cy + y1 * r, cx + x2 * r, cy + y2 * r, p)
        // The oval is the square bounding box of the circle; useCenter false draws an open arc,
        // and angles are in degrees measured clockwise from +x, because y points down.
        fun arc(x: Float, y: Float, rad: Float, start: Float, sweep: Float) {
            oval.set(cx + (x - rad) * r, cy + (y - rad) * r, cx + (x + rad) * r, cy + (y + rad) * r)
            c.drawArc(oval, start, sweep, false, p)
        }
        // pts holds x,y pairs and needs an even length of at least two; the style is always back
        // to STROKE after drawing, even when fill was requested.
        fun poly(pts: FloatArray, fill: Boolean = false, close: Boolean = true) {
            path.reset(); path.moveTo(cx + pts[0] * r, cy + pts[1] * r)
            var i = 2; while (i < pts.size) { path.lineTo(cx + pts[i] * r, cy + pts[i + 1] * r); i += 2 }
            if (close) path.close()
            if (fill) p.style = Paint.Style.FILL
            c.drawPath(path, p); p.style = Paint.Style.STROKE
        }

        // Coordinates are in units of r, with +y downward on screen.
        when (id) {
            "f02" -> { dot(0f, 0f, 0.17f); ring(0f, 0f, 0.48f); p.alpha = 150; ring(0f, 0f, 0.84f) }
            "f03" -> { dot(-0.55f, 0.55f, 0.15f); arc(-0.55f, 0.55f, 0.6f, -90f, 90f); arc(-0.55f, 0.55f, 1.08f, -90f, 90f) }
            "f04" -> { dot(0f, 0f, 0.17f); arc(0f, 0f, 0.45f, 135f, 90f); arc(0f, 0f, 0.45f, -45f, 90f); arc(0f, 0f, 0.82f, 140f, 80f); arc(0f, 0f, 0.82f, -40f, 80f) }
            "f05" -> {
                // Bars rise from y = 0.7 by h, so the second bar reaches 0.7 - 1.0 = -0.3.
                val xs = floatArrayOf(-0.7f, -0.35f, 0f, 0.35f, 0.7f); val h = floatArrayOf(0.55f, 1.0f, 0.7f, 1.2f, 0.45f)
                p.strokeWidth = s * 1.4f
                // Only the fourth bar (i == 3) takes the accent; the colour is restored after each
                // bar.
                for (i in xs.indices) { if (i == 3) p.color = accent; line(xs[i], 0.7f, xs[i], 0.7f - h[i]); p.color = color }
            }
            "f06" -> {
                // The oval below is centred on (-0.22, 0.55), so rotating about that point tilts
                // it in place; save/restore confines the rotation to the oval.
                p.style = Paint.Style.FILL; c.save(); c.rotate(-20f, cx + (-0.22f) * r, cy + 0.55f * r)
                oval.set(cx + (-0.5f) * r, cy + 0.36f * r, cx + 0.06f * r, cy + 0.74f * r); c.drawOval(oval, p); c.restore()
                p.style = Paint.Style.STROKE; line(0.04f, 0.5f, 0.04f, -0.8f)
                path.reset(); path.moveTo(cx + 0.04f * r, cy + (-0.8f) * r)
                // Cubic from the stem top out to the right, drawn with the stroke style restored
                // above.
                path.cubicTo(cx + 0.12f * r, cy + (-0.4f) * r, cx + 0.62f * r, cy + (-0.45f) * r, cx + 0.45f * r, cy + (-0.05f) * r)
                c.drawPath(path, p)
            }
            "f07" -> {
                p.style = Paint.Style.FILL
                // Two note heads, the right one drawn slightly higher, each rotated about its own
                // centre.
                listOf(-0.5f, 0.42f).forEachIndexed { i, x -> val y = if (i == 0) 0.58f else 0.42f
                    c.save(); c.rotate(-20f, cx + x * r, cy + y * r); oval.set(cx + (x - 0.25f) * r, cy + (y - 0.17f) * r, cx + (x + 0.25f) * r, cy + (y + 0.17f) * r); c.drawOval(oval, p); c.restore() }
                p.style = Paint.Style.STROKE; line(-0.27f, 0.52f, -0.27f, -0.55f); line(0.65f, 0.36f, 0.65f, -0.72f)
                // The beam is drawn thicker and joins the two stem tops.
                p.strokeWidth = s * 1.6f; line(-0.27f, -0.55f, 0.65f, -0.72f)
            }
            "f08" -> poly(floatArrayOf(0.18f, -0.95f, -0.5f, 0.12f, -0.04f, 0.12f, -0.2f, 0.95f, 0.52f, -0.16f, 0.06f, -0.16f), fill = true)
            "f09" -> {
                // First an eight-point filled star in the base colour, then a smaller one in the
                // accent at the upper right.
                p.color = color; poly(floatArrayOf(0f, -0.9f, 0.2f, -0.2f, 0.9f, 0f, 0.2f, 0.2f, 0f, 0.9f, -0.2f, 0.2f, -0.9f, 0f, -0.2f, -0.2f), fill = true)
                p.color = accent; poly(floatArrayOf(0.62f, -0.92f, 0.69f, -0.69f, 0.92f, -0.62f, 0.69f, -0.55f, 0.62f, -0.32f, 0.55f, -0.55f, 0.32f, -0.62f, 0.55f, -0.69f), fill = true)
                p.color = color
            }
            "f10" -> poly(floatArrayOf(-0.95f, 0.05f, -0.45f, 0.05f, -0.28f, -0.6f, -0.02f, 0.68f, 0.18f, -0.3f, 0.32f, 0.05f, 0.95f, 0.05f), close = false)
            "f11" -> {
                // Samples 25 points from x = -0.9 to 0.9 in steps of 0.075.
                path.reset()
                for (i in 0..24) { val x = -0.9f + 1.8f * i / 24; val y = -0.42f * sin((x * 1.5f * Math.PI * 1.1).toFloat()); if (i == 0) path.moveTo(cx + x * r, cy + y * r) else path.lineTo(cx + x * r, cy + y * r) }
                c.drawPath(path, p)
                // Uses the same formula at x = 0.9, so the dot sits on the final sample.
                dot(0.9f, -0.42f * sin((0.9f * 1.5f * Math.PI * 1.1).toFloat()), 0.12f)
            }
            "f12" -> { ring(0f, 0f, 0.88f); p.alpha = 140; ring(0f, 0f, 0.58f); p.alpha = 255; dot(0f, 0f, 0.2f) }
            "f13" -> {
                // Arc from 195 to 345 degrees, which is the upper band.
                arc(0f, 0.15f, 0.72f, 195f, 150f)
                // Two filled rounded blocks at the arc's ends; the style goes back to STROKE
                // afterwards.
                p.style = Paint.Style.FILL; oval.set(cx + (-0.92f) * r, cy + 0.05f * r, cx + (-0.52f) * r, cy + 0.7f * r); c.drawRoundRect(oval, 0.18f * r, 0.18f * r, p)
                oval.set(cx + 0.52f * r, cy + 0.05f * r, cx + 0.92f * r, cy + 0.7f * r); c.drawRoundRect(oval, 0.18f * r, 0.18f * r, p); p.style = Paint.Style.STROKE
                dot(0f, 0.35f, 0.1f)
            }
            "f14" -> {
                // Filled body, then two open arcs, with the outer arc in the accent.
                poly(floatArrayOf(-0.9f, -0.28f, -0.55f, -0.28f, -0.12f, -0.68f, -0.12f, 0.68f, -0.55f, 0.28f, -0.9f, 0.28f), fill = true)
                arc(-0.12f, 0f, 0.45f, -45f, 90f); p.color = accent; arc(-0.12f, 0f, 0.82f, -42f, 84f); p.color = color
            }
            "f15" -> {
                // Two faint trailing lines at alpha 110, then one full-strength line.
                p.alpha = 110; line(0.05f, -0.2f, -0.6f, 0.45f); line(0.25f, 0.05f, -0.25f, 0.62f); p.alpha = 255
                line(0.12f, -0.05f, -0.85f, 0.88f)
                // A large dot in the base colour, then a smaller accent dot inside it toward its
                // upper right.
                dot(0.38f, -0.38f, 0.32f, color); dot(0.48f, -0.48f, 0.1f)
            }
            "f16" -> {
                dot(0f, 0f, 0.26f, color)
                c.save(); c.rotate(-28f, cx, cy)
                oval.set(cx + (-0.92f) * r, cy + (-0.38f) * r, cx + 0.92f * r, cy + 0.38f * r); c.drawOval(oval, p); c.restore()
                // Point on the unrotated ellipse at parameter 0.6 rad, using the same half-axes
                // 0.92 and 0.38.
                val armA = 0.6f; val dx = 0.92f * cos(armA); val dy = 0.38f * sin(armA)
                val ang = Math.toRadians(-28.0).toFloat() // same tilt as the orbit ellipse
                // The dot is drawn after restore, outside the canvas rotation, so the point is
                // rotated by hand with the same matrix to land on the drawn ellipse.
                val ex = dx * cos(ang) - dy * sin(ang); val ey = dx * sin(ang) + dy * cos(ang)
                dot(ex, ey, 0.13f)
            }
            "f17" -> {
                poly(floatArrayOf(0f, -0.72f, 0.66f, 0.55f, -0.66f, 0.55f), close = true)
                line(-0.95f, 0.1f, -0.33f, -0.02f); p.color = accent; line(0.33f, -0.02f, 0.95f, -0.32f)
                line(0.36f, 0.05f, 0.95f, 0.05f); p.color = color; line(0.33f, 0.12f, 0.95f, 0.4f)
            }
            "f18" -> { // centered infinity / loop
                path.reset()
                // Runs t over 0..2π in 49 samples, so i = 48 returns to the start; den = 1 + sin²t
                // is never below 1, and y is stretched by 1.25.
                for (i in 0..48) { val t = (i * Math.PI * 2 / 48).toFloat(); val den = 1 + sin(t) * sin(t); val x = 0.92f * cos(t) / den; val y = 0.92f * sin(t) * cos(t) / den * 1.25f; if (i == 0) path.moveTo(cx + x * r, cy + y * r) else path.lineTo(cx + x * r, cy + y * r) }
                c.drawPath(path, p)
            }
            "f19" -> { // mic
                // A corner radius equal to half the width rounds the ends fully.
                oval.set(cx + (-0.27f) * r, cy + (-0.92f) * r, cx + 0.27f * r, cy + 0.22f * r); c.drawRoundRect(oval, 0.27f * r, 0.27f * r, p)
                // A sweep from 0 to 180 degrees is the lower half; then a stand and its base.
                arc(0f, -0.08f, 0.52f, 0f, 180f); line(0f, 0.44f, 0f, 0.8f); line(-0.32f, 0.82f, 0.32f, 0.82f)
                dot(0f, -0.5f, 0.09f)
            }
            "f20" -> { // staff
                // Three wavy lines with bases at -0.45, 0 and 0.45; l also shifts each line's
                // phase.
                for (l in 0..2) { val base = -0.45f + l * 0.45f; path.reset()
                    for (i in 0..16) { val x = -0.85f + 1.45f * i / 16; val y = base + 0.12f * sin(x * 4 + l); if (i == 0) path.moveTo(cx + x * r, cy + y * r) else path.lineTo(cx + x * r, cy + y * r) }
                    // Each line ends with an accent dot at x = 0.75.
                    c.drawPath(path, p); dot(0.75f, base + 0.12f * sin(2.4f + l), 0.12f); }
            }
            // f01 and any unknown id draw the burst
            else -> {
                dot(0f, 0f, 0.2f)
                // Spokes lie 45 degrees apart; even k are long (0.42 to 0.92) and odd k are short
                // (0.48 to 0.72), so k = 2 points straight down.
                repeat(8) { k -> val a = (Math.PI / 4 * k).toFloat(); val long = k % 2 == 0; val inner = if (long) 0.42f else 0.48f; val outer = if (long) 0.92f else 0.72f; line(inner * cos(a), inner * sin(a), outer * cos(a), outer * sin(a)) }
            }
        }
    }
}
