/*
 * Treats only FAILED and UNCONFIRMED message statuses as retryable.
 */
package com.garderex.userapp.core.im

val ImMessageStatus.canRetry: Boolean
    get() = this == ImMessageStatus.FAILED || this == ImMessageStatus.UNCONFIRMED
