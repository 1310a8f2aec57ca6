/*
 * The identity verification records of a user (faceVerify/list), newest first; a missing list
 * decodes to an empty list.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class IdentityVerificationPageDto(
    val list: List<IdentityVerificationRecordDto> = emptyList(),
)
