/*
 * Failure carrying the request id of a pending send that was dropped.
 */
package com.garderex.userapp.core.im

class ImMessageDiscardedException(
    val requestId: String
) : IllegalStateException("旧待发消息已丢弃")
