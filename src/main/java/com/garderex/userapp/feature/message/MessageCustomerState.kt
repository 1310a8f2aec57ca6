/*
 * Holds the customer-service message screen's state and derives its list, with teams sorted for
 * display and each paired with the customer-service conversation matching its code.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImConversation
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.CustomerServiceTeam
import com.garderex.userapp.feature.mine.sortedForCustomerServiceDisplay

data class MessageCustomerState(
    val userId: Long? = null,
    val teams: List<CustomerServiceTeam> = emptyList(),
    val conversations: List<ImConversation> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    val sessionError: String? = null,
) : UiState {
    /** One entry per team in display order, paired with the customer-service conversation whose id matches the team code. */
    val entries: List<CustomerServiceEntry>
        get() {
            // Conversations from other scenes are dropped, and if two share an id, associateBy
            // keeps the last one.
            val byId = conversations
                .filter { it.scene == ImScene.CUSTOMER_SERVICE }
                .associateBy { it.id }
            // A team with no matching conversation still gets an entry with a null conversation,
            // and the list is rebuilt on every read.
            return teams.sortedForCustomerServiceDisplay().map { team ->
                CustomerServiceEntry(team, byId[team.code])
            }
        }
}
