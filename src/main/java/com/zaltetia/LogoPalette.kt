package com.zaltetia

import androidx.compose.ui.graphics.Color

/** Colors used to paint the logo. */
class LogoPalette(
    val tileTop: Color, val tileBottom: Color, val border: Color,
    val line: Color, val note: Color, val glow: Color
)
