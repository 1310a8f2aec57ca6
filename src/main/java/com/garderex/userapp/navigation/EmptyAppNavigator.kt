/*
 * Does nothing as an AppNavigator: it reports being at home with no back destination, ignores
 * push, replace and reset, and every pop returns false.
 */
package com.garderex.userapp.navigation

object EmptyAppNavigator : AppNavigator {
    override fun isAtHome(): Boolean = true
    override val hasBackDestination: Boolean = false
    override fun push(route: String) = Unit
    override fun replace(route: String) = Unit
    override fun resetTo(route: String) = Unit
    override fun pop(): Boolean = false
    override fun popTo(route: String, inclusive: Boolean): Boolean = false
}
