/*
 * Two states derived from whether a session is present.
 */
package com.garderex.userapp.ui.navigation

enum class SessionStatus {
    Authenticated,
    Unauthenticated,
}
