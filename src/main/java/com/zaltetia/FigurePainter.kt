/*
 * Draws a bone-skinned figure facet by facet: each facet's character-space points go through its
 * bone's affine matrix and are then scaled by s and offset by the draw origin. Emissive facets
 * take their colour from emissive(). All others are shaded by light.shade() from the rotated
 * normal plus a glow summed over point lights at the facet's centroid. Fog is then mixed in, and
 * the facet is filled and stroked with SEAM. One Path field is reused for every facet, so calls to
 * draw must not overlap.
 */
package com.zaltetia

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.max
import kotlin.math.sqrt

class FigurePainter(private val light: Lighting) {

    private val path = Path()

    /**
     * @param m 6 floats/bone: world affine (a,b,c,d,e,f) of x'=a*x+c*y+e; y'=b*x+d*y+f
     * @param ox,oy draw origin in px; s scale units->px
     */
    fun draw(
        ds: DrawScope,
        fig: Array<Facet>,
        m: FloatArray,
        ox: Float,
        oy: Float,
        s: Float,
        glows: FloatArray,   // flattened 3*n: gx, gy (character space), intensity
        nGlows: Int,
        emitGlow: Float,     // glow amount for the emissive facets
        fog: Float = 0f,     // 0..1 blend toward fogColor
        fogColor: Color = Color.Black,
    ) {
        for (f in fig) {
            // Six floats per bone, so bone 2 reads m[12] to m[17].
            val bb = f.bone * 6
            val a = m[bb]; val b = m[bb + 1]; val c = m[bb + 2]; val d = m[bb + 3]; val e = m[bb + 4]; val g = m[bb + 5]
            val pts = f.pts
            // The shared path still holds the previous facet's outline until reset.
            path.reset()
            var sx = 0f; var sy = 0f
            var i = 0
            while (i < pts.size) {
                val px = pts[i]; val py = pts[i + 1]
                val wx = a * px + c * py + e
                val wy = b * px + d * py + g
                sx += wx; sy += wy
                if (i == 0) path.moveTo(ox + wx * s, oy + wy * s)
                else path.lineTo(ox + wx * s, oy + wy * s)
                i += 2
            }
            path.close()

            val col = if (f.emit) emissive(f.base, emitGlow) else {
                // Normal rotated by the bone matrix's linear part.
                val nx = a * f.nx + c * f.ny
                val ny = b * f.nx + d * f.ny
                val nzr = f.nz
                // Centroid of the transformed points before pixel scaling: a triangle divides the
                // sums by 3.
                val cx = sx / (pts.size / 2)
                val cy = sy / (pts.size / 2)
                var glow = 0f
                for (k in 0 until nGlows) {
                    val j = k * 3
                    val dx = glows[j] - cx
                    val dy = glows[j + 1] - cy
                    // The 0.08 term keeps dist at least 0.08, so a light exactly on the centroid
                    // avoids division by zero.
                    val dist = sqrt(dx * dx + dy * dy + 0.08f * 0.08f)
                    // Lambert-style term treating the light as 0.08 in front of the facet, clamped
                    // so lights behind add nothing.
                    val lam = max(0f, (dx * nx + dy * ny + nzr * 0.08f) / dist)
                    // Falloff example: at dist 0.25 the divisor is 0.0625*160+1 = 11, giving
                    // intensity*0.9*lam/11.
                    glow += glows[j + 2] * 0.9f * lam / (dist * dist * 160f + 1f)
                }
                light.shade(f.base, nx, ny, nzr, glow)
            }
            val fcol = if (fog > 0f) mix(col, fogColor, fog) else col
            ds.drawPath(path, fcol)
            ds.drawPath(path, fcol, style = SEAM)
        }
    }
}
