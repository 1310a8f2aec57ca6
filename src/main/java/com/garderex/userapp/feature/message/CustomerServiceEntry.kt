/*
 * Pairs a customer service team with its IM conversation, which may be null.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImConversation
import com.garderex.userapp.domain.model.CustomerServiceTeam

data class CustomerServiceEntry(
    val team: CustomerServiceTeam,
    val conversation: ImConversation?,
)
