/*
 * Returned by register; calling dispose removes that back callback again.
 */
package com.garderex.userapp.core.ui

interface AppBackRegistration {
    fun dispose()
}
