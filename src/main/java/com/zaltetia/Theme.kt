package com.zaltetia

/** Colors */
internal fun Long.argb() = toInt()

// The first theme's bg, accent, accent2, good and muted, for the views that paint in fixed colours.
internal val BG = 0xFF070E14.argb()
internal val CYAN = 0xFF2AB8C8.argb()
internal val LIME = 0xFFA8CC44.argb()
internal val GREEN = 0xFF22B8A0.argb()
internal val MUTED = 0xFF7AAAB8.argb()

/** [color] with its alpha replaced by [a] (0..255). */
internal fun withA(color: Int, a: Int) = (color and 0x00FFFFFF) or (a shl 24)
