package com.zaltetia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * remember keeps one factory lambda across recompositions, so LowPolyCanvas receives the same
 * instance each time.
 */
@Composable
fun LowPolyMetro(modifier: Modifier = Modifier) =
    LowPolyCanvas(modifier, remember { { w: Float, h: Float, s: Float -> MetroScene(w, h, s) } })

// ── Tuning ─────────────────────────────────────────────────────────────────
private const val BEAT_S = 0.6f
private const val CHAIN_S = 1.8f
private const val HANDLES = 5
private const val HOP_S = 0.33f
private const val STREAKS = 7

// ── Palette ─────────────────────────────────────────────────────────────────
private val CEILING = Color(0xFFFFF1DA)
private val LIGHT_STRIP = Color(0xFFFFF8E8)
private val WALL = Color(0xFFEAD7B8)
private val TEAL = Color(0xFF4FB3AA)
private val WOOD_LIGHT = Color(0xFFE2BC8A)
private val WOOD = Color(0xFFCFA16E)
private val WOOD_DARK = Color(0xFFB5844F)
private val FLOOR = Color(0xFFCDBFA8)
private val STREAK = Color(0xFFFFE7A0)
/**
 * Alpha 0x33 is 20% opacity, lighter than the gym shadow.
 */
private val SHADOW = Color(0x33503010)

// ── Four standing commuters, each with a phone in hand ──────────────────────
private val METRO_LOOKS = arrayOf(
    Look(
        skin = Color(0xFFF3D0B0), hair = Color(0xFF2B1A10),
        shirt = Color(0xFFF2C94C), pants = Color(0xFF4D6A7A), shoes = Color(0xFFFFFFFF),
        cans = Color(0xFFF4F4F4), hairStyle = Hair.LONG,
    ),
    Look(
        skin = Color(0xFF7B4A2E), hair = Color(0xFF120D0A),
        shirt = Color(0xFF4FC1B6), pants = Color(0xFF3B3A4A), shoes = Color(0xFFE6E6E6),
        cans = Color(0xFF22282F), hairStyle = Hair.SHORT,
    ),
    Look(
        skin = Color(0xFFC68B59), hair = Color(0xFF3D2416),
        shirt = Color(0xFFF08A6B), pants = Color(0xFF2F3D4A), shoes = Color(0xFF2A2F38),
        cans = Color(0xFFFFFFFF), hairStyle = Hair.BUN,
    ),
    Look(
        skin = Color(0xFFE8B48A), hair = Color(0xFFA0522D),
        shirt = Color(0xFF9CCB5E), pants = Color(0xFF5A4A3A), shoes = Color(0xFFF2F2F2),
        cans = Color(0xFF2A2F38), hairStyle = Hair.SHORT,
    ),
)

/**
 * Built once on first read and shared by every MetroScene, not rebuilt per frame.
 */
private val METRO_FIGS by lazy {
    // No plate argument is passed, so buildFrontFigure falls back to its default for plate.
    Array(METRO_LOOKS.size) { buildFrontFigure(METRO_LOOKS[it], legs = true, gear = Gear.PHONE_IN_HAND) }
}
