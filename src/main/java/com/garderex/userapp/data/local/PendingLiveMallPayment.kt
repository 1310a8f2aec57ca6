/*
 * Immutable record of a user's pending mall payment started from a live room: the order, the live
 * room and session to return to, optional queryChannel and yikePaymentNo, and two progress flags.
 */
package com.garderex.userapp.data.local

import com.garderex.userapp.domain.model.CheckoutLiveSource
import com.garderex.userapp.domain.model.MallPaymentQueryChannel

public data class PendingLiveMallPayment(
  public val userId: Long,
  public val orderNo: String,
  public val returnLiveRoomId: Long,
  public val returnLiveSessionId: Long,
  public val liveSources: List<CheckoutLiveSource>,
  public val queryChannel: MallPaymentQueryChannel?,
  public val yikePaymentNo: String?,
  public val paymentConfirmed: Boolean,
  public val resultPresented: Boolean,
)
