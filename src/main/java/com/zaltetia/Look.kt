/*
 * Holds the colours and hair style that dress one figure.
 */
package com.zaltetia

import androidx.compose.ui.graphics.Color

class Look(
    val skin: Color,
    val hair: Color,
    val shirt: Color,
    val pants: Color,
    val shoes: Color,
    val cans: Color,
    val hairStyle: Hair
)
