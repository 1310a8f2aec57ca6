/*
 * One-time effect that asks the UI to open a chat with the chosen customer service team.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.CustomerServiceTeam

sealed interface MessageCustomerEffect : UiEffect {
    data class OpenChat(val team: CustomerServiceTeam) : MessageCustomerEffect
}
