/*
 * Lists the user actions the recommender screen can raise as UiEvent values; only OpenPopup,
 * WithdrawAmountChanged and CopyInviteCode carry data, and the rest are singletons.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiEvent

sealed interface RecommenderEvent : UiEvent {
    data object Load : RecommenderEvent
    data object OpenGuide : RecommenderEvent
    data object CloseGuide : RecommenderEvent
    data class OpenPopup(val popup: RecommendPopup) : RecommenderEvent
    data object ClosePopup : RecommenderEvent
    data object LoadMorePopup : RecommenderEvent
    data object RefreshPopup : RecommenderEvent
    /**
     * Holds the amount as raw text; nothing here parses it.
     */
    data class WithdrawAmountChanged(val value: String) : RecommenderEvent
    data object SubmitWithdraw : RecommenderEvent
    data object OpenShareAgreement : RecommenderEvent
    data object CloseShareAgreement : RecommenderEvent
    data class CopyInviteCode(val code: String) : RecommenderEvent
}
