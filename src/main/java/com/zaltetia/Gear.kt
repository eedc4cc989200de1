/*
 * Two equipment options as plain enum constants.
 */
package com.zaltetia

enum class Gear {
    DUMBBELLS,
    PHONE_IN_HAND,
}
