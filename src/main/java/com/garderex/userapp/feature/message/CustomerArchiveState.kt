/*
 * Holds the state of a customer-service message archive: the available teams and the chosen one,
 * loaded messages, paging markers, and loading and error flags.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.domain.model.CustomerServiceTeam

data class CustomerArchiveState(
    val teams: List<CustomerServiceTeam> = emptyList(),
    val team: CustomerServiceTeam? = null,
    val messages: List<ImMessage> = emptyList(),
    val more: Boolean = false,
    val timestamp: Long? = null,
    val cursorId: Int? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
