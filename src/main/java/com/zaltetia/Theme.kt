package com.zaltetia

/** Colors */
internal fun Long.argb() = toInt()

// The first theme's bg, accent, accent2, good and muted, for the views that paint in fixed colours.
internal val BG get() = Themes.ALL[0].bg
internal val CYAN get() = Themes.ALL[0].accent
internal val LIME get() = Themes.ALL[0].accent2
internal val GREEN get() = Themes.ALL[0].good
internal val MUTED get() = Themes.ALL[0].muted

/** [color] with its alpha replaced by [a] (0..255). */
internal fun withA(color: Int, a: Int) = (color and 0x00FFFFFF) or (a shl 24)
