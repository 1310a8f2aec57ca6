/*
 * Represents one pickup calendar month and moves to neighbouring months by epoch day.
 */
package com.garderex.userapp.feature.goldbar

data class PickupCalendarMonth(
    val year: Long,
    val month: Long,
    val days: List<PickupCalendarDay>,
    val firstDayEpochDay: Long,
) {
    /**
     * The day before the first day always falls in the previous month.
     */
    fun previousMonth(): PickupCalendarMonth = monthAtEpochDay(firstDayEpochDay - 1L)

    /**
     * Adding the month's length lands on the next month's first day.
     */
    fun nextMonth(): PickupCalendarMonth = monthAtEpochDay(
        firstDayEpochDay + daysInMonth(year, month),
    )

    private fun monthAtEpochDay(epochDay: Long): PickupCalendarMonth {
        // Midnight of the epoch day in UTC+8, in milliseconds
        val targetTime = epochDay * 86400000L - 28800000L
        return buildPickupCalendarMonth(targetTime)
    }
}
