package com.zaltetia

import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.pow

/**
 * Two colored directional lights + the fixed camera view, with simple specular. Given face color
 * and a unit normal (nx, ny, nz), shade() returns a lit color with rim + glow + spec lifts.
 */
class Lighting(
    keyDir: V3, private val key: Color,
    rimDir: V3, private val rim: Color,
    private val ambient: Float,
    private val diffuse: Float,
) {
    private val kx = keyDir.x; private val ky = keyDir.y; private val kz = keyDir.z
    private val rx = rimDir.x; private val ry = rimDir.y; private val rz = rimDir.z
    /**
     * Half vector between the key light and the +Z view; the sum only bisects them when keyDir is
     * unit length.
     */
    private val half = unit(keyDir.x, keyDir.y, keyDir.z + 1f) // view is +Z

    fun shade(
        base: Color,
        nx: Float, ny: Float, nz: Float,
        glow: Float = 0f, specK: Float = 0.30f, rimK: Float = 0.45f,
    ): Color {
        val kd = max(0f, kx * nx + ky * ny + kz * nz)
        val rd = max(0f, rx * nx + ry * ny + rz * nz)
        // Squaring narrows the rim toward grazing angles: rd 0.5 gives 0.25 before rimK.
        val rimSq = rd * rd * rimK
        // Specular adds equally to every channel, so highlights are white.
        val s = specular(nx, ny, nz, 20f) * specK
        val lam = ambient + diffuse * kd
        return Color(
            red = minOf(1f, base.red * lam * key.red + rim.red * rimSq + s + GLOW.red * glow),
            green = minOf(1f, base.green * lam * key.green + rim.green * rimSq + s + GLOW.green * glow),
            blue = minOf(1f, base.blue * lam * key.blue + rim.blue * rimSq + s + GLOW.blue * glow),
        )
    }

    fun specular(nx: Float, ny: Float, nz: Float, power: Float): Float =
        max(0f, nx * half.x + ny * half.y + nz * half.z).pow(power)
}
