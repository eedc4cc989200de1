package com.zaltetia

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.SweepGradient
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The tappable flare avatar: your chosen flare drawn with an orbital field of rings,
 * a self-rotating sweep halo and a gentle living pulse.
 *
 * Tap / set a flare and it flares up. Colours come from the current theme.
 */
class FlareAvatarView(c: Context) : View(c) {

    private val density = c.resources.displayMetrics.density
    private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Setting a flare gives the same full boost as a tap.
     */
    var flare: String = StreamStats.myBadge
        set(value) { field = value; boost = 1f; invalidate() }

    private var time = 0f
    private var boost = 0f
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1000; repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        // last stays 0 until the first tick, so the first frame adds no time; time follows
        // wall-clock deltas, not the animator's 0..1 value.
        var last = 0L
        addUpdateListener {
            val now = System.nanoTime()
            if (last != 0L) {
                val dt = (now - last) / 1e9f
                time += dt
                // Boost decays linearly from 1 to 0 in about 0.71 s (1/1.4).
                boost = max(boost - dt * 1.4f, 0f)
            }
            last = now
            invalidate()
        }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    /**
     * Cancelling on detach stops the endless animator from invalidating an off-window view.
     */
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    init {
        setOnClickListener { boost = 1f } // tap → flare!
    }

    override fun onDraw(canvas: Canvas) {
        val t = Themes.current
        val cx = width / 2f
        val cy = height / 2f
        val base = min(cx, cy)
        val disc = base * 0.62f

        // A few nested pulses radiate outward and fade.
        for (i in 0 until 3) {
            // Rings are staggered by a third of a cycle; one cycle takes about 2.2 s (1/0.45).
            val phase = ((time * 0.45f) + i / 3f) % 1f
            ring.strokeWidth = density * 1.5f
            ring.color = t.accent
            // Alpha fades to 0 as a ring reaches the edge; at full boost it starts at 210.
            ring.alpha = ((1f - phase) * (90 + 120 * boost)).toInt().coerceIn(0, 255)
            // Radius grows from the orb edge to one density short of the view edge.
            canvas.drawCircle(cx, cy, disc + (base - disc - density) * phase, ring)
        }

        // The orb: soft fill + a slowly rotating sweep ring.
        fill.color = (t.accent and 0x00FFFFFF) or 0x22000000
        canvas.drawCircle(cx, cy, disc, fill)

        ring.alpha = 255
        ring.strokeWidth = density * 4f
        // Repeating the first colour at the end closes the sweep without a jump.
        ring.shader = SweepGradient(cx, cy, intArrayOf(t.accent, t.accent2, t.accent), null)
        canvas.save()
        canvas.rotate(time * 40f, cx, cy)
        canvas.drawCircle(cx, cy, disc, ring)
        canvas.restore()
        // Cleared so the next frame's pulse rings draw without the gradient.
        ring.shader = null

        // Living pulse: the glyph breathes and flares on boost.
        val breathe = 1f + 0.06f * sin(time * 3f) + boost * 0.15f
        Flares.draw(canvas, flare, cx, cy, disc * 0.58f * breathe, t.accent, t.accent2, glyphPaint)
    }
}
