package com.zaltetia

import androidx.compose.ui.graphics.Color

/**
 * One flat low-poly facet in character space. The painter recomputes its lit colour per
 * frame from the current bone world matrix.
 */
class Facet internal constructor(
    val pts: FloatArray,   // flat x,y pairs in character space
    val nx: Float,         // character-space normal
    val ny: Float,
    val nz: Float,         // out of screen
    val base: Color,       // base colour
    val bone: Int,         // bone index
    val emit: Boolean,     // self-lit facet: uses the emissive colour instead of shading
)
