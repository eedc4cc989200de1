package com.zaltetia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Two flat-shaded people walking along a shore at night.

@Composable
fun LowPolyBeachWalk(modifier: Modifier = Modifier) =
    LowPolyCanvas(modifier, remember { { w: Float, h: Float, s: Float -> BeachScene(w, h, s) } })

// ── Tuning ─────────────────────────────────────────────────────────────────
private const val SHORE_PTS = 24
private const val CYCLE_S = 1.1f
private const val TRAVEL_S = 0.95f
private const val PACKET_S = 1.5f

// ── Palette, shared by the locals below ────────────────────────────────────
private val MOONLIGHT = Color(0xFFDCE6FF)
private val SEA_RIM = Color(0xFF2AB8C8)
private val FOG = Color(0xFF0D1D2B)
private val SKY_LOW = Color(0xFF173A48)
private val OCEAN = Color(0xFF0B2E3E)
private val WET_SAND = Color(0xFF2F3B45)
private val DRY_SAND = Color(0xFF4A453C)
/**
 * Alpha 0x44 is about 27% opacity, so the sand shows through.
 */
private val WASH = Color(0x4434A0B4)
/**
 * Alpha 0x99 is about 60% opacity.
 */
private val FOAM = Color(0x99D8F4E8)
/**
 * Private top-level vals are file-scoped, so SHADOW and WALL can be redefined in other scene files
 * without a clash.
 */
private val SHADOW = Color(0x66000000)

// ── The two people ──────────────────────────────────────────────────────────
private val LOOK_HOST = Look(
    skin = Color(0xFFE0AA82), hair = Color(0xFF3A2416),
    shirt = Color(0xFF2AA9BC), pants = Color(0xFF2C3A4E), shoes = Color(0xFFE6EBEE),
    cans = Color(0xFF1C242E), hairStyle = Hair.SHORT,
)

/**
 * Differs from the host in hair style and has a pale cans color against the host's dark one.
 */
private val LOOK_FRIEND = Look(
    skin = Color(0xFF8C5A3C), hair = Color(0xFF16110E),
    shirt = Color(0xFFD9785A), pants = Color(0xFF3A3552), shoes = Color(0xFF2B3038),
    cans = Color(0xFFE8EDF1), hairStyle = Hair.LONG,
)

private const val STARS = 30
private val STAR = Color(0xFFD8E6FF)

// Both walker meshes are built once, on first use.
private val FIG_HOST by lazy {
    // Reading FIG_HOST runs this once; later reads reuse the same mesh.
    buildWalker(LOOK_HOST)
}
private val FIG_FRIEND by lazy {
    buildWalker(LOOK_FRIEND)
}
