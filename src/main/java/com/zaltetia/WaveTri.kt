package com.zaltetia

import androidx.compose.ui.graphics.Path

/** One wave-field triangle: its path, plus its center x, seed and depth. */
internal class WaveTri(val path: Path, val cx: Float, val seed: Float, val depth: Float)
