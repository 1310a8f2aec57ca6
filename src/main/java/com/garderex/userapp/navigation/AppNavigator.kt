/*
 * Contract for a route stack navigator. Its default back() pops first, then resets to "main", and
 * returns false only at home.
 */
package com.garderex.userapp.navigation

interface AppNavigator {
    val shouldShowHomeIcon: Boolean
        get() = !isAtHome() && !hasBackDestination

    val hasBackDestination: Boolean

    fun back(): Boolean {
        if (hasBackDestination && pop()) {
            return true
        }
        if (isAtHome()) {
            return false
        }
        // Reached off home when there is no back destination or pop() fails.
        resetTo("main")
        return true
    }

    fun isAtHome(): Boolean

    fun push(route: String)

    fun replace(route: String)

    fun pop(): Boolean

    fun resetTo(route: String)

    fun popTo(route: String, inclusive: Boolean = false): Boolean
}
