/*
 * A calendar date and minute-precision clock time, with no zone attached.
 */
package com.garderex.userapp.feature.live

data class LiveActivityDateTime(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
)
