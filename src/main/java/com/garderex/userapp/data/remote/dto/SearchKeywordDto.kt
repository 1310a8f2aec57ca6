/*
 * Holds one search keyword title decoded from a remote response.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SearchKeywordDto(val title: String = "")
