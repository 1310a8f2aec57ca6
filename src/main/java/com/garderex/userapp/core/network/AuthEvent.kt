/*
 * A closed set of authentication events that AuthEventBus broadcasts to every collector.
 */
package com.garderex.userapp.core.network

sealed interface AuthEvent {
    data object SessionExpired : AuthEvent
    data object ServerChanged : AuthEvent
}
