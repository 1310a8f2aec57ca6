/*
 * Sealed set of auto-trade screen intents, each a UiEvent, so a handler can match them
 * exhaustively; argument-free actions are data objects, those carrying input are data classes.
 */
package com.garderex.userapp.feature.autotrade

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.AlertDirection
import com.garderex.userapp.domain.model.MetalType

public sealed interface AutoTradeEvent : UiEvent {
  public data object LoadAlerts : AutoTradeEvent

  public data class SelectTab(public val tab: AutoTradeTab) : AutoTradeEvent

  /**
   * Carries the raw field text unparsed, so empty or partial input reaches the handler unchanged.
   */
  public data class TargetPriceChanged(public val value: String) : AutoTradeEvent

  public data class DirectionChanged(public val direction: AlertDirection) : AutoTradeEvent

  public data object CreateAlert : AutoTradeEvent

  public data class CancelAlert(public val id: Long) : AutoTradeEvent

  public data class SelectMetal(public val metal: MetalType) : AutoTradeEvent

  public data object Retry : AutoTradeEvent

  public data object Refresh : AutoTradeEvent
}
