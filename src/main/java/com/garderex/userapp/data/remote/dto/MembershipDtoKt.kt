/*
 * Copies each decoded membership field unchanged into the domain Membership model.
 */
@file:JvmName("MembershipDtoKt")

package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.Membership

fun MembershipDto.toDomain(): Membership = Membership(
    isSvip = isSvip,
    expiryAtMs = expiryAtMs,
    benefits = benefits,
)
