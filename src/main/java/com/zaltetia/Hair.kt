/*
 * Three hair style options as plain enum constants.
 */
package com.zaltetia

enum class Hair {
    SHORT,
    LONG,
    BUN,
}
