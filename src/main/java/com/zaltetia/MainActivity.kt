package com.zaltetia

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView

/** The one screen: the living background behind a scroll of the logo and the app's sections. */
class MainActivity : ComponentActivity() {
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(ComposeView(this).apply { setContent { App() } })
        val root = FrameLayout(this)
        root.addView(BgView(this))
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(col) })
        setContentView(root)
    }
}
