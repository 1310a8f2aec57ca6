/*
 * Delivery states that an ImMessage's status field can hold.
 */
package com.garderex.userapp.core.im

enum class ImMessageStatus {
    SENDING,
    SENT,
    FAILED,
    UNCONFIRMED,
    RECOVERING
}
