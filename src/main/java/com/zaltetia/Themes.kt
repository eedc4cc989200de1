/*
 * Holds the fixed list of app themes, tracks which one is active, and switches the launcher icon
 * to match it. Lookups by id fall back to the first theme. Icon changes work by turning the
 * package's activity-aliases on or off through PackageManager, one alias per theme.
 * applyIconWhenSafe is the guarded entry point: it reads the shared StreamStats flags first and
 * only then calls applyLauncherIcon with current.
 */
package com.zaltetia

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.Color

/**
 * App themes. The `alias` on each is the activity-alias that carries its launcher icon.
 * [applyLauncherIcon] enables that alias and disables the others.
 *
 * The icon/alias swap is skipped while streaming or while the UI is visible.
 */
object Themes {
    /**
     * The first entry, "unified", is the default: current starts at it and byId falls back to it.
     */
    val ALL = listOf(
        AppTheme(
            "unified", "Staff Streamer", "Cyan and lime",
            0xFF070E14.argb(), 0xFF2AB8C8.argb(),
            0xFFA8CC44.argb(), 0xFF22B8A0.argb(),
            0xFFC8E8EE.argb(), 0xFF7AAAB8.argb(),
            LogoPalette(
                Color(0xFF173A44), Color(0xFF0B1C24), Color(0xFFC4F25A),
                Color(0xFFB5E65A), Color(0xFFD9F88A), Color(0xFFB6E84E),
            ),
        ),
        AppTheme(
            "sapphire", "Sapphire", "Sapphire and navy",
            0xFF060A18.argb(), 0xFF4A80FF.argb(),
            0xFF8FB4FF.argb(), 0xFF4FC3F7.argb(),
            0xFFD2DEFF.argb(), 0xFF7F93C2.argb(),
            LogoPalette(
                Color(0xFF1A2C5C), Color(0xFF0A1230), Color(0xFF4A80FF),
                Color(0xFF6E9BFF), Color(0xFFB4CBFF), Color(0xFF4A80FF),
            ),
        ),
        AppTheme(
            "midnight", "Midnight", "Violet, rose and gold",
            0xFF0C0716.argb(), 0xFFB47AFF.argb(),
            0xFFF28BB0.argb(), 0xFFF2C66B.argb(),
            0xFFE6D9FF.argb(), 0xFFA08DC0.argb(),
            LogoPalette(
                Color(0xFF2A1A4A), Color(0xFF120A24), Color(0xFFB47AFF),
                Color(0xFFC59BFF), Color(0xFFF2C66B), Color(0xFFB47AFF),
            ),
        ),
        AppTheme(
            "winamp", "Retro Neon", "Neon green on black",
            0xFF030604.argb(), 0xFF00E65A.argb(),
            0xFFB8FF3C.argb(), 0xFF00FF64.argb(),
            0xFFCFF7DA.argb(), 0xFF6FA584.argb(),
            LogoPalette(
                Color(0xFF0E2416), Color(0xFF030805), Color(0xFF00FF64),
                Color(0xFF00E65A), Color(0xFF8CFFB4), Color(0xFF00FF64),
            ),
        ),
        AppTheme(
            "forest", "Forest", "Seafoam and amber",
            0xFF06110E.argb(), 0xFF5ABFA0.argb(),
            0xFFF2B54B.argb(), 0xFF5ABFA0.argb(),
            0xFFD3EFE6.argb(), 0xFF7FAA9D.argb(),
            LogoPalette(
                Color(0xFF1E4A44), Color(0xFF10302C), Color(0xFFF2B54B),
                Color(0xFF5ABFA0), Color(0xFFF2C66B), Color(0xFFF2B54B),
            ),
        ),
    )

    /** The active theme. */
    var current: AppTheme = ALL[0]
    /**
     * Ids are compared exactly, so a null, unknown or differently cased id returns ALL[0]; for
     * example, byId("ocean") gives the "unified" theme.
     */
    fun byId(id: String?): AppTheme = ALL.firstOrNull { it.id == id } ?: ALL[0]
    fun applyIconWhenSafe(c: Context) {
        // Returns without touching the icon if any of the three StreamStats flags is set.
        if (StreamStats.hostRunning || StreamStats.recvRunning || StreamStats.uiVisible) return
        // Exceptions from the swap are discarded, so the caller gets no sign of whether the icon
        // changed.
        try { applyLauncherIcon(c.applicationContext, current) } catch (e: Exception) {}
    }

    /** Swap the launcher icon to the one whose alias matches [theme] (and only that one). */
    fun applyLauncherIcon(c: Context, theme: AppTheme) {
        val pm = c.packageManager
        for (t in ALL) {
            // Because === compares identity, theme must be one of the instances in ALL; an equal
            // copy would match nothing and every alias would end up disabled.
            val want = if (t === theme) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // The alias name is resolved inside the package of the given context.
            val cn = ComponentName(c, t.alias)
            // Skip components already in the requested state.
            if (pm.getComponentEnabledSetting(cn) != want)
                // DONT_KILL_APP asks the system to keep the running process alive while the
                // component state changes.
                pm.setComponentEnabledSetting(cn, want, PackageManager.DONT_KILL_APP)
        }
    }
}
