/*
 * Builds a greeting for the current platform's name through sayHello.
 */
package com.garderex.userapp

class Greeting {
    private val platform = getPlatform()

    fun greet(): String = sayHello(platform.name)
}
