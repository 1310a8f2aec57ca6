/*
 * One tracking entry: a time and its text, both kept as plain strings.
 */
package com.garderex.userapp.domain.model

data class GroupBuyV1TrackingEvent(val time: String, val text: String)
