package com.zaltetia

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

val GLOW = Color(0xFFB6E84E)

/** A direction or point in scene space. */
class V3(val x: Float, val y: Float, val z: Float)

/**
 * A zero vector divides by zero and gives NaN components.
 */
internal fun unit(x: Float, y: Float, z: Float): V3 { val l = sqrt(x * x + y * y + z * z); return V3(x / l, y / l, z / l) }

// One sun + one bounce fill -> soft facet banding; emissive keeps night visible.
val NIGHT  = Lighting(unit(0.45f, -0.72f, 0.53f), Color(0xFFDCE6FF), unit(-0.85f, -0.30f, 0.25f), Color(0xFF2AB8C8), 0.26f, 0.95f)
val SUNNY  = Lighting(unit(-0.55f, -0.65f, 0.52f), Color(0xFFFFE6BC), unit(0.80f, -0.30f, 0.30f),  Color(0xFFFF9F4A), 0.46f, 0.72f)
val CABIN  = Lighting(unit(0.15f, -0.85f, 0.50f),   Color(0xFFFFEBD2), unit(-0.60f, 0.30f, 0.45f), Color(0xFF5FC4BC), 0.50f, 0.62f)

/** Deterministic hash noise in [0,1). */
internal fun hash(i: Int): Float {
    // Subtracting floor(v) keeps the result in [0, 1), even when v is negative.
    val v = sin(i * 12.9898f + 78.233f) * 43758.547f
    return v - floor(v)
}

internal val SEAM = Stroke(1f, join = StrokeJoin.Round)

/**
 * Smoothstep on the clamped input: 0 → 0, 0.5 → 0.5, 1 → 1.
 */
internal fun smooth(x: Float) = x.coerceIn(0f, 1f).let { it * it * (3f - 2f * it) }

/** Mirror an [x, y] point array across the x = 0 axis (every other value negated). */
internal fun mirror(xy: FloatArray): FloatArray = FloatArray(xy.size) { i -> if (i % 2 == 0) -xy[i] else xy[i] }


/**
 * Alpha is not carried over, so the result is always opaque.
 */
internal fun mix(a: Color, b: Color, t: Float) = Color(a.red + (b.red - a.red) * t, a.green + (b.green - a.green) * t, a.blue + (b.blue - a.blue) * t)

internal fun dim(c: Color, k: Float) = Color((c.red * k).coerceAtMost(1f), (c.green * k).coerceAtMost(1f), (c.blue * k).coerceAtMost(1f))

/**
 * Light a surface without letting the darkest lighting bands reach black: a constant ambient
 * term plus emissive that scales with [glow].
 */
internal fun emissive(base: Color, glow: Float): Color {
    // glow = 0 keeps 60% of base with no emissive. glow = 1 scales base by 1.1 and adds 0.25.
    val k = 0.6f + glow * 0.5f
    val e = glow * 0.25f
    return Color((base.red * k + e).coerceAtMost(1f), (base.green * k + e).coerceAtMost(1f), (base.blue * k + e).coerceAtMost(1f))
}

internal fun f(vararg v: Float): FloatArray = v

/**
 * Fan a polygon around its centroid (offset by [ax], [ay]) and emit each triangle's three corners
 * with the unit normal of that facet, tilted outward by [tilt]: out(coords, nx, ny, nz).
 */
internal inline fun pyramid(xy: FloatArray, ax: Float, ay: Float, tilt: Float, out: (FloatArray, Float, Float, Float) -> Unit) {
    // An empty array gives n = 0, which makes the centroid NaN.
    val n = xy.size / 2
    var sx = 0f
    var sy = 0f
    for (i in 0 until n) { sx += xy[2 * i]; sy += xy[2 * i + 1] }
    val cx = sx / n + ax
    val cy = sy / n + ay
    for (i in 0 until n) {
        // Wrapping j to 0 closes the fan with the edge from the last corner back to the first.
        val j = (i + 1) % n
        val x0 = xy[2 * i]
        val y0 = xy[2 * i + 1]
        val x1 = xy[2 * j]
        val y1 = xy[2 * j + 1]
        var dx = (x0 + x1) / 2 - cx
        var dy = (y0 + y1) / 2 - cy
        // This guards the division when an edge midpoint lands on the centroid.
        val l = maxOf(1e-6f, sqrt(dx * dx + dy * dy))
        dx = dx / l * tilt
        dy = dy / l * tilt
        // The normal is (dx, dy, 1) normalised. tilt = 0 gives (0, 0, 1). tilt = 1 gives a 45°
        // lean, with z ≈ 0.707.
        val k = sqrt(dx * dx + dy * dy + 1f)
        out(f(cx, cy, x0, y0, x1, y1), dx / k, dy / k, 1f / k)
    }
}

/** Wobbled ellipse polygon (slightly irregular -> faceted blob heads). */
internal fun discPts(cx: Float, cy: Float, rx: Float, ry: Float, n: Int): FloatArray = FloatArray(n * 2) { it ->
    val i = it / 2
    val a = -PI.toFloat() / 2 + 2 * PI.toFloat() * i / n
    // The radius wobbles by ±7%. It is seeded from the centre, so the same disc keeps its shape on
    // every rebuild.
    val r = 1f + 0.07f * sin(i * 2.3f + cx * 31 + cy * 17)
    if (it % 2 == 0) cx + rx * r * cos(a) else cy + ry * r * sin(a)
}

/** Build a [Path] from a packed x,y array (first corner, then pairs, closed). */
internal fun triPath(xy: FloatArray) = Path().apply {
    moveTo(xy[0], xy[1])
    var i = 2; while (i < xy.size) { lineTo(xy[i], xy[i + 1]); i += 2 }
    close()
}

/** Split each cell of a vertex grid into two triangles, alternating the diagonal from cell to
 *  cell. Each emitted triangle carries its row index and a face id (row*101 + col*7 for the
 *  first triangle of the cell, +3 for the second). */
internal inline fun grid(vx: Array<FloatArray>, vy: Array<FloatArray>, out: (FloatArray, Int, Int) -> Unit) {
    val ny = vx.size - 1
    for (j in 0 until ny) {
        // Every row is read with row 0's length, and fewer than two rows or columns yield no
        // triangles.
        val nx = vx[0].size - 1
        for (i in 0 until nx) {
            val ax = vx[j][i]; val ay = vy[j][i]; val bx = vx[j][i + 1]; val by = vy[j][i + 1]
            val cx = vx[j + 1][i]; val cy = vy[j + 1][i]; val dx = vx[j + 1][i + 1]; val dy = vy[j + 1][i + 1]
            val faceId = j * 101 + i * 7
            // Even cells split along a–d and odd cells along b–c.
            if ((i + j) % 2 == 0) {
                out(f(ax, ay, bx, by, dx, dy), j, faceId + 0)
                out(f(ax, ay, dx, dy, cx, cy), j, faceId + 3)
            } else {
                out(f(ax, ay, bx, by, cx, cy), j, faceId + 0)
                out(f(bx, by, dx, dy, cx, cy), j, faceId + 3)
            }
        }
    }
}

/** Fill each triangle and stroke its seam in the same color. */
internal fun DrawScope.drawEnv(tris: Array<EnvTri>) {
    // Stroking the outline in the fill color covers the hairline gaps that antialiasing leaves
    // between neighbouring triangles.
    for (t in tris) { drawPath(t.path, t.color); drawPath(t.path, t.color, style = SEAM) }
}

// --- Shared body-rig helpers ---

/** Store bone [i]'s 2x3 matrix in [m]: rotation by [ang] about ([px], [py]) plus ([tx], [ty]),
 *  chained onto [parent] when it is >= 0. The pivot stays fixed, which keeps the bone attached. */
internal fun bone(m: FloatArray, i: Int, parent: Int, ang: Float, px: Float, py: Float, tx: Float = 0f, ty: Float = 0f) {
    val c = cos(ang); val s = sin(ang)
    // The offset keeps the pivot fixed. At 90° about (1, 0), c = 0 and s = 1, so ox = 1 and oy =
    // -1, and (1, 0) maps back to (1, 0).
    val ox = px - c * px + s * py + tx; val oy = py - s * px - c * py + ty
    if (parent < 0) { // root bone: its own rotation and translation only
        m[6 * i] = c; m[6 * i + 1] = s; m[6 * i + 2] = -s; m[6 * i + 3] = c
        m[6 * i + 4] = ox; m[6 * i + 5] = oy; return
    }
    // The result is parent × local, so the parent's six slots must be written before this bone is
    // written.
    val pa = m[6 * parent]; val pb = m[6 * parent + 1]; val pc = m[6 * parent + 2]; val pd = m[6 * parent + 3]
    m[6 * i] = pa * c + pc * s; m[6 * i + 1] = pb * c + pd * s
    m[6 * i + 2] = -pa * s + pc * c; m[6 * i + 3] = -pb * s + pd * c
    m[6 * i + 4] = pa * ox + pc * oy + m[6 * parent + 4]; m[6 * i + 5] = pb * ox + pd * oy + m[6 * parent + 5]
}

internal fun rigX(m: FloatArray, b: Int, x: Float, y: Float) = m[6 * b] * x + m[6 * b + 2] * y + m[6 * b + 4]

internal fun rigY(m: FloatArray, b: Int, x: Float, y: Float) = m[6 * b + 1] * x + m[6 * b + 3] * y + m[6 * b + 5]

// --- Shared animation draw helpers ---

/**
 * Ambient bloom for an active endpoint -- additive so it brightens the already-lit scene
 * instead of painting blobs over it. Three soft rings sell distance-light falloff cheaply.
 */
internal fun DrawScope.halo(c: Offset, r: Float, amt: Float) {
    if (amt <= 0.01f) return
    drawCircle(GLOW, r * 3.4f, c, alpha = (0.10f * amt).coerceAtMost(1f), blendMode = BlendMode.Plus)
    drawCircle(GLOW, r * 2.1f, c, alpha = (0.16f * amt).coerceAtMost(1f), blendMode = BlendMode.Plus)
    drawCircle(GLOW, r * 1.25f, c, alpha = (0.26f * amt).coerceAtMost(1f), blendMode = BlendMode.Plus)
}

/** Expanding ring that fades out -- the "energy was exchanged here" punctuation. */
internal fun DrawScope.ringPulse(c: Offset, r: Float, e: Float, stroke: Stroke, grow: Float = 4f) {
    // e outside [0, 1) draws nothing. With the default grow, the radius goes from 1.2 r to 5.2 r
    // as the alpha drops from 0.7.
    if (e < 0f || e >= 1f) return
    drawCircle(GLOW, r * (1.2f + grow * e), c, alpha = (1f - e) * 0.7f, style = stroke)
}

/**
 * The shared packet train: [trail] dots staggered a fixed lag behind the head on the quadratic
 * curve, fading with their trail index and, with [fadeIn], fading in over the first stretch of
 * [u]. Radius falls off slightly with the dot's trail position.
 */
internal fun DrawScope.packetArc(
    ax: Float, ay: Float, cx: Float, cy: Float, bx: Float, by: Float,
    u: Float, r: Float, trail: Int = 10, fadeIn: Boolean = true,
) {
    // The trail is drawn from its end to the head, so the head lands on top. With trail = 10, the
    // last dot sits 0.3 behind u, at 0.45 r and about 2% of full fade.
    for (k in trail downTo 0) {
        val v = u - 0.03f * k
        // Dots that would fall before the start of the curve are skipped, so the train appears to
        // come out of point a.
        if (v < 0f) continue
        packetDot(
            Offset(quadBezier(ax, cx, bx, v), quadBezier(ay, cy, by, v)), r * (1f - 0.055f * k),
            (if (fadeIn) smooth(v / 0.35f) else 1f) * (1f - k / (trail + 1f)).pow(1.6f), head = k == 0,
        )
    }
}

/** One glowing transit dot, drawn additively. [head] gives the leading dot a wide bloom and a
 *  white core. */
internal fun DrawScope.packetDot(at: Offset, r: Float, fade: Float, head: Boolean) {
    drawCircle(GLOW, r, at, alpha = fade * 0.75f, blendMode = BlendMode.Plus)
    if (head) { drawCircle(GLOW, r * 3f, at, alpha = fade * 0.22f, blendMode = BlendMode.Plus); drawCircle(Color.White, r * 0.5f, at, alpha = fade) }
}

/** Animation clock: seconds since the first frame, held in a state. */
@Composable
internal fun rememberSceneClock(): State<Float> {
    val state = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        val t0 = withFrameNanos { it }
        // Time counts from the first frame, so scenes start at 0. Only onDrawBehind reads the
        // state, so each tick redraws without rebuilding the scene.
        while (true) withFrameNanos { state.floatValue = (it - t0) / 1_000_000_000f }
    }
    return state
}

/**
 * The canvas shell: a rounded, clipped, ticking Spacer whose scene is built by the
 * drawWithCache factory from the canvas size and density.
 */
@Composable
internal fun LowPolyCanvas(modifier: Modifier, factory: (w: Float, h: Float, density: Float) -> LowPolyScene) {
    val sceneClock = rememberSceneClock()
    Spacer(
        modifier.clip(RoundedCornerShape(14.dp)).drawWithCache {
            // drawWithCache runs this again only when the size, density or a state read here
            // changes. The clock is read in onDrawBehind, so the scene is not rebuilt every frame.
            val scene = factory(size.width, size.height, density)
            onDrawBehind { scene.draw(this, sceneClock.value) }
        },
    )
}

/** Point on a quadratic bezier. */
internal fun quadBezier(ax: Float, cx: Float, bx: Float, u: Float) = (1 - u) * (1 - u) * ax + 2 * u * (1 - u) * cx + u * u * bx

/** Linear interpolate. */
internal fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
