/*
 * Decodes one invited user's entry; each absent key leaves its field null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PromoterInviteDto(
    val nickname: String? = null,
    val phone: String? = null,
    val avatar: String? = null,
    val registerTime: String? = null,
)
