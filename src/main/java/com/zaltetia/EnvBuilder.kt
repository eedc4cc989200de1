package com.zaltetia

import androidx.compose.ui.graphics.Color

// Collects lit environment triangles; each shape shades through the shared Lighting.
class EnvBuilder(private val light: Lighting) {
    private val out = ArrayList<EnvTri>()

    fun tri(xy: FloatArray, base: Color, nx: Float, ny: Float, nz: Float, specK: Float = 0.08f, rimK: Float = 0.2f) {
        val v = unit(nx, ny, nz)
        out += EnvTri(triPath(xy), light.shade(base, v.x, v.y, v.z, specK = specK, rimK = rimK))
    }
    // Splits the polygon via pyramid() and shades each resulting triangle with its normal.
    fun poly(xy: FloatArray, base: Color, tilt: Float = 0.6f, ax: Float = 0f, ay: Float = 0f, specK: Float = 0.08f) {
        pyramid(xy, ax, ay, tilt) { t, nx, ny, nz ->
            out += EnvTri(triPath(t), light.shade(base, nx, ny, nz, specK = specK, rimK = 0.2f))
        }
    }
    /**
     * Flat triangles skip lighting and keep the given color exactly.
     */
    fun flat(xy: FloatArray, color: Color) {
        out += EnvTri(triPath(xy), color)
    }
    /**
     * This returns a copy, while the list keeps growing, so a later build() still includes earlier
     * shapes.
     */
    fun build(): Array<EnvTri> = out.toTypedArray()
}
