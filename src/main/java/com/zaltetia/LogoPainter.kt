package com.zaltetia

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Renderer for the ZalteTia logo.
 *
 * SPLASH: the tile fades in, the strands draw themselves outward from their midpoints, the dots,
 * bar, flare and note pop in. Other modes draw the finished mark with a light traveling along each
 * strand; [live] quickens and brightens the pulse.
 */
class LogoPainter(size: Size, private val density: Float, private val pal: LogoPalette) {

    /**
     * Square tile centred in the canvas: at 200×100, pad is 11, tile 78, ox 61, oy 11.
     */
    private val pad = min(size.width, size.height) * 0.11f
    private val tile = min(size.width, size.height) - pad * 2f
    private val ox = (size.width - tile) / 2f
    private val oy = (size.height - tile) / 2f

    private fun X(u: Float) = ox + u * tile
    private fun Y(v: Float) = oy + v * tile

    /**
     * Never thinner than 0.9 × density on small canvases.
     */
    private val lineW = max(tile * 0.017f, density * 0.9f)
    private val line = Stroke(lineW, cap = StrokeCap.Round, join = StrokeJoin.Round)
    private val underlay = Stroke(lineW * 2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    private val glowLine = Stroke(lineW * 3f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    private val border = Stroke(max(tile * 0.03f, density * 1.2f))
    private val corner = CornerRadius(tile * 0.24f)
    private val tileBrush = Brush.verticalGradient(listOf(pal.tileTop, pal.tileBottom), oy, oy + tile)

    private val strands: Array<Path>
    private val measures: Array<PathMeasure>
    private val mids: FloatArray
    private val flag: Path
    private val seg = Path()                                     // reused trim scratch

    init {
        strands = Array(4) { k ->
            val rIn = 0.220f - k * 0.050f
            // rIn + rOut is always 0.29, the gap between the arc centres at 0.355 and 0.645, so
            // each lower arc starts exactly where the middle line ends; k=0 pairs the widest upper
            // arc (0.22) with the tightest lower one (0.07).
            val rOut = 0.220f - (3 - k) * 0.050f
            Path().apply {
                moveTo(X(TOP_END[k]), Y(0.355f - rIn))
                lineTo(X(0.38f), Y(0.355f - rIn))
                arcTo(Rect(X(0.38f - rIn), Y(0.355f - rIn), X(0.38f + rIn), Y(0.355f + rIn)), -90f, -180f, false)
                lineTo(X(0.62f), Y(0.355f + rIn))
                arcTo(Rect(X(0.62f - rOut), Y(0.645f - rOut), X(0.62f + rOut), Y(0.645f + rOut)), -90f, 180f, false)
                lineTo(X(BOT_END[k]), Y(0.645f + rOut))
            }
        }
        measures = Array(4) { k -> PathMeasure().apply { setPath(strands[k], false) } }
        // Strand midpoints in px; midLength gives them in tile units.
        mids = FloatArray(4) { k -> midLength(k) * tile }
        flag = Path().apply {
            moveTo(X(0.500f), Y(0.375f))
            cubicTo(X(0.510f), Y(0.430f), X(0.59999996f), Y(0.430f), X(0.570f), Y(0.520f))
        }
    }

    /**
     * Draws the mark at time [t] (seconds); [mode] selects the splash intro, [live] quickens the pulse.
     */
    fun draw(ds: DrawScope, t: Float, mode: LogoMode, live: Boolean) {
        with(ds) {
            val isSplash = mode == LogoMode.SPLASH
            // Live mode quickens the pulse:
            val rate = if (isSplash || live) 7f else 3f
            // Saw-tooth pulse that jumps back to 1 at each period start; with a 0.5 s period and
            // rate 7 it decays to about 0.03. A negative t gives a negative remainder, so L would
            // exceed 1.
            val L = exp(-(t % (if (isSplash || live) 0.5f else 1.4f)) * rate) // sharp onset, exponential decay
            // Global on-ramp:
            val engage = if (isSplash) smooth(t / 0.35f) else 1f
            val flareIn = if (isSplash) easeOutBack((t - 0.55f) / 0.35f) else 1f
            val glowGain = if (isSplash) smooth((t - 0.90f) / 0.30f)
            else if (live) 1f else 0.4f
            val pulse = L * glowGain

            // With pulse in 0..1 this stays within 0.45..0.80; idle mode, with glowGain 0.4, peaks
            // at 0.59.
            val intensity = (0.45f + 0.35f * pulse) * engage

            // Glow around the tile border, scaled by intensity.
            drawRoundRect(pal.glow, Offset(ox, oy), Size(tile, tile), corner,
                Stroke(border.width * 5f), alpha = intensity * 0.10f, blendMode = BlendMode.Plus)
            drawRoundRect(pal.glow, Offset(ox, oy), Size(tile, tile), corner,
                Stroke(border.width * 2.6f), alpha = intensity * 0.22f, blendMode = BlendMode.Plus)
            // Tile card (engage only fades its appearance in splash).
            drawRoundRect(tileBrush, Offset(ox, oy), Size(tile, tile), corner, alpha = engage)
            drawRoundRect(pal.border, Offset(ox, oy), Size(tile, tile), corner, style = border, alpha = engage)

            // Freeways.
            for (k in 0..3) {
                val len = measures[k].length
                // Each strand starts 0.07 s after the previous one and takes 0.75 s, so the last
                // finishes at 1.21 s.
                val reveal = if (isSplash) easeOutCubic((t - 0.25f - k * 0.07f) / 0.75f) else 1f
                if (reveal <= 0f) continue
                val mid = mids[k]

                // Always compute segment bounds from (mid → tip) growing outward.
                val outStart = mid * (1f - reveal)
                // Grows both ways from the midpoint: with len 300, mid 120 and reveal 0.5 the
                // segment runs 60..210; reveal 1 gives the whole 0..len.
                val outEnd = mid + (len - mid) * reveal
                // Cleared first because getSegment appends into the destination path.
                seg.reset()
                measures[k].getSegment(outStart, outEnd, seg, true)
                // Glow halo, then the strand itself, then the traveling fleck.
                drawPath(seg, pal.glow, alpha = 0.12f + 0.10f * pulse, style = glowLine, blendMode = BlendMode.Plus)
                drawPath(seg, pal.line, style = line)
                if (isSplash && t <= 1.1f) continue

                // Loop period in seconds; the splash and live modes run faster.
                val period = if (isSplash || live) 1.2f else 3f
                val u = ((t + k * 0.15f) % period) / period              // 0..1 loop
                val flecks = 2
                val fleckLen = len * 0.06f
                repeat(flecks) { i ->
                    val pos = if (i == 0) mid * (1f - u) else mid + (len - mid) * u
                    // Clamped to 0..len so the segment never asks for lengths outside the path.
                    val fs = max(0f, pos - fleckLen)
                    val fe = min(len, pos + fleckLen)
                    seg.reset()
                    measures[k].getSegment(fs, fe, seg, true)
                    // sin(πu) is 0 at both ends of the loop and peaks at 0.55, so the wrap of u
                    // back to 0 is invisible.
                    drawPath(seg, Color.White, sin(PI.toFloat() * u) * 0.55f, style = line, blendMode = BlendMode.Plus)
                }
            }

            // Gate bar under the flag.
            val barReveal = if (isSplash) easeOutCubic((t - 0.85f) / 0.35f) else 1f
            if (barReveal > 0f) {
                val shortW = lerp(0.50f, 0.80f, barReveal)
                // A wider stroke in the tile colour goes down first, cutting the bar free of the
                // strands it crosses.
                drawLine(pal.tileBottom, Offset(X(0.5f), Y(0.375f)), Offset(X(shortW), Y(0.375f)),
                    underlay.width, StrokeCap.Round)
                drawLine(pal.line, Offset(X(0.5f), Y(0.375f)), Offset(X(shortW), Y(0.375f)),
                    lineW, StrokeCap.Round)
            }

            // Gate dots.
            DOTS.forEachIndexed { i, d ->
                val order = d[2].toInt()
                val appearAt = when {
                    !isSplash -> 1f
                    // Matches the moment strand `order` finishes revealing (0.25 + order·0.07 +
                    // 0.75 s); a negative order waits until 1.2 s.
                    order >= 0 -> order * 0.07f + 0.25f + 0.75f
                    else -> 1.2f
                }
                // Starts 0.05 s early so the pop overlaps the strand finishing.
                val appear = if (isSplash) easeOutBack((t - appearAt + 0.05f) / 0.25f) else 1f
                if (appear <= 0f) return@forEachIndexed
                // Period 1.6 s; each dot is shifted 0.9 rad so the dots twinkle out of step.
                val twinkle = 0.5f + 0.5f * sin(t * 2f * PI.toFloat() / 1.6f - i * 0.9f)
                val r = tile * 0.024f * appear * (1f + 0.18f * twinkle * glowGain + 0.12f * pulse)
                val c = Offset(X(d[0]), Y(d[1]))
                // Alpha is capped at 1 while the size scale from appear is not.
                drawCircle(pal.glow, r * 2.4f, c, (0.18f * (0.5f + twinkle)) * appear.coerceAtMost(1f), blendMode = BlendMode.Plus)
                drawCircle(pal.line, r, c)
            }

            // Hub glow, sound flare, note — pop after the strands finish.
            if (flareIn > 0f) {
                val s = flareIn * (1f + 0.12f * pulse)
                val pivotX = 0.48f; val pivotY = 0.49f
                // Scale around the hub pivot.
                drawCircle(pal.glow, tile * 0.16f * s, Offset(X(pivotX), Y(pivotY)), 0.18f * pulse, blendMode = BlendMode.Plus)
                withTransform({
                    scale(s, s, pivot = Offset(X(pivotX), Y(pivotY)))
                }) {
                    // Same cut-out for the stem and flag, drawn before the note colour on top.
                    drawLine(pal.tileBottom, Offset(X(0.5f), Y(0.585f)), Offset(X(0.5f), Y(0.375f)), underlay.width, StrokeCap.Round)
                    drawPath(flag, pal.tileBottom, style = underlay)

                    val cx = 0.455f; val cy = 0.595f
                    withTransform({
                        rotate(degrees = -22f, pivot = Offset(X(cx), Y(cy)))
                    }) {
                        // Outline ring (slightly larger), then the solid note head.
                        drawOval(pal.tileBottom,
                            topLeft = Offset(X(cx) - tile * 0.052f - lineW, Y(cy) - tile * 0.038f - lineW),
                            size = Size((tile * 0.052f + lineW) * 2f, (tile * 0.038f + lineW) * 2f))
                        drawOval(pal.note,
                            topLeft = Offset(X(cx) - tile * 0.052f, Y(cy) - tile * 0.038f),
                            size = Size(tile * 0.052f * 2f, tile * 0.038f * 2f))
                    }
                    drawLine(pal.note, Offset(X(0.5f), Y(0.585f)), Offset(X(0.5f), Y(0.375f)), lineW * 1.15f, StrokeCap.Round)
                    drawPath(flag, pal.note, style = Stroke(lineW * 1.15f, cap = StrokeCap.Round))
                }
            }
        }
    }

    /** Tile-unit length from strand [k]'s start to its midpoint: half the measured strand. */
    private fun midLength(k: Int) = measures[k].length / 2f / tile

    private companion object {
        // Strand ends in tile units: each top run starts at TOP_END[k] on y = 0.355 - rIn, each
        // bottom run ends at BOT_END[k] on y = 0.645 + rOut. BOT_END[k] = 1 - TOP_END[3 - k] keeps
        // the mark point-symmetric about the centre and every strand the same length; the 0.06
        // stagger keeps neighbouring end dots apart.
        val TOP_END = floatArrayOf(0.64f, 0.70f, 0.76f, 0.82f)
        val BOT_END = floatArrayOf(0.18f, 0.24f, 0.30f, 0.36f)

        // Gate dots (x, y, order): one on each strand end, popping when strand `order` finishes,
        // and one on the gate bar's end (order -1, at 1.2 s when the bar is out).
        val DOTS = arrayOf(
            floatArrayOf(0.64f, 0.135f, 0f), floatArrayOf(0.70f, 0.185f, 1f),
            floatArrayOf(0.76f, 0.235f, 2f), floatArrayOf(0.82f, 0.285f, 3f),
            floatArrayOf(0.18f, 0.715f, 0f), floatArrayOf(0.24f, 0.765f, 1f),
            floatArrayOf(0.30f, 0.815f, 2f), floatArrayOf(0.36f, 0.865f, 3f),
            floatArrayOf(0.80f, 0.375f, -1f),
        )

        /** 0 at x <= 0, 1 at x >= 1; fast start, soft landing. */
        fun easeOutCubic(x: Float): Float {
            if (x <= 0f) return 0f
            if (x >= 1f) return 1f
            val u = 1f - x
            return 1f - u * u * u
        }

        /** 0 at x <= 0, 1 at x >= 1; overshoots to 1.1 near x = 0.58 before settling. */
        fun easeOutBack(x: Float): Float {
            if (x <= 0f) return 0f
            if (x >= 1f) return 1f
            val c1 = 1.70158f
            val u = x - 1f
            return 1f + (c1 + 1f) * u * u * u + c1 * u * u
        }
    }
}
