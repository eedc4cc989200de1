/*
 * Wraps the name in a greeting, so "Web" gives "Hello, Web!".
 */
package com.zaltetia

fun sayHello(to: String) = "Hello, $to!"
