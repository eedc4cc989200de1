package com.zaltetia

import android.content.Context
import android.view.MotionEvent
import android.widget.ScrollView

// A ScrollView that claims its own vertical drags so it scrolls like a scroll view, but only
// when its content overflows. When everything fits, touches pass straight to the enclosing
// scroll view — so a list you can see entirely is never a trap.
class CappedScroll(c: Context, private val maxH: Int) : ScrollView(c) {
    init {
        isVerticalScrollBarEnabled = true
        isScrollbarFadingEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
    }

    /**
     * The incoming height spec is discarded, so maxH alone limits the height. It is in pixels.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Shrink to content up to the cap.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST))
    }

    private fun scrollable(): Boolean {
        // With no child the height is 0, which never exceeds ours, so touches pass through.
        val h = getChildAt(0)?.height ?: 0
        return h > height
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Only on DOWN. Once set, the flag holds for the rest of that gesture.
        if (scrollable() && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Keep parent scroll view from stealing this drag once we've got it.
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // This is asserted again on every event because the parent clears the flag when a new
        // gesture starts.
        if (scrollable()) parent?.requestDisallowInterceptTouchEvent(true)
        return super.onTouchEvent(ev)
    }
}
