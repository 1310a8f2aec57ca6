/*
 * Serializable body of optional profile fields, each defaulting to null so callers pass only what
 * they set.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val nickname: String? = null,
    val avatar: String? = null,
    val mark: String? = null,
    val addres: String? = null,
    val age: Int? = null,
    val sex: Int? = null,
    val birthday: String? = null,
)
