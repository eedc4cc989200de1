/*
 * Declares LogoMode, an enum with exactly two values, SPLASH and HEADER.
 */
package com.zaltetia

enum class LogoMode { SPLASH, HEADER }
