/*
 * Supplies the current access token; the result may be null.
 */
package com.garderex.userapp.core.network

interface TokenProvider {
    fun accessToken(): String?
}
