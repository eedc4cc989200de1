package com.zaltetia

import androidx.compose.ui.graphics.Color

/**
 * Helpers to author the faceted mesh. Every polygon is turned into facets by pyramid().
 */
class FacetBuilder {
    private val out = ArrayList<Facet>()

    fun poly(bone: Int, base: Color, xy: FloatArray, tilt: Float = 1f,
             ax: Float = 0f, ay: Float = 0f, emissive: Boolean = false) {
        // Every facet produced from this polygon shares the same bone, base colour and emit flag.
        pyramid(xy, ax, ay, tilt) { pts, nx, ny, nz -> out.add(Facet(pts, nx, ny, nz, base, bone, emissive)) }
    }

    /** n-sided disc approximating an ellipse centred (cx,cy), axes rx/ry. */
    fun disc(bone: Int, base: Color, cx: Float, cy: Float, rx: Float, ry: Float,
             n: Int, tilt: Float = 1.3f, ax: Float = 0f, ay: Float = 0f, emissive: Boolean = false) =
        poly(bone, base, discPts(cx, cy, rx, ry, n), tilt, ax, ay, emissive)

    /**
     * Copies the facets added so far; later poly calls don't change the returned array.
     */
    fun build(): Array<Facet> = out.toTypedArray()
}
