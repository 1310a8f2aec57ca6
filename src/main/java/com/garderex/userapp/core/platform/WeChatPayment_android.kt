/*
 * Holds a private two-minute payment timeout in milliseconds.
 */
package com.garderex.userapp.core.platform

private const val WECHAT_PAYMENT_TIMEOUT_MS = 2 * 60 * 1_000L
