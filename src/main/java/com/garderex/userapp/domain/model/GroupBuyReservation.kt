/*
 * Holds only pinkOrderId, a String unlike the Long ids of the other group-buy models.
 */
package com.garderex.userapp.domain.model

data class GroupBuyReservation(
	val pinkOrderId: String,
)
