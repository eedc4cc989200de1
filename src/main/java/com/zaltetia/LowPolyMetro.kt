/*
 * Draws a metro car interior with four seated riders and a packet that hops along their phones.
 * The constructor bakes the ceiling, wall, window frames, bench, floor and rails into one EnvTri
 * array, plus the chamfered glass outlines. Each draw call paints that cabin, then animates the
 * streaks behind the clipped glass and the swinging handles. After that it works out one shared
 * pose phase and each rider's staggered flash, poses and draws the riders over their shadows, and
 * adds haloes, ring pulses and the bead trail. Halo and bead positions come from phoneAt, so the
 * rigs must be posed earlier in the same frame.
 */
package com.zaltetia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * remember keeps the same scene factory across recompositions.
 */
@Composable
fun LowPolyMetro(modifier: Modifier = Modifier) =
    LowPolyCanvas(modifier, remember { { w: Float, h: Float, s: Float -> MetroScene(w, h, s) } })

// ── Tuning ─────────────────────────────────────────────────────────────────
private const val BEAT_S = 0.6f
/**
 * Length of one full hop chain across all four riders, including the idle time after it.
 */
private const val CHAIN_S = 1.8f
/**
 * Number of grab handles drawn along the rail.
 */
private const val HANDLES = 5
/**
 * Delay between one rider's flash and the next; it is also the time one bead takes for one hop.
 */
private const val HOP_S = 0.33f
/**
 * Number of streaks drawn in each window.
 */
private const val STREAKS = 7

// ── Palette ─────────────────────────────────────────────────────────────────
private val CEILING = Color(0xFFFFF1DA)
private val LIGHT_STRIP = Color(0xFFFFF8E8)
private val WALL = Color(0xFFEAD7B8)
private val TEAL = Color(0xFF4FB3AA)
private val WOOD_LIGHT = Color(0xFFE2BC8A)
private val WOOD = Color(0xFFCFA16E)
private val WOOD_DARK = Color(0xFFB5844F)
private val FLOOR = Color(0xFFCDBFA8)
private val STREAK = Color(0xFFFFE7A0)
/**
 * Low alpha, so the shadows only tint the floor.
 */
private val SHADOW = Color(0x33503010)

// ── Four seated commuters, each with a phone in hand ────────────────────────
private val METRO_LOOKS = arrayOf(
    Look(
        skin = Color(0xFFF3D0B0), hair = Color(0xFF2B1A10),
        shirt = Color(0xFFF2C94C), pants = Color(0xFF4D6A7A), shoes = Color(0xFFFFFFFF),
        cans = Color(0xFFF4F4F4), hairStyle = Hair.LONG,
    ),
    Look(
        skin = Color(0xFF7B4A2E), hair = Color(0xFF120D0A),
        shirt = Color(0xFF4FC1B6), pants = Color(0xFF3B3A4A), shoes = Color(0xFFE6E6E6),
        cans = Color(0xFF22282F), hairStyle = Hair.SHORT,
    ),
    Look(
        skin = Color(0xFFC68B59), hair = Color(0xFF3D2416),
        shirt = Color(0xFFF08A6B), pants = Color(0xFF2F3D4A), shoes = Color(0xFF2A2F38),
        cans = Color(0xFFFFFFFF), hairStyle = Hair.BUN,
    ),
    Look(
        skin = Color(0xFFE8B48A), hair = Color(0xFFA0522D),
        shirt = Color(0xFF9CCB5E), pants = Color(0xFF5A4A3A), shoes = Color(0xFFF2F2F2),
        cans = Color(0xFF2A2F38), hairStyle = Hair.SHORT,
    ),
)

/**
 * Built on first access and then shared by every MetroScene; one figure per look, all seated with
 * a phone in hand.
 */
private val METRO_FIGS by lazy {
    // No gearColor argument is passed, so buildFrontFigure falls back to its default for gearColor.
    Array(METRO_LOOKS.size) { buildFrontFigure(METRO_LOOKS[it], seated = true, gear = Gear.PHONE_IN_HAND) }
}

/**
 * Low-poly metro car: four seated riders holding phones, streaks sliding past
 * the side windows, and a packet that hops from phone to phone.
 */
class MetroScene(private val w: Float, private val h: Float, dp: Float) : LowPolyScene {

    // Figures scale with the height alone, so riders keep their size however wide the car is.
    private val scale = h * 0.98f
    /**
     * Baseline that rig y offsets are added to.
     */
    private val ground = h * 0.975f
    private val seatY = h * 0.715f      // top of the seat
    private val frontY = h * 0.75f      // front edge of the seat
    private val floorY = h * 0.84f      // where the floor begins

    // Horizontal positions of the four riders.
    private val xs = FloatArray(4) { w * (0.16f + it * 0.227f) }

    // Grab handles hang along the upper handrail.
    private val railY = h * 0.085f

    // Three side windows; winX holds their left/right edge pairs.
    private val winY0 = h * 0.12f
    private val winY1 = h * 0.40f
    private val winX: FloatArray = f(
        w * 0.06f, w * 0.32f,
        w * 0.37f, w * 0.63f,
        w * 0.68f, w * 0.94f
    )

    /**
     * All cabin and figure shading uses the CABIN light, including the handles drawn in handles().
     */
    private val painter = FigurePainter(CABIN)
    /**
     * One bone-transform buffer per rider, refilled by poseSeated each frame.
     */
    private val rigs = Array(4) { FloatArray(FRONT_BONES * 6) }
    /**
     * Three (x, y, intensity) triples: the left cup, the right cup and the phone.
     */
    private val glows = FloatArray(9)
    /**
     * Per-rider flash level, recomputed at the start of each draw.
     */
    private val flash = FloatArray(4)

    /**
     * One scratch path shared by windows() and handles(); each shape resets it first.
     */
    private val path = Path()
    private val ring = Stroke(width = 1.5f * dp)
    /**
     * Only its width is read, as the strap line width.
     */
    private val strap = Stroke(width = 1.6f * dp)
    /**
     * Spans exactly the glass height, so each window shows the full gradient.
     */
    private val outside = Brush.verticalGradient(
        listOf(Color(0xFF6CC3BA), Color(0xFF3F8F95)), winY0, winY1
    )
    /**
     * Clear inside 65% of the radius, so only the edges darken.
     */
    private val vignette = Brush.radialGradient(
        0.65f to Color.Transparent, 1f to Color(0x38503010),
        center = Offset(w * 0.5f, h * 0.5f),
        radius = maxOf(w, h) * 0.75f
    )

    /**
     * Every still shape, in paint order.
     */
    private val cabin: Array<EnvTri>
    /**
     * Glass outlines, filled each frame under the streaks.
     */
    private val windowPaths: Array<Path>

    init {
        // Everything added below is painted in call order by drawEnv.
        val env = EnvBuilder(CABIN)

        // Ceiling band and centre light strip.
        env.poly(
            f(0f, 0f, w, 0f, w, h * 0.065f, 0f, h * 0.065f),
            CEILING, 0.30f
        )
        // Light strip inset 8% from each side, drawn flat over the ceiling band.
        env.flat(
            f(
                w * 0.08f, h * 0.018f, w * 0.92f, h * 0.018f,
                w * 0.92f, h * 0.04f, w * 0.08f, h * 0.04f
            ),
            LIGHT_STRIP
        )

        // Side wall: a jittered grid of triangles down to the seats.
        val wallX = Array(3) { layer ->
            FloatArray(8) { i -> w * i / 7f + if (i in 1..6) (hash(layer * 9 + i + 700) - 0.5f) * w / 7f * 0.5f else 0f }
        }
        // Three vertex rows from the ceiling band's bottom (0.065 of the height) down to seatY.
        // Only the middle row is jittered, by ±0.04 of the height, so the wall meets the ceiling
        // and the bench with straight edges. Interior columns move by up to a quarter of a cell.
        val wallY = Array(3) { layer ->
            FloatArray(8) { i -> val base = lerp(h * 0.065f, seatY, layer / 2f); if (layer == 1) base + (hash(i + 720) - 0.5f) * h * 0.08f else base }
        }
        // The face id seeds a small tilt of the normal's x, so the wall triangles vary in shade.
        grid(wallX, wallY) { tri, _, faceId ->
            env.tri(tri, WALL, ((hash(faceId + 730) - 0.5f) * 0.30f), -0.10f, 1.0f, 0.02f)
        }

        // Window frames.
        for (win in 0 until 3) {
            // Left and right edges of window win.
            val x0 = winX[win * 2]
            val x1 = winX[win * 2 + 1]
            // The frame is the glass rectangle grown by 0.016 of the height on each side, with
            // 0.04 cut corners; the glass itself uses a 0.03 cut.
            env.poly(
                chamfer(x0 - h * 0.016f, winY0 - h * 0.016f, x1 + h * 0.016f, winY1 + h * 0.016f, h * 0.04f),
                TEAL, 0.50f
            )
        }

        // Bench back slats in alternating wood tones.
        for (r in 0 until 14) {
            // Fourteen equal slats between 0.02 and 0.98 of the width, each inset 1 pixel per side
            // so thin gaps show between them.
            val l = lerp(w * 0.02f, w * 0.98f, r / 14f) + 1f
            val rr = lerp(w * 0.02f, w * 0.98f, (r + 1) / 14f) - 1f
            env.poly(
                f(l, h * 0.46f, rr, h * 0.46f, rr, seatY, l, seatY),
                if (r % 2 == 0) WOOD_LIGHT else WOOD,
                0.50f, 0f, -h * 0.030f
            )
        }
        // Seat top, a trapezoid from seatY to the front edge.
        env.poly(f(w * 0.01f, seatY, w * 0.99f, seatY, w * 0.995f, frontY, w * 0.005f, frontY), WOOD_LIGHT, 0.35f, 0f, -h * 0.010f)
        // Seat front, from the front edge down to the floor line.
        env.poly(f(w * 0.005f, frontY, w * 0.995f, frontY, w * 0.99f, floorY, w * 0.01f, floorY), WOOD_DARK, 0.40f)

        // Floor: a jittered grid of triangles down past the bottom edge.
        val fnX = Array(3) { layer ->
            FloatArray(6) { i -> w * i / 5f + if (i in 1..4) (hash(layer * 11 + i + 750) - 0.5f) * w * 0.08f else 0f }
        }
        // Rows are evenly spaced from the floor line to 2 pixels past the bottom, with no vertical
        // jitter.
        val fnY = Array(3) { layer -> FloatArray(6) { i -> lerp(floorY, h + 2f, layer / 2f) } }
        // Floor normals lean away from the viewer (y −0.70), with a per-face x tilt of ±0.20.
        grid(fnX, fnY) { tri, _, faceId ->
            env.tri(tri, FLOOR, (hash(faceId + 760) - 0.5f) * 0.40f, -0.70f, 0.70f, 0.03f)
        }
        // Teal trim along the floor edge.
        env.poly(f(0f, floorY, w, floorY, w, floorY + h * 0.012f, 0f, floorY + h * 0.012f), TEAL, 0.30f)

        // Upper handrail and the two vertical poles.
        env.poly(f(0f, railY - h * 0.008f, w, railY - h * 0.008f, w, railY + h * 0.008f, 0f, railY + h * 0.008f), TEAL, 0.90f)
        // Two poles, at 2.5% and 97.5% of the width.
        for (gx in f(w * 0.025f, w * 0.975f)) {
            // Each pole is 0.02 of the height wide and runs the full height, over the rail.
            env.poly(f(gx - h * 0.010f, 0f, gx + h * 0.010f, 0f, gx + h * 0.010f, h, gx - h * 0.010f, h), TEAL, 1.10f)
        }

        // Built only after every shape above has been added.
        cabin = env.build()
        // Glass outlines are the window rectangles themselves, not grown like the frames, so the
        // frames show as a border around them.
        windowPaths = Array(3) { win -> triPath(chamfer(winX[win * 2], winY0, winX[win * 2 + 1], winY1, h * 0.030f)) }
    }

    /**
     * Returns the eight corners of the rectangle with each corner cut by c, clockwise from the
     * top-left cut. The cuts only stay separate while c is at most half the width and half the
     * height.
     */
    private fun chamfer(x0: Float, y0: Float, x1: Float, y1: Float, c: Float): FloatArray = f(
        x0 + c, y0, x1 - c, y0, x1, y0 + c, x1, y1 - c,
        x1 - c, y1, x0 + c, y1, x0, y1 - c, x0, y0 + c
    )

    /**
     * Draws in this order: cabin, windows, handles, shadows and figures, haloes and pulses, bead
     * trail, then the vignette over all of it.
     */
    override fun draw(ds: DrawScope, t: Float) {
        ds.drawEnv(cabin)
        windows(ds, t)
        handles(ds, t)

        // Shared timing; each rider's flash starts 0.33 s after the previous one
        // within a 1.8 s cycle.
        val wave = t * 5.2359877f
        // 1 at each 0.6 s beat, exp(−1.8) ≈ 0.17 at 0.3 s, and about 0.03 just before the next
        // beat.
        val settle = (t % BEAT_S).let { phase -> exp(-phase * 6.0f) }
        // Time into the 1.8 s chain.
        val pulse = (t % CHAIN_S)
        for (i in 0 until 4) {
            // At pulse 0.5, rider 0 has p = 0.5 and flash e^−2.5 ≈ 0.08, rider 1 has p = 0.17 and
            // flash ≈ 0.43, and riders 2 and 3 stay at 0. Rider 3 starts at 0.99 s.
            val p = pulse - i * HOP_S
            flash[i] = if (p < 0f) 0f else exp(-p * 5.0f)
        }

        // Poses every rig and draws every shadow first, so later riders never have a shadow over
        // them.
        for (i in 0 until 4) {
            poseSeated(rigs[i], wave, settle, i)
            // Shadow oval 0.26 × scale wide, centred on the rider.
            ds.drawOval(SHADOW, Offset(xs[i] - scale * 0.13f, ground - scale * 0.015f), Size(scale * 0.26f, scale * 0.03f))
        }
        // Glow points per rider: the two ear cups on the head bone and the phone.
        val gear = Gear.PHONE_IN_HAND
        // The cups glow at a base of 0.2 plus the flash. The phone uses the flash alone, so it is
        // dark until its rider's turn.
        for (i in 0 until 4) {
            val r = rigs[i]
            val glow = 0.2f + flash[i] * 0.8f
            glows[0] = rigX(r, F_HEAD, -F_CUP_X, F_CUP_Y); glows[1] = rigY(r, F_HEAD, -F_CUP_X, F_CUP_Y); glows[2] = glow
            glows[3] = rigX(r, F_HEAD, F_CUP_X, F_CUP_Y); glows[4] = rigY(r, F_HEAD, F_CUP_X, F_CUP_Y); glows[5] = glow
            glows[6] = rigX(r, phoneBone(gear), phoneX(gear), phoneY(gear))
            glows[7] = rigY(r, phoneBone(gear), phoneX(gear), phoneY(gear)); glows[8] = flash[i] * 1.2f
            // The count 3 tells the painter to use all three triples.
            painter.draw(ds, METRO_FIGS[i], r, xs[i], ground, scale, glows, 3, glow)
        }

        // Halos on the glow points, plus a ring pulse from each phone once its flash has started.
        val radius = scale * 0.018f
        for (i in 0 until 4) {
            val r = rigs[i]
            val glow = 0.2f + flash[i] * 0.8f
            // side takes −1 and 1, the same cup points fed to the painter above.
            for (side in -1..1 step 2) {
                ds.halo(Offset(xs[i] + rigX(r, F_HEAD, side * F_CUP_X, F_CUP_Y) * scale, ground + rigY(r, F_HEAD, side * F_CUP_X, F_CUP_Y) * scale), scale * 0.026f, glow)
            }
            // Read after this frame's pose, so the halo sits on the drawn phone.
            val tip = phoneAt(i)
            ds.halo(tip, radius * 1.3f, flash[i] * 1.4f)
            val p = pulse - i * HOP_S
            // A rider's ring appears only once its turn in the chain has begun; progress is the
            // time since then over 0.45 s.
            if (p >= 0f) ds.ringPulse(tip, radius, p / 0.45f, ring)
        }
        // Drawn after the haloes, so the beads stay on top.
        chainPacket(ds, pulse, radius)

        // Vignette over the whole scene.
        ds.drawRect(vignette)
    }

    /**
     * Maps rider i's phone point from rig space to the view, in the same way the figure is placed.
     * It reads rigs[i], so it is only current after poseSeated has run this frame.
     */
    private fun phoneAt(i: Int): Offset {
        val gear = Gear.PHONE_IN_HAND
        val r = rigs[i]
        return Offset(
            xs[i] + rigX(r, phoneBone(gear), phoneX(gear), phoneY(gear)) * scale,
            ground + rigY(r, phoneBone(gear), phoneX(gear), phoneY(gear)) * scale
        )
    }

    // A trail of beads travelling along arcs from one rider's phone to the next.
    private fun chainPacket(ds: DrawScope, pulse: Float, r: Float) {
        // Hops completed: 0 to 3 over the first 0.99 s, three hops for four riders. For the rest
        // of the 1.8 s cycle no beads are drawn.
        val travel = pulse / HOP_S
        if (travel >= 3f) return
        // Eleven beads drawn from the tail (b = 10) to the head (b = 0), so the head ends up on
        // top.
        for (b in 10 downTo 0) {
            // Each bead lags its leader by 0.09 of a hop; beads that have not started yet are
            // skipped.
            val bead = travel - b * 0.09f
            if (bead < 0f) continue
            // link picks the pair of riders link and link + 1. At bead 1.4, link is 1 and frac is
            // 0.4, so the bead is 40% of the way from rider 1 to rider 2.
            val link = bead.toInt().coerceAtMost(2)
            val frac = bead - link
            val a = phoneAt(link)
            val z = phoneAt(link + 1)
            // Control point midway between the phones, 0.09 × scale above the higher one.
            val arc = Offset((a.x + z.x) * 0.5f, minOf(a.y, z.y) - scale * 0.09f)
            val bx = quadBezier(a.x, arc.x, z.x, frac); val by = quadBezier(a.y, arc.y, z.y, frac)
            // Beads ramp in by smooth(bead / 0.30). The 1 − b/11 factor makes each one fainter
            // down the trail, from 1 at the head to 1/11 at the tail.
            val fade = smooth(bead / 0.30f) * (1f - b / 11f)
            // Radius shrinks by 5.5% per bead, to 0.45 × r for the last; only the head gets the
            // head flag.
            ds.packetDot(Offset(bx, by), r * (1f - b * 0.055f), fade, b == 0)
        }
    }

    /**
     * Each window is filled with the gradient, then streaks and glare are drawn under a clip that
     * is undone after that window.
     */
    private fun windows(ds: DrawScope, t: Float) {
        for (win in 0 until 3) {
            val x0 = winX[win * 2]
            val x1 = winX[win * 2 + 1]
            ds.drawPath(windowPaths[win], outside)
            // Streaks sliding past the glass, clipped to the window.
            val dc = ds.drawContext
            val sz = dc.size
            // Saving before the clip lets restore drop it, so later windows and the rest of the
            // scene are not clipped.
            dc.canvas.save()
            try {
                // Clips to the window's bounding rectangle; the glass's chamfered corners are not
                // part of the clip.
                dc.transform.clipRect(x0, winY0, x1, winY1)
                for (i in 0 until STREAKS) {
                    val speed = w * 1.4f
                    // u runs from 1.3 to −0.3 of the width as the sum grows, so streaks move left
                    // at 1.4 widths per second and wrap every 1.6/1.4 ≈ 1.14 s. u does not depend
                    // on win, so a streak lines up across all three windows.
                    val u = (w * 1.3f - (t * speed + hash(i + 800) * w * 1.6f) % (w * 1.6f))
                    // Each streak sits at a fixed height between 20% and 80% of the glass.
                    val v = lerp(winY0, winY1, 0.2f + hash(i + 810) * 0.6f)
                    // Streak length is 0.06 to 0.12 of the width.
                    val len = w * (0.06f + hash(i + 820) * 0.06f)
                    val tip = h * 0.012f
                    path.reset()
                    // A flat hexagon with pointed ends, tip high at its widest.
                    path.moveTo(u, v); path.lineTo(u + tip, v - tip); path.lineTo(u + len - tip, v - tip)
                    path.lineTo(u + len, v); path.lineTo(u + len - tip, v + tip); path.lineTo(u + tip, v + tip); path.close()
                    // Plus blending brightens the glass under each streak.
                    ds.drawPath(path, STREAK, 0.55f, blendMode = BlendMode.Plus)
                }
                // Faint glare band near the top of the glass.
                ds.drawRect(Color.White, Offset(x0, winY0 + (winY1 - winY0) * 0.12f), Size(x1 - x0, (winY1 - winY0) * 0.10f), alpha = 0.12f)
            } finally { dc.canvas.restore(); dc.size = sz }
        }
    }

    /**
     * Each handle hangs on a strap from the rail and swings as a small pendulum, with its triangle
     * rotated by the same angle.
     */
    private fun handles(ds: DrawScope, t: Float) {
        // Strap length from the rail to the handle's top.
        val swing = h * 0.11f
        val col = Color(0xFF3D8F88)
        for (k in 0 until HANDLES) {
            // Five handles spaced evenly from 0.12 to 0.88 of the width (k / 4 for k = 0..4).
            val x = lerp(w * 0.12f, w * 0.88f, k / 4f)
            // Swing of up to ±0.16 rad; each handle lags the one before by 0.35 rad, so they
            // ripple along the rail.
            val a = 0.16f * sin(t * 1.3f + k * 0.35f)
            // The angle is measured from straight down: sin moves the strap end sideways and cos
            // moves it down, so at a = 0 the strap hangs vertically.
            val sx = x + swing * sin(a); val sy = railY + swing * cos(a)
            ds.drawLine(col, Offset(x, railY), Offset(sx, sy), strokeWidth = strap.width)
            // Triangular handle rotated with the strap's swing angle.
            val hw = h * 0.028f; val hh = h * 0.035f
            // Rotates the local (u, v) point by a about the strap end, so the handle tilts with
            // the strap.
            val ca = cos(a); val sa = sin(a)
            fun tx(u: Float, v: Float) = sx + u * ca - v * sa
            fun ty(u: Float, v: Float) = sy + u * sa + v * ca
            // Left half of the handle, shaded as facing left.
            path.reset(); path.moveTo(tx(0f, 0f), ty(0f, 0f)); path.lineTo(tx(-hw, hh), ty(-hw, hh)); path.lineTo(tx(0f, hh), ty(0f, hh)); path.close()
            ds.drawPath(path, CABIN.shade(TEAL, -0.5f, -0.3f, 0.8f))
            // Right half, shaded as facing right, so the handle reads as two lit faces.
            path.reset(); path.moveTo(tx(0f, 0f), ty(0f, 0f)); path.lineTo(tx(0f, hh), ty(0f, hh)); path.lineTo(tx(hw, hh), ty(hw, hh)); path.close()
            ds.drawPath(path, CABIN.shade(TEAL, 0.5f, -0.3f, 0.8f))
        }
    }
}
