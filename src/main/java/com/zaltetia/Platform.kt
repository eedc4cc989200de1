/*
 * Names the platform; getPlatform builds a new AndroidPlatform on each call.
 */
package com.zaltetia

interface Platform {
    val name: String
}

fun getPlatform(): Platform = AndroidPlatform()
