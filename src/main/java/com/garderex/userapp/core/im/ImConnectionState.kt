/*
 * Lists the states an ImClient reports through its connectionState flow.
 */
package com.garderex.userapp.core.im

enum class ImConnectionState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, FAILED, UNAVAILABLE }
