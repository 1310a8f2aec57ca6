/*
 * Contract that platform implementations satisfy by exposing a display name.
 */
package com.garderex.userapp

interface Platform {
    val name: String
}
