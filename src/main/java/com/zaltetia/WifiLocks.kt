package com.zaltetia

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build

/** Wi-Fi locks that keep the radio out of power saving. Not reference-counted, so a single
 *  release frees each lock however many times it was acquired. */
class WifiLocks(ctx: Context, tag: String) {
    private val locks = ArrayList<WifiManager.WifiLock>()

    /**
     * If the service or a lock can't be created, the list stays short or empty and acquire/release
     * do nothing.
     */
    init {
        try {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // HIGH_PERF avoids power-saving; LOW_LATENCY (API 29+) also keeps latency low.
            locks += wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zaltetia:$tag")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                locks += wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "zaltetia:$tag-ll")
            locks.forEach { it.setReferenceCounted(false) }
        } catch (e: Exception) {}
    }

    fun acquire() = locks.forEach { try { it.acquire() } catch (e: Exception) {} }
    /**
     * Only held locks are released, and errors are ignored, so repeated calls are harmless.
     */
    fun release() = locks.forEach { try { if (it.isHeld) it.release() } catch (e: Exception) {} }
}
