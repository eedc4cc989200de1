package com.zaltetia

import androidx.compose.ui.graphics.drawscope.DrawScope

/** A low-poly scene that draws itself into [ds] at time [t]. */
fun interface LowPolyScene {
    /**
     * As a fun interface, a lambda can stand wherever a LowPolyScene is expected.
     */
    fun draw(ds: DrawScope, t: Float)
}
