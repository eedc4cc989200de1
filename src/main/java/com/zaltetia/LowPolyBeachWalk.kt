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
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

// Two flat-shaded people walking along a shore at night.

@Composable
fun LowPolyBeachWalk(modifier: Modifier = Modifier) =
    LowPolyCanvas(modifier, remember { { w: Float, h: Float, s: Float -> BeachScene(w, h, s) } })

// ── Tuning ─────────────────────────────────────────────────────────────────
private const val SHORE_PTS = 24
private const val CYCLE_S = 1.1f
private const val TRAVEL_S = 0.95f
private const val PACKET_S = 1.5f

// ── Palette, shared by the locals below ────────────────────────────────────
private val MOONLIGHT = Color(0xFFDCE6FF)
private val SEA_RIM = Color(0xFF2AB8C8)
private val FOG = Color(0xFF0D1D2B)
private val SKY_LOW = Color(0xFF173A48)
private val OCEAN = Color(0xFF0B2E3E)
private val WET_SAND = Color(0xFF2F3B45)
private val DRY_SAND = Color(0xFF4A453C)
/**
 * Alpha 0x44 is about 27% opacity, so the sand shows through.
 */
private val WASH = Color(0x4434A0B4)
/**
 * Alpha 0x99 is about 60% opacity.
 */
private val FOAM = Color(0x99D8F4E8)
/**
 * Private top-level vals are file-scoped, so SHADOW and WALL can be redefined in other scene files
 * without a clash.
 */
private val SHADOW = Color(0x66000000)

// ── The two people ──────────────────────────────────────────────────────────
private val LOOK_HOST = Look(
    skin = Color(0xFFE0AA82), hair = Color(0xFF3A2416),
    shirt = Color(0xFF2AA9BC), pants = Color(0xFF2C3A4E), shoes = Color(0xFFE6EBEE),
    cans = Color(0xFF1C242E), hairStyle = Hair.SHORT,
)

/**
 * Differs from the host in hair style and has a pale cans color against the host's dark one.
 */
private val LOOK_FRIEND = Look(
    skin = Color(0xFF8C5A3C), hair = Color(0xFF16110E),
    shirt = Color(0xFFD9785A), pants = Color(0xFF3A3552), shoes = Color(0xFF2B3038),
    cans = Color(0xFFE8EDF1), hairStyle = Hair.LONG,
)

private const val STARS = 30
private val STAR = Color(0xFFD8E6FF)

// Both walker meshes are built once, on first use.
private val FIG_HOST by lazy {
    // Reading FIG_HOST runs this once; later reads reuse the same mesh.
    buildWalker(LOOK_HOST)
}
private val FIG_FRIEND by lazy {
    buildWalker(LOOK_FRIEND)
}

/**
 * A beach at night: moonlit sea, scrolling ridges and sand, and two figures
 * walking along the shore while a packet arcs between them on the beat.
 */
public class BeachScene(
    private val w: Float,
    private val h: Float,
    dp: Float,
) : LowPolyScene {

    private val horizon = h * 0.5f
    private val shore = h * 0.68f
    private val sNear = h * 0.60f
    private val sFar = h * 0.52f
    private val groundNear = h * 0.94f
    private val groundFar = h * 0.86f
    private val xNear = w * 0.34f
    private val xFar = w * 0.60f

    /**
     * Ground scroll speed: 0.8 of the near figure's scale per 1.1 s walk cycle.
     */
    private val walkSpeed = sNear * 0.8f / CYCLE_S

    private val painter = FigurePainter(NIGHT)
    /**
     * This path is shared by shoreline and packet; each resets it before use.
     */
    private val path = Path()
    /**
     * These buffers are reused every frame so drawing allocates nothing.
     */
    private val mHost = FloatArray(WALK_BONES * 6)
    private val mFriend = FloatArray(WALK_BONES * 6)
    /**
     * One glow is stored as x, y and strength and passed with a count of 1.
     */
    private val glows = FloatArray(3)

    private val ring = Stroke(width = 1.5f * dp)
    private val foam = Stroke(width = 1.4f * dp, cap = StrokeCap.Round, join = StrokeJoin.Round)
    private val link = Stroke(
        width = dp,
        pathEffect = PathEffect.dashPathEffect(f(3f * dp, 4f * dp)),
    )

    private val sky = Brush.verticalGradient(
        0f to Color(0xFF03080F),
        0.55f to Color(0xFF0A1A2B),
        1f to SKY_LOW,
        startY = 0f,
        endY = horizon,
    )
    private val vignette = Brush.radialGradient(
        0.6f to Color.Transparent,
        1f to Color(0x8C000000),
        center = Offset(w / 2f, h * 0.45f),
        radius = maxOf(w, h) * 0.72f,
    )

    // ---- sky and surf, baked once: none of it depends on time ----

    // Moon in the upper right: a faceted disc with a soft glow around it.
    private val moonX = w * 0.80f
    private val moonY = h * 0.17f
    private val moonR = h * 0.065f
    private val moonGlow = Brush.radialGradient(
        listOf(Color(0x66B9CCF5), Color(0x00B9CCF5)),
        center = Offset(moonX, moonY),
        radius = moonR * 4.5f,
    )
    private val moon = buildList {
        pyramid(discPts(moonX, moonY, moonR, moonR, 9), -moonR * 0.25f, -moonR * 0.2f, 0.9f) { p, a, b, _ ->
            val lit = (0.5f - a * 0.6f - b * 0.5f).coerceIn(0f, 1f)
            add(EnvTri(triPath(p), mix(Color(0xFFAEBBD0), Color(0xFFF6F9FF), lit)))
        }
    }.toTypedArray()

    /**
     * Each star takes four floats: x, y, radius and twinkle phase.
     */
    private val stars = FloatArray(STARS * 4).also { s ->
        var n = 0
        var i = 0
        while (n < STARS) {
            i++
            val x = hash(i * 3 + 1) * w
            val y = hash(i * 3 + 2) * horizon * 0.85f
            // Keep stars clear of the moon
            if (hypot(x - moonX, y - moonY) < moonR * 2.5f) continue
            s[n * 4] = x
            s[n * 4 + 1] = y
            s[n * 4 + 2] = (hash(i * 7) * 0.9f + 0.5f) * dp
            s[n * 4 + 3] = hash(i * 5) * 6.28f
            n++
        }
    }

    // ---- ridges, scrolled at a fraction of the walking speed ----

    private val farRange = range(40, 4, 0.10f, 0.20f, mix(Color(0xFF1E3A50), SKY_LOW, 0.5f), 0.45f)
    private val nearRange = range(10, 6, 0.05f, 0.11f, Color(0xFF1B3346), 0.10f)

    private val waves: Array<WaveTri>

    init {
        // Sea grid: 12 columns, rows from just above the horizon down to the
        // shore; inner columns and rows are jittered.
        val rows = f(0f, 0.16f, 0.42f, 1f)
        // Columns 0 and 11 stay at exactly 0 and w. Inner columns move up to 0.3 of a column width
        // either way.
        val sx = Array(rows.size) { i ->
            FloatArray(12) { j ->
                w * j / 11f + if (j in 1..10) (hash(i * 31 + j) - 0.5f) * w / 11f * 0.6f else 0f
            }
        }
        val sy = Array(rows.size) { i ->
            FloatArray(12) { j ->
                var y = horizon - 1f + (shore - horizon + 1f) * rows[i]
                // Only interior rows move, which keeps the top edge and the shoreline straight.
                if (i in 1 until rows.size - 1) y += (hash(i * 17 + j * 5) - 0.5f) * h * 0.02f
                y
            }
        }
        waves = buildList {
            // Depth is (i + 1) / 3, so the row at the horizon gets a sixth of the sky tint in
            // ocean and the row at the shore none.
            grid(sx, sy) { p, i, n ->
                add(WaveTri(triPath(p), (p[0] + p[2] + p[4]) / 3f, hash(n), (i + 1f) / (rows.size - 1)))
            }
        }.toTypedArray()
    }

    private val sand: Array<EnvTri>

    init {
        // Rows run from the shoreline down past the bottom edge; the first row is wet sand.
        val lines = f(shore - 1f, 0.76f * h, 0.87f * h, h + 2f)
        val ax = Array(lines.size) { i ->
            FloatArray(9) { j ->
                w * j / 8f + if (j % 8 == 0) 0f else (hash(i * 13 + j) - 0.5f) * w / 8f * 0.6f
            }
        }
        // Interior rows take their jitter from j % 8, so columns 0 and 8 get the same height and
        // the two scrolled copies meet without a step.
        val ay = Array(lines.size) { i ->
            FloatArray(9) { j ->
                if (i == 0 || i == lines.size - 1) lines[i]
                else lines[i] + (hash(i * 29 + j % 8) - 0.5f) * h * 0.035f
            }
        }
        val b = EnvBuilder(NIGHT)
        grid(ax, ay) { p, i, n ->
            b.tri(
                p, if (i == 0) WET_SAND else DRY_SAND,
                (hash(n) - 0.5f) * 0.7f, -0.35f - hash(n + 1) * 0.5f,
                1f, 0.03f, 0.15f,
            )
        }
        sand = b.build()
    }

    private fun range(seed: Int, peaks: Int, minH: Float, maxH: Float, base: Color, fog: Float): Array<EnvTri> {
        val out = ArrayList<EnvTri>()

        // One flat-shaded facet, faded toward the low sky by the fog amount.
        fun add(pts: FloatArray, nx: Float, ny: Float, nz: Float) {
            val n = unit(nx, ny, nz)
            out += EnvTri(triPath(pts), mix(NIGHT.shade(base, n.x, n.y, n.z), SKY_LOW, fog))
        }

        // The width splits into equal segments, each ending exactly at its right edge, so the
        // ridge tiles across the scroll seam.
        val unit = w / peaks
        for (s in 0 until peaks) {
            val x0 = s * unit
            val x1 = x0 + unit
            val p = seed + s
            val px = x0 + (hash(p) * 0.4f + 0.3f) * unit
            val py = horizon - h * (minH + (maxH - minH) * hash(p + 50))
            val sx = px + 0.12f * unit * (hash(p + 90) - 0.5f)
            val cx = (px + x1) / 2f + 0.1f * unit * (hash(p + 70) - 0.5f)
            val cy = (horizon + py) / 2f + h * 0.02f * (hash(p + 80) - 0.5f)

            add(f(x0, horizon, px, py, sx, horizon), -0.6f, -0.5f, 0.6f)
            add(f(sx, horizon, px, py, cx, cy), 0.55f, -0.55f, 0.65f)
            add(f(sx, horizon, cx, cy, x1, horizon), 0.3f, -0.3f, 0.9f)
        }
        return out.toTypedArray()
    }

    // ---- per-frame ----

    override fun draw(ds: DrawScope, t: Float) = with(ds) {
        // Sky + stars (twinkle)
        drawRect(sky, size = Size(w, horizon + 1f))
        for (s in 0 until STARS) {
            // Alpha swings between 0 and 0.6, so each star fades out fully once per cycle.
            val tw = sin(1.7f * t + stars[s * 4 + 3]) * 0.3f + 0.3f
            drawCircle(STAR, radius = stars[s * 4 + 2], center = Offset(stars[s * 4], stars[s * 4 + 1]), alpha = tw)
        }
        // The glow goes down before the moon facets so the disc sits on top.
        drawCircle(moonGlow, radius = moonR * 4.5f, center = Offset(moonX, moonY))
        drawEnv(moon)

        // Ridges: far ones drift slowly, near ones faster
        scrolling(farRange, walkSpeed * t * 0.03f)
        scrolling(nearRange, walkSpeed * t * 0.07f)

        // Sea, then sand and shoreline scrolling at walking pace
        val loop = (t % PACKET_S); val since = if (loop >= TRAVEL_S) loop - TRAVEL_S else PACKET_S + loop - TRAVEL_S
        ocean(t)
        scrolling(sand, walkSpeed * t)
        shoreline(t, walkSpeed * t)

        // Gait params
        val friendLead = 0.9f
        // One walk cycle every 1.1 s.
        val ph = 5.7119865f * t
        // since is the time since the packet last landed, at 0.95 s into each 1.5 s loop. At loop
        // 0.2 it is 1.5 + 0.2 − 0.95 = 0.75, counted from the previous loop. beat is 1 at landing
        // and exp(−2.25) ≈ 0.1 half a second later.
        val beat = exp(-since * 4.5f); val glow = sin(2.1f * t) * 0.05f + 0.18f + 0.85f * beat

        // The friend's phase leads by 0.9 so the two don't step in unison.
        poseWalk(mFriend, friendLead + ph, beat)
        poseWalk(mHost, ph, beat)
        // Far first (smaller)
        shadow(xFar, groundFar, sFar)
        walker(FIG_FRIEND, mFriend, xFar, groundFar, sFar, glow, 0.20f)
        shadow(xNear, groundNear, sNear)
        walker(FIG_HOST, mHost, xNear, groundNear, sNear, glow, 0f)

        // Glow at each figure's headphone cup
        cupHalo(mFriend, xFar, groundFar, sFar, glow)
        cupHalo(mHost, xNear, groundNear, sNear, glow)

        // Packet arc between the two figures on the beat
        packet(loop, since)

        // Foreground vignette over everything
        drawRect(vignette)
    }

    private fun DrawScope.scrolling(tris: Array<EnvTri>, offset: Float) {
        // Two copies one width apart. With o in [0, w) they cover the screen, but only if the
        // triangles span exactly 0..w. That is why the sand grid and ridges keep their edge
        // columns unjittered.
        val o = offset % w
        translate(left = -o) { drawEnv(tris) }
        translate(left = w - o) { drawEnv(tris) }
    }

    private fun DrawScope.ocean(t: Float) {
        for (wt in waves) {
            // Tilt each facet's normal over time so the moon glint shimmers.
            val nx = sin(1.15f * t + wt.seed * 6.28f) * 0.32f
            val ny = sin(t * 0.9f + wt.seed * 11f) * 0.25f + -0.85f
            // This normalises (nx, ny, 1). At nx = 0 and ny = −0.85 the length is about 1.31.
            val nm = sqrt(nx * nx + ny * ny + 1f)
            val lx = nx / nm; val ly = ny / nm; val lz = 1f / nm
            val lift = NIGHT.shade(OCEAN, lx, ly, lz, specK = 0.05f, rimK = 0.2f)
            // The glint falls off with horizontal distance from the moon: a facet 7% of the width
            // away keeps e^−1 ≈ 0.37 of it.
            val dx = (wt.cx - moonX) / (w * 0.07f)
            val glint = exp(-dx * dx) * NIGHT.specular(lx, ly, lz, 14f)
            val col = mix(mix(lift, MOONLIGHT, minOf(1f, glint * 0.9f)), SKY_LOW, (1f - wt.depth) * 0.25f)
            drawPath(wt.path, col)
            drawPath(wt.path, col, style = SEAM)
        }
    }

    // Shoreline height at x; the swell scrolls with the ground.
    private fun waveY(x: Float, t: Float, ground: Float, surge: Float) =
        shore + surge + h * 0.006f * sin((x + ground) / w * 18.85f + t * 1.3f)

    private fun DrawScope.shoreline(t: Float, ground: Float) {
        // The surge lifts the waterline by up to 1.2% of the height, once every 2π/0.8 ≈ 7.9 s.
        val surge = h * 0.012f * (sin(0.8f * t) * 0.5f + 0.5f)
        // Wash flooding over the wet sand
        path.reset()
        path.moveTo(0f, shore - 1f)
        path.lineTo(w, shore - 1f)
        // The path runs right to left along the waterline so the wash outline closes without
        // crossing itself.
        for (s in SHORE_PTS downTo 0) {
            val x = w * s / SHORE_PTS
            path.lineTo(x, waveY(x, t, ground, surge))
        }
        path.close()
        drawPath(path, WASH)
        // Foam hem, rebuilt per frame
        path.reset()
        for (s in 0..SHORE_PTS) {
            val x = w * s / SHORE_PTS
            val y = waveY(x, t, ground, surge)
            if (s == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, FOAM, style = foam)
    }

    /**
     * The oval is 0.26 scale wide, centred 0.01 scale right of x and vertically on y.
     */
    private fun DrawScope.shadow(x: Float, y: Float, s: Float) = drawOval(
        SHADOW,
        topLeft = Offset(x - 0.12f * s, y - 0.016f * s),
        size = Size(0.26f * s, 0.032f * s),
    )

    private fun DrawScope.walker(
        fig: Array<Facet>, m: FloatArray, ox: Float, oy: Float, s: Float,
        glow: Float, fog: Float,
    ) {
        // Glow centred on the headphone cup.
        glows[0] = rigX(m, W_HEAD, W_CUP_X, W_CUP_Y); glows[1] = rigY(m, W_HEAD, W_CUP_X, W_CUP_Y)
        glows[2] = glow
        painter.draw(this, fig, m, ox, oy, s, glows, 1, glow, fog, FOG)
    }

    private fun DrawScope.cupHalo(m: FloatArray, ox: Float, oy: Float, s: Float, glow: Float) {
        // The same joint and offset as the glow placed in walker, so the halo sits on the cup.
        val x = ox + rigX(m, W_HEAD, W_CUP_X, W_CUP_Y) * s; val y = oy + rigY(m, W_HEAD, W_CUP_X, W_CUP_Y) * s
        halo(Offset(x, y), s * 0.035f, glow)
    }

    private fun DrawScope.packet(loop: Float, since: Float) {
        val nx = xNear + rigX(mHost, W_ARM_P, W_PHONE_X, W_PHONE_Y) * sNear
        val ny = groundNear + rigY(mHost, W_ARM_P, W_PHONE_X, W_PHONE_Y) * sNear
        val fx = xFar + rigX(mFriend, W_ARM_P, W_PHONE_X, W_PHONE_Y) * sFar
        val fy = groundFar + rigY(mFriend, W_ARM_P, W_PHONE_X, W_PHONE_Y) * sFar
        // The control point sits 0.3 of the near scale above the higher hand. A quadratic curve
        // reaches only about halfway toward it.
        val apexX = (nx + fx) / 2f; val apexY = minOf(ny, fy) - 0.3f * sNear

        val k = sNear * 0.02f
        path.reset(); path.moveTo(nx, ny); path.quadraticTo(apexX, apexY, fx, fy)
        drawPath(path, SEA_RIM, alpha = 0.22f, style = link)

        // Flight fills the first 0.95 s of the loop and ends as since restarts at zero.
        if (loop < TRAVEL_S) {
            packetArc(nx, ny, apexX, apexY, fx, fy, loop / TRAVEL_S, k)
            ringPulse(Offset(nx, ny), k, loop / 0.4f, ring, 3.5f)
        }
        // The arrival flash fades linearly from 0.35 alpha to nothing over 0.5 s.
        if (since < 0.5f) {
            ringPulse(Offset(fx, fy), k, since / 0.5f, ring); drawCircle(GLOW, k * 2.5f, Offset(fx, fy), (1f - since / 0.5f) * 0.35f, blendMode = BlendMode.Plus)
        }
    }
}
