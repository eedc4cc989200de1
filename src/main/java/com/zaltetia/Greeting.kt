/*
 * Builds a greeting that names the platform from getPlatform(), read once per instance.
 */
package com.zaltetia

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
