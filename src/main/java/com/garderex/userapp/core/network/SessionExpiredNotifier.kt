/*
 * Callback contract run when a request reports that the login session has expired.
 */
package com.garderex.userapp.core.network

interface SessionExpiredNotifier {
    suspend fun onSessionExpired()
}
