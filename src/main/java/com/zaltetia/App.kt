/*
 * Root composable that shows the main screen inside the default Material theme.
 */
package com.zaltetia

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun App() {
    MaterialTheme {
        MainUi()
    }
}
