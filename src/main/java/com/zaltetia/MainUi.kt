package com.zaltetia

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

/** The splash's last pops end at 1.41 s; 1.5 s also closes one of its 0.5 s pulses. */
private const val SPLASH_END = 1.5f

/**
 * Main screen: the logo plays its splash intro when the screen first shows, then settles into the
 * header. Clock, mode and [StreamStats] are all read in the draw, so frames never recompose.
 */
@Composable
fun MainUi() {
    val clock = rememberSceneClock()
    val cache = remember { LogoCache() }
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        if (size.minDimension <= 0f) return@Canvas
        val t = clock.value
        val mode = if (t < SPLASH_END) LogoMode.SPLASH else LogoMode.HEADER
        val live = StreamStats.hostRunning || StreamStats.recvConnected
        cache.get(size, density, Themes.current.logo).draw(this, t, mode, live)
    }
}

/** Keeps the painter until the canvas size, density or theme palette changes. */
private class LogoCache {
    private var painter: LogoPainter? = null
    private var size = Size.Unspecified
    private var density = 0f
    private var pal: LogoPalette? = null

    fun get(size: Size, density: Float, pal: LogoPalette): LogoPainter {
        painter?.let { if (size == this.size && density == this.density && pal === this.pal) return it }
        this.size = size; this.density = density; this.pal = pal
        return LogoPainter(size, density, pal).also { painter = it }
    }
}
