/*
 * Availability states, where UNKNOWN is the starting value until NetworkStatus marks online or
 * offline.
 */
package com.garderex.userapp.core.network

/** 网络可用性状态。 */
enum class NetworkAvailability {
    UNKNOWN,
    ONLINE,
    OFFLINE,
}
