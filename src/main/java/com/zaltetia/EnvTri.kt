/*
 * Holds a Compose path together with one colour, with no behaviour.
 */
package com.zaltetia

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

class EnvTri(val path: Path, val color: Color)
