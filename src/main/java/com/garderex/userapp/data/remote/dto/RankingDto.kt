/*
 * Maps a ranking DTO to the domain model, parsing its string fields as numbers.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.feature.ranking.RankingUser

/**
 * Null or unparsable values become 0 or empty strings; for example, a uid of "abc" yields 0L.
 */
fun RankingUserDto.toDomain(): RankingUser = RankingUser(
    uid        = uid?.toLongOrNull() ?: 0L,
    nickname   = nickname ?: "",
    avatar     = avatar ?: "",
    level      = level?.toIntOrNull() ?: 0,
    experience = experience?.toLongOrNull() ?: 0L,
)
