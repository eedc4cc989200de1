package com.zaltetia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Three flat-shaded lifters with dumbbells in a gym.

@Composable
fun LowPolyGym(modifier: Modifier = Modifier) =
    LowPolyCanvas(modifier, remember { { w: Float, h: Float, s: Float -> GymScene(w, h, s) } })

// ── Tuning ─────────────────────────────────────────────────────────────────
private const val REP_S = 2.0f      // one lift
private const val BEAT_S = 1.0f
private const val FLIGHT_S = 0.6f
private const val MOTES = 18

// ── Palette, shared across the locals below ────────────────────────────────
private val WALL = Color(0xFFF7D9A2)
private val WAINSCOT = Color(0xFFB9D98A)
private val WOOD_DARK = Color(0xFF8A5530)
/**
 * Four wood shades in one array.
 */
private val WOOD = arrayOf(Color(0xFFD59A5E), Color(0xFFE0AE74), Color(0xFFC98A50), Color(0xFFE6B880))
private val FRAME = Color(0xFFB9794A)
private val BEAM = Color(0xFFFFF4C8)
private val MOTE = Color(0xFFFFF8E0)
/**
 * Alpha 0x40 is 25% opacity, tinted warm rather than black.
 */
private val SHADOW = Color(0x40703A10)

// ── Three people, one session ───────────────────────────────────────────────
private val GYM_LOOKS = arrayOf(
    Look(
        skin = Color(0xFFF1C6A0), hair = Color(0xFF7A4B2A),
        shirt = Color(0xFFFFB547), pants = Color(0xFF3F4A5C), shoes = Color(0xFFFFFFFF),
        cans = Color(0xFF2A2F38), hairStyle = Hair.BUN,
    ),
    Look(
        skin = Color(0xFFA86B47), hair = Color(0xFF1C1410),
        shirt = Color(0xFF8CCB5E), pants = Color(0xFF2F3D4A), shoes = Color(0xFFF2F2F2),
        cans = Color(0xFFF4F4F4), hairStyle = Hair.SHORT,
    ),
    Look(
        skin = Color(0xFFD9A27A), hair = Color(0xFFC7922F),
        shirt = Color(0xFFF08A6B), pants = Color(0xFF4A3F5C), shoes = Color(0xFF2A2F38),
        cans = Color(0xFF2A2F38), hairStyle = Hair.LONG,
    ),
)

// Dumbbell plate color, one per lifter.
private val GYM_PLATES = arrayOf(
    Color(0xFF4FC1B6), Color(0xFFF2C94C), Color(0xFFA8CC44),
)

/**
 * Three entries, the same count as GYM_LOOKS.
 */
private val GYM_MATS = arrayOf(Color(0xFF4FC1B6), Color(0xFFA8CC44), Color(0xFFF28C6B))

/**
 * Built on first read, then shared by every GymScene.
 */
private val GYM_FIGS by lazy {
    // GYM_PLATES is indexed with GYM_LOOKS indices, so it needs at least as many entries, or the
    // first read of GYM_FIGS throws ArrayIndexOutOfBoundsException.
    Array(GYM_LOOKS.size) { buildFrontFigure(GYM_LOOKS[it], legs = false, gear = Gear.DUMBBELLS, plate = GYM_PLATES[it]) }
}
