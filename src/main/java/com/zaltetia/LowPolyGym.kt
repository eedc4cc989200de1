/*
 * Builds a still gym backdrop once and animates three front-facing lifters over it. The
 * constructor bakes the walls, window, ray fan, planked floor and mats into one EnvTri array in
 * back-to-front order. It keeps the light beams as separate paths, because their alpha changes
 * every frame. Each draw call paints the backdrop, beams and rising dust, poses all three rigs
 * from the clock, draws every shadow before any figure, then places glows, haloes and packet arcs
 * at points on each rig's head and gear bone. One one-second cycle drives both the figures' glow
 * and the packets that the middle figure sends to the other two.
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

// Three flat-shaded lifters with dumbbells in a gym.

@Composable
fun LowPolyGym(modifier: Modifier = Modifier) =
    LowPolyCanvas(modifier, remember { { w: Float, h: Float, s: Float -> GymScene(w, h, s) } })

// ── Tuning ─────────────────────────────────────────────────────────────────
private const val REP_S = 2.0f      // one lift
/**
 * Length of the packet cycle; flight and arrival flash both repeat on this period.
 */
private const val BEAT_S = 1.0f
/**
 * Packets are in flight for the first 0.6 s of each cycle and land at 0.6.
 */
private const val FLIGHT_S = 0.6f
/**
 * Number of dust motes drifting up through the window light.
 */
private const val MOTES = 18

// ── Palette, shared across the locals below ────────────────────────────────
private val WALL = Color(0xFFF7D9A2)
private val WAINSCOT = Color(0xFFB9D98A)
private val WOOD_DARK = Color(0xFF8A5530)
private val WOOD = arrayOf(Color(0xFFD59A5E), Color(0xFFE0AE74), Color(0xFFC98A50), Color(0xFFE6B880))
private val FRAME = Color(0xFFB9794A)
private val BEAM = Color(0xFFFFF4C8)
private val MOTE = Color(0xFFFFF8E0)
/**
 * Semi-transparent, so shadows and the vignette tint what lies under them rather than hide it.
 */
private val SHADOW = Color(0x40703A10)

// ── Three people, one session ───────────────────────────────────────────────
private val GYM_LOOKS = arrayOf(
    Look(
        skin = Color(0xFFF1C6A0), hair = Color(0xFF7A4B2A),
        shirt = Color(0xFFFFB547), pants = Color(0xFF3F4A5C), shoes = Color(0xFFFFFFFF),
        cans = Color(0xFF2A2F38), hairStyle = Hair.BUN,
    ),
    Look(
        skin = Color(0xFFA86B47), hair = Color(0xFF1C1410),
        shirt = Color(0xFF8CCB5E), pants = Color(0xFF2F3D4A), shoes = Color(0xFFF2F2F2),
        cans = Color(0xFFF4F4F4), hairStyle = Hair.SHORT,
    ),
    Look(
        skin = Color(0xFFD9A27A), hair = Color(0xFFC7922F),
        shirt = Color(0xFFF08A6B), pants = Color(0xFF4A3F5C), shoes = Color(0xFF2A2F38),
        cans = Color(0xFF2A2F38), hairStyle = Hair.LONG,
    ),
)

// Dumbbell plate color, one per lifter.
private val GYM_PLATES = arrayOf(
    Color(0xFF4FC1B6), Color(0xFFF2C94C), Color(0xFFA8CC44),
)

/**
 * Mat colours, indexed by figure the same way as figureXs.
 */
private val GYM_MATS = arrayOf(Color(0xFF4FC1B6), Color(0xFFA8CC44), Color(0xFFF28C6B))

/**
 * Built on first access and then shared by every GymScene. Figure i takes GYM_LOOKS[i] and
 * GYM_PLATES[i], so GYM_PLATES must be at least as long as GYM_LOOKS.
 */
private val GYM_FIGS by lazy {
    // Each figure is built standing (seated = false) and carrying dumbbells; draw() uses
    // Gear.DUMBBELLS again to find the phone point, so the two must agree.
    Array(GYM_LOOKS.size) { buildFrontFigure(GYM_LOOKS[it], seated = false, gear = Gear.DUMBBELLS, gearColor = GYM_PLATES[it]) }
}

// GymScene — low-poly gym (jagged wall bands, bright window with light beams, ray fan on the
// right wall, plank floor with mats) and three figures exchanging packets.
class GymScene(private val viewWidth: Float, private val viewHeight: Float, dp: Float) : LowPolyScene {
    /**
     * Top of the floor; the wall bands fill everything above it.
     */
    private val floorY = viewHeight * 0.70f
    /**
     * Centre x of each figure and of its mat and shadow.
     */
    private val figureXs = f(viewWidth * 0.20f, viewWidth * 0.50f, viewWidth * 0.80f)
    /**
     * One scale for all three figures; rig coordinates are multiplied by it and added to the
     * figure's x and to ground.
     */
    private val figureScale = viewHeight * 0.56f
    /**
     * Baseline of the figures; rig y values are offsets from it.
     */
    private val ground = viewHeight * 0.95f
    /**
     * Index of the figure that sends packets; every other index receives one.
     */
    private val host = 1
    /**
     * Window rectangle, which is also where the beams start and the motes drift; its width is 0.39
     * of the view.
     */
    private val wallLeft = viewWidth * 0.05f; private val wallRight = viewWidth * 0.44f
    private val wallTop = viewHeight * 0.07f; private val wallBottom = viewHeight * 0.47f

    /**
     * All still triangles, drawn in the order they were added in init.
     */
    private val room: Array<EnvTri>
    /**
     * Kept out of room because their alpha is animated in draw().
     */
    private val beams: Array<Path>
    private val painter = FigurePainter(SUNNY)
    /**
     * One bone-transform buffer per figure, refilled by posePress every frame before anything
     * reads it.
     */
    private val rigs = Array(3) { FloatArray(FRONT_BONES * 6) }
    /**
     * Two (x, y, intensity) triples, one for each ear cup, refilled for each figure.
     */
    private val glows = FloatArray(6)
    /**
     * Outline used for every ring pulse.
     */
    private val ring = Stroke(width = 1.5f * dp)
    /**
     * Clear inside 65% of the radius, shading only the corners and edges.
     */
    private val vignette = Brush.radialGradient(
        0.65f to Color.Transparent, 1.0f to Color(0x40703A10),
        center = Offset(viewWidth / 2f, viewHeight * 0.5f), radius = maxOf(viewWidth, viewHeight) * 0.75f
    )

    /**
     * Order of the calls below is paint order: later pieces overlap earlier ones.
     */
    init {
        val e = EnvBuilder(SUNNY)

        // walls — thin-cell jagged bands
        wallMesh(e, 0f, viewHeight * 0.52f, WALL, seed = 1)        // upper wall
        // Lower band from there to floorY, so the two bands meet with no gap.
        wallMesh(e, viewHeight * 0.52f, floorY, WAINSCOT, seed = 2) // wainscot

        // ── window: bright panes, sun spot, sill shadows, frame ──
        val tones = arrayOf(Color(0xFFFFF7DD), Color(0xFFFFEFC2), Color(0xFFFFF3CF), Color(0xFFFFE9B0))
        // Centre of the window; the mullion and transom cross here and split it into four panes.
        val wcx = (wallLeft + wallRight) / 2f; val wcy = (wallTop + wallBottom) / 2f
        // 4 panes
        e.flat(f(wallLeft, wallTop, wcx, wallTop, wcx, wcy), tones[0])
        e.flat(f(wallLeft, wallTop, wcx, wcy, wallLeft, wcy), tones[1])
        e.flat(f(wcx, wallTop, wallRight, wallTop, wallRight, wcy), tones[2])
        e.flat(f(wcx, wallTop, wallRight, wcy, wcx, wcy), tones[1])
        e.flat(f(wallLeft, wcy, wcx, wcy, wcx, wallBottom), tones[3])
        e.flat(f(wallLeft, wcy, wcx, wallBottom, wallLeft, wallBottom), tones[2])
        e.flat(f(wcx, wcy, wallRight, wcy, wallRight, wallBottom), tones[1])
        e.flat(f(wcx, wcy, wallRight, wallBottom, wcx, wallBottom), tones[3])
        // sun highlight blob in upper-left pane
        e.poly(discPts(wallLeft + (wcx - wallLeft) * 0.4f, wallTop + (wcy - wallTop) * 0.45f,
            viewHeight * 0.035f, viewHeight * 0.035f, 7), Color(0xFFFFF0B0), 0.4f)
        // window sill shadow band (jagged)
        val sillY = wallBottom - (wallBottom - wallTop) * 0.32f
        // Three greens cycled per tooth, so adjacent triangles never share a colour.
        val sh = arrayOf(Color(0xFFA8D46A), Color(0xFF8CC255), Color(0xFFB5DC7A))
        // sx is the left edge of the current tooth and si its index, which also seeds the hashes.
        var sx = wallLeft; var si = 0
        // Each step moves 0.22 to 0.34 of the window width for hash values in 0..1, and the last
        // step is clamped to wallRight. So the band has three to five teeth, and it always ends
        // because each step moves right.
        while (sx < wallRight) {
            val nx = minOf(wallRight, sx + (wallRight - wallLeft) * (0.22f + hash(si + 300) * 0.12f))
            // Peak x of the tooth, 30% to 70% of the way across it.
            val horiz = lerp(sx, nx, 0.3f + hash(si + 310) * 0.4f)
            // Peak height, 15% to 60% of the way from the sill line down to the window bottom.
            val shY = lerp(sillY, wallBottom, 0.15f + hash(si + 320) * 0.45f)
            // Two triangles meet at the peak; their normals tilt left and right, so each tooth
            // shows a light side and a dark side.
            e.tri(f(sx, wallBottom, horiz, shY, horiz, wallBottom), sh[si % 3], -0.5f, -0.5f, 0.7f)
            e.tri(f(horiz, wallBottom, horiz, shY, nx, wallBottom), sh[(si + 1) % 3], 0.4f, -0.5f, 0.75f)
            sx = nx; si++
        }
        // frame strips around the window + muntins
        val fr = viewHeight * 0.018f
        // Top strip, a trapezoid flaring out by fr above the window.
        e.poly(f(wallLeft - fr, wallTop - fr, wallRight + fr, wallTop - fr, wallRight, wallTop, wallLeft, wallTop), FRAME, 0.8f)
        // Bottom strip flares 1.6 times as far down, making a deeper sill than the top.
        e.poly(f(wallLeft, wallBottom, wallRight, wallBottom, wallRight + fr, wallBottom + fr * 1.6f, wallLeft - fr, wallBottom + fr * 1.6f), FRAME, 0.8f)
        // Left strip; its corners meet the top and bottom strips.
        e.poly(f(wallLeft - fr, wallTop - fr, wallLeft, wallTop, wallLeft, wallBottom, wallLeft - fr, wallBottom + fr * 1.6f), FRAME, 0.8f)
        // Right strip, mirroring the left.
        e.poly(f(wallRight, wallTop, wallRight + fr, wallTop - fr, wallRight + fr, wallBottom + fr * 1.6f, wallRight, wallBottom), FRAME, 0.8f)
        // Vertical bar 0.8 × fr wide through the window centre.
        e.poly(f(wcx - fr * 0.4f, wallTop, wcx + fr * 0.4f, wallTop, wcx + fr * 0.4f, wallBottom, wcx - fr * 0.4f, wallBottom), FRAME, 0.6f) // mullion
        // Horizontal bar through the centre, the same width.
        e.poly(f(wallLeft, wcy - fr * 0.4f, wallRight, wcy - fr * 0.4f, wallRight, wcy + fr * 0.4f, wallLeft, wcy + fr * 0.4f), FRAME, 0.6f)

        // ── ray fan on the right wall ──
        val fanX = viewWidth * 0.95f  // fan centre
        // Hub centre, 0.10 of the view height above the floor line.
        val fanY = floorY - viewHeight * 0.10f
        val ray = arrayOf(Color(0xFF7DB84A), Color(0xFF9CCB5E), Color(0xFF6AA63E))
        // Seven rays; r = 0 points at −0.15π (up and right) and r = 6 at −0.85π (up and left),
        // because negative angles point up when y grows downward.
        for (r in 0 until 7) {
            // Ray length is 0.13 to 0.19 of the view height, so the tips are ragged.
            val L = viewHeight * (0.13f + hash(400 + r) * 0.06f)
            val ang = (r * 0.7f / 6f + 0.15f) * -Math.PI.toFloat()   // fan upward into the wall
            val ptX = fanX + cos(ang) * L; val ptY = fanY + sin(ang) * L
            val hw = viewHeight * 0.012f
            // Each ray is a thin triangle, 2 × hw wide at the hub. Its normal's x follows
            // cos(ang), so left- and right-leaning rays shade differently.
            e.tri(f(fanX - hw, fanY, ptX, ptY, fanX + hw, fanY), ray[r % 3], cos(ang) * 0.6f, -0.5f, 0.7f)
        }
        // Drawn after the rays. It spans floorY−0.11H to floorY+0.01H and so covers their bases at
        // fanY.
        e.poly(f(fanX - viewHeight * 0.05f, floorY - viewHeight * 0.11f, fanX + viewHeight * 0.05f,
            floorY - viewHeight * 0.11f, fanX + viewHeight * 0.038f, floorY + viewHeight * 0.01f, fanX - viewHeight * 0.038f,
            floorY + viewHeight * 0.01f), Color(0xFFE07A4F), 0.9f) // hub

        // ── floor: base, plank bands, rail, mats ──
        e.flat(f(0f, floorY, viewWidth, floorY, viewWidth, viewHeight + 2f, 0f, viewHeight + 2f), WOOD_DARK)
        // Band edges from the floor line down past the bottom edge; the bands grow deeper toward
        // the viewer.
        val b0 = floorY; val b1 = viewHeight * 0.75f; val b2 = viewHeight * 0.81f; val b3 = viewHeight * 0.89f; val b4 = viewHeight + 2f
        // Five edges give four plank bands.
        val edges = f(b0, b1, b2, b3, b4)
        // The dark base drawn just before shows through the 1-pixel insets on every side, and
        // reads as seams between planks.
        for (bi in 0 until edges.size - 1) {
            // Each band is inset by 1 pixel top and bottom.
            val yt = edges[bi] + 1f; val yb = edges[bi + 1] - 1f
            // Each band starts up to 0.3 of the width left of the edge, so plank joints do not
            // line up from band to band.
            var px = -viewWidth * 0.3f * hash(500 + bi); var pi = 0
            // Planks are added until one passes the right edge.
            while (px < viewWidth) {
                // Plank lengths run from 0.22 to 0.38 of the view width.
                val nx = px + viewWidth * (0.22f + hash(510 + bi * 13 + pi) * 0.16f)
                // The band index offsets the tone, so planks stacked at the same position still
                // differ.
                val col = WOOD[(bi + pi) % WOOD.size]
                // Per-plank shade offset within ±0.125.
                val lum = (hash(520 + bi * 7 + pi) - 0.5f) * 0.25f
                // The two halves' normals differ in x by 0.2, so each plank splits into a lighter
                // and a darker triangle along its diagonal.
                e.tri(f(px + 1f, yt, nx - 1f, yt, nx - 1f, yb), col, lum + 0.1f, -0.8f, 0.6f)
                e.tri(f(px + 1f, yt, nx - 1f, yb, px + 1f, yb), col, lum - 0.1f, -0.75f, 0.65f)
                px = nx; pi++
            }
        }
        // Rail strip 0.02 high that ends 1 pixel below floorY, covering the join of wainscot and
        // floor.
        e.poly(f(0f, floorY - viewHeight * 0.02f, viewWidth, floorY - viewHeight * 0.02f, viewWidth, floorY + 1f, 0f, floorY + 1f), Color(0xFFB07A4A), 0.4f) // rail
        // mats for the three
        for (m in 0 until 3) {
            // Each mat is centred under its figure.
            val mx = figureXs[m]
            // Half-width of the mat's near edge; its far edge is 0.9 of that, giving a trapezoid
            // in perspective.
            val w = viewWidth * 0.13f
            // Runs from 0.045 of the view height above ground to 0.03 below it, so the figure's
            // feet land on it.
            e.poly(f(mx - w * 0.9f, ground - viewHeight * 0.045f, mx + w * 0.9f, ground - viewHeight * 0.045f,
                mx + w, ground + viewHeight * 0.03f, mx - w, ground + viewHeight * 0.03f), GYM_MATS[m], 0.5f)
        }

        // Built after every piece has been added.
        room = e.build()

        // light beams
        beams = Array(3) { i ->
            val top0 = lerp(wallLeft, wallRight, 0.03f + i / 3f)
            // Right top corner of the same third.
            val top1 = lerp(wallLeft, wallRight, (i + 1) / 3f - 0.03f)
            // The tops start 0.2 of the way down the window. The bottoms reach the view's lower
            // edge shifted right by 0.38 and 0.3 of the width, so each beam slants right and
            // widens by 0.08 of the width.
            triPath(f(top0, wallTop + (wallBottom - wallTop) * 0.2f, top1,
                wallTop + (wallBottom - wallTop) * 0.2f, top1 + viewWidth * 0.38f, viewHeight, top0 + viewWidth * 0.3f, viewHeight))
        }
    }

    // wall band: jagged triangle cells via shared-vertex grid
    private fun wallMesh(e: EnvBuilder, y0: Float, y1: Float, base: Color, seed: Int) {
        // A 6 × 2 cell grid: 7 × 3 vertices and 24 triangles per band.
        val cols = 6; val rows = 2
        val xs = Array(rows + 1) { FloatArray(cols + 1) }; val ys = Array(rows + 1) { FloatArray(cols + 1) }
        for (i in 0..rows) for (j in 0..cols) {
            // Only interior columns are jittered, by up to ±0.25 of a cell width, so the band
            // still spans the full view width.
            val jx = if (j in 1 until cols) (hash(seed * 50 + i * 9 + j) - 0.5f) * viewWidth / cols * 0.5f else 0f
            xs[i][j] = viewWidth * j / cols + jx
            // Only the middle row is jittered, by up to ±0.15 of the band height. The top and
            // bottom rows stay straight, so stacked bands meet exactly.
            val jy = if (i in 1 until rows) (hash(seed * 70 + i * 5 + j) - 0.5f) * (y1 - y0) * 0.3f else 0f
            ys[i][j] = y0 + (y1 - y0) * i / rows + jy
        }
        // The face id seeds a normal tilt of up to ±0.15 in x, giving each triangle its own shade;
        // the seed term keeps the two bands from repeating.
        grid(xs, ys) { t, _, faceId -> e.tri(t, base, ((hash(faceId + seed) - 0.5f) * 0.3f), -0.15f, 1f, 0.02f) }
    }

    /**
     * Paints the backdrop, then beams, motes, shadows, figures, haloes, packets and finally the
     * vignette. The rigs are posed before anything reads them.
     */
    override fun draw(ds: DrawScope, t: Float) {
        // The backdrop covers the whole view, so no clear is needed.
        ds.drawEnv(room)
        for (b in beams.indices)
            // Beam alpha swings between 0.08 and 0.18; each beam is 1.9 rad out of phase with the
            // next.
            ds.drawPath(beams[b], BEAM, 0.13f + sin(t * 0.7f + b * 1.9f) * 0.05f)

        // Each mote's rise phase is (speed · t + offset) mod 1, with speed 0.02 to 0.04 per
        // second, so one trip takes 25 to 50 s.
        for (i in 0 until MOTES) {   // dust motes
            // Fixed base x, from the window's left edge to 0.3 of the width past its right edge.
            val mx = lerp(wallLeft, wallRight + viewWidth * 0.3f, hash(600 + i))
            // The mote rises from 0.95 of the height at phase 0 to the window top at phase 1, then
            // wraps to the bottom.
            val my = lerp(viewHeight * 0.95f, wallTop, (t * (0.02f + hash(610 + i) * 0.02f) + hash(620 + i)) % 1f)
            // Gentle sideways sway of ±0.01 of the width.
            val sway = sin(t * 0.8f + i) * viewWidth * 0.01f
            // x moves right by 0.25 of the width per view height below the window top, following
            // the beams' slant. Alpha is 0.5 · sin(phase · π), which is zero at both ends of a
            // trip, so the wrap is never seen.
            ds.drawCircle(MOTE, (hash(630 + i) + 0.6f) * viewHeight * 0.004f, Offset(mx + (my - wallTop) / viewHeight * viewWidth * 0.25f + sway, my), alpha = 0.5f * sin(((t * (0.02f + hash(610 + i) * 0.02f) + hash(620 + i)) % 1f) * Math.PI.toFloat()), blendMode = BlendMode.Plus)
        }

        // One-second cycle: packets travel from the host to the others until 0.6,
        // then each receiver flashes (ring + halo) for a while; the host pulses until 0.35.
        val cycle = t % BEAT_S
        // Time since the last landing at 0.6 s. At cycle 0.2 it is 0.2 + 1 − 0.6 = 0.6, carried
        // over from the previous cycle; at cycle 0.8 it is 0.2.
        val flash = if (cycle < FLIGHT_S) cycle + 1f - FLIGHT_S else cycle - FLIGHT_S
        // 1 at landing, exp(−1) ≈ 0.37 after 0.2 s.
        val hit = exp(-flash * 5f)
        // The figures' glow runs from 1.0 at landing down toward a floor of 0.2.
        val glow = 0.2f + 0.8f * hit

        // Lift phase advances π per second, 2π every 2 s. All three rigs get the same phase, so
        // the lifters move in unison.
        val a = t * Math.PI.toFloat()
        // Poses every rig and draws every shadow first, so no later figure is covered by a shadow.
        for (m in 0 until 3) {
            posePress(rigs[m], a, hit)
            // Flat oval 0.34 × scale wide, centred on the figure's x at ground.
            ds.drawOval(SHADOW, Offset(figureXs[m] - figureScale * 0.17f, ground - figureScale * 0.02f), Size(figureScale * 0.34f, figureScale * 0.04f))
        }
        // Second pass draws the figures over all the shadows.
        for (m in 0 until 3) {
            val fig = rigs[m]
            // These are the left and right ear cups on the head bone. The same points place the
            // ear-cup haloes below.
            glows[0] = rigX(fig, F_HEAD, -F_CUP_X, F_CUP_Y); glows[1] = rigY(fig, F_HEAD, -F_CUP_X, F_CUP_Y); glows[2] = glow
            glows[3] = rigX(fig, F_HEAD, F_CUP_X, F_CUP_Y); glows[4] = rigY(fig, F_HEAD, F_CUP_X, F_CUP_Y); glows[5] = glow
            // The count 2 tells the painter to use both triples in glows.
            painter.draw(ds, GYM_FIGS[m], fig, figureXs[m], ground, figureScale, glows, 2, glow)
        }
        // side takes −1 and 1, giving the left and right cups.
        for (m in 0 until 3) for (side in -1..1 step 2) {   // ear-cup haloes
            val fig = rigs[m]
            ds.halo(Offset(figureXs[m] + rigX(fig, F_HEAD, side * F_CUP_X, F_CUP_Y) * figureScale, ground + rigY(fig, F_HEAD, side * F_CUP_X, F_CUP_Y) * figureScale), figureScale * 0.028f, glow)
        }

        // Must match the gear the figures were built with, so the phone point sits on the dumbbell
        // hand.
        val gear = Gear.DUMBBELLS
        // Launch point: the host's phone point in view space, using the same offset-plus-scale
        // mapping as the figure.
        val px0 = figureXs[host] + rigX(rigs[host], phoneBone(gear), phoneX(gear), phoneY(gear)) * figureScale
        val py0 = ground + rigY(rigs[host], phoneBone(gear), phoneX(gear), phoneY(gear)) * figureScale
        // One arc from the host to each other figure: two arcs with host = 1.
        for (m in 0 until 3) if (m != host) {
            val px1 = figureXs[m] + rigX(rigs[m], phoneBone(gear), phoneX(gear), phoneY(gear)) * figureScale
            val py1 = ground + rigY(rigs[m], phoneBone(gear), phoneX(gear), phoneY(gear)) * figureScale
            // The control point sits midway in x and 0.32 × scale above the higher end, so the arc
            // always bulges upward.
            val cx = (px0 + px1) / 2f; val cyArc = minOf(py0, py1) - figureScale * 0.32f
            // Progress goes from 0 to 1 over the 0.6 s flight.
            if (cycle < FLIGHT_S)   // packet in flight
                ds.packetArc(px0, py0, cx, cyArc, px1, py1, cycle / FLIGHT_S, figureScale * 0.02f)
            // The arrival flash lasts 0.45 s. The ring grows as the halo fades: at flash 0.09 the
            // ring is at 0.2 and the halo at 0.8. The flash starts at cycle 0.6 and runs through
            // the wrap to cycle 0.05.
            if (flash < 0.45f) {   // arrival: ring pulse + halo
                ds.ringPulse(Offset(px1, py1), figureScale * 0.02f, flash / 0.45f, ring)
                ds.halo(Offset(px1, py1), figureScale * 0.02f, 1f - flash / 0.45f)
            }
        }
        // The host pulses for the first 0.35 s of each cycle, as the packets leave.
        if (cycle < 0.35f) ds.ringPulse(Offset(px0, py0), figureScale * 0.02f, cycle / 0.35f, ring, 3f)

        // Drawn last so it darkens the figures and packets too.
        ds.drawRect(vignette)
    }
}
