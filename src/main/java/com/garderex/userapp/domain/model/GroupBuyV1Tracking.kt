/*
 * Pairs a named tracking number with the list of its tracking events.
 */
package com.garderex.userapp.domain.model

data class GroupBuyV1Tracking(val name: String, val trackingNumber: String, val events: List<GroupBuyV1TrackingEvent>)
