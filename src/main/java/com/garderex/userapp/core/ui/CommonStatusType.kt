/*
 * Lists the status kinds that are passed as the type to CommonStatusContent.
 */
package com.garderex.userapp.core.ui

enum class CommonStatusType {
    NOT_FOUND,
    NETWORK_ERROR,
    SERVER_ERROR,
    LOAD_FAILED,
    EMPTY,
    SESSION_EXPIRED
}
