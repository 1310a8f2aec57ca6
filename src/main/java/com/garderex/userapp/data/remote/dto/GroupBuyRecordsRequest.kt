/*
 * Serializable request carrying page, limit and combinationName, with an optional status that
 * defaults to null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyRecordsRequest(
    val status: Int? = null,
    val page: Int,
    val limit: Int,
    val combinationName: String?
)
