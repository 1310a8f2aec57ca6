/*
 * One page of customer-service chat messages, plus nullable timestamp and id cursors for the next
 * fetch.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.im.ImMessage

data class CustomerServiceHistory(
    val messages: List<ImMessage>,
    val hasMore: Boolean,
    val nextTimestamp: Long?,
    val nextId: Int?,
)
