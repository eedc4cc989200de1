package com.zaltetia

// A color theme together with the launcher alias that belongs to it.
class AppTheme(
    val id: String,
    val name: String,
    val blurb: String,
    val bg: Int,
    val accent: Int,
    val accent2: Int,
    val good: Int,
    val text: Int,
    val muted: Int,
    val logo: LogoPalette,
) {
    // Manifest alias component name for this theme's launcher icon.
    val alias: String get() = "com.zaltetia.Launcher" + id.replaceFirstChar { it.uppercase() }
}
