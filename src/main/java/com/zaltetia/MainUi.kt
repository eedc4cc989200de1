package com.zaltetia

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.unit.dp

/** The splash's last pops end at 1.41 s; 1.5 s also closes one of its 0.5 s pulses. */
private const val SPLASH_END = 1.5f

/**
 * Main screen header: the logo plays its splash intro when the screen first shows, then settles
 * into the header. Clock, mode and [StreamStats] are read in the draw, so frames never recompose.
 */
@Composable
fun MainUi() {
    val clock = rememberSceneClock()
    Spacer(
        Modifier.fillMaxWidth().height(120.dp).drawWithCache {
            // Rebuilt only when the size or density changes; a theme change recreates the screen.
            val painter = LogoPainter(size, density, Themes.current.logo)
            onDrawBehind {
                val t = clock.value
                val live = StreamStats.hostRunning || StreamStats.recvConnected
                painter.draw(this, t, if (t < SPLASH_END) LogoMode.SPLASH else LogoMode.HEADER, live)
            }
        },
    )
}
