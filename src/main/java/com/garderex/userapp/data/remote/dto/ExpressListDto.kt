/*
 * Serializable wrapper around a LogisticsCompanyDto list, which is empty when the field is absent
 * from input.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExpressListDto(
    val list: List<LogisticsCompanyDto> = emptyList(),
) {
    /**
     * Returns the list as stored, which is never null.
     */
    fun resolveList(): List<LogisticsCompanyDto> {
        return list
    }
}
