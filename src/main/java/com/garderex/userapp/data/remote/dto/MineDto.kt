/*
 * Maps remote DTOs for social counts and medals onto domain models, copying fields one to one; a
 * medal's effect and iconFail become empty strings when null.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.Medal
import com.garderex.userapp.domain.model.UserSocialCount

internal fun UserSocialCountDto.toDomain(): UserSocialCount =
    UserSocialCount(
        followCount = followCount,
        fansCount = fansCount,
        likeCount = likeCount,
        collectCount = collectCount,
        followMark = followMark,
    )

internal fun MedalDto.toDomain(): Medal =
    Medal(
        key = key,
        title = title,
        content = content,
        effect = effect.orEmpty(),
        iconUrl = icon,
        iconFailUrl = iconFail.orEmpty(),
        unlocked = medalStatus,
    )
