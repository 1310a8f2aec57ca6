/*
 * Formats a hello message, e.g. "World" becomes "Hello, World!".
 */
package com.garderex.userapp

fun sayHello(to: String): String {
    return "Hello, $to!"
}
