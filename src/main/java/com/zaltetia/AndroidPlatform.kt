/*
 * Reports the platform name as "Android" plus the device's SDK level.
 */
package com.zaltetia

import android.os.Build

class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
