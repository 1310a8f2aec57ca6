/*
 * Serializable request body whose fields are all nullable and default to null, so callers set only
 * the fields they need.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class AutomatedCreateRequest(
    val dealType: Int? = null,
    val metalType: Int? = null,
    val price: String? = null,
    val weight: String? = null,
    val id: Long? = null,
    val status: Int? = null,
)
