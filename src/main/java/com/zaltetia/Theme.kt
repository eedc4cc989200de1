package com.zaltetia

/** Colors */
internal fun argb(hex: Long) = hex.toInt()
