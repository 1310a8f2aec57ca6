/*
 * Turns a stored session row into a Session only when the supplied token is non-null and not
 * blank.
 */
package com.garderex.userapp.data.local

import com.garderex.userapp.domain.model.Session

fun SessionEntity.toDomain(token: String?): Session? = token
    ?.takeIf { it.isNotBlank() }
    ?.let { Session(token = it, userId = userId, nickName = nickName, phone = phone) }

const val SESSION_RECONCILE_GRACE_MILLIS = 250L
const val SESSION_VALIDITY_MILLIS = 30L * 24 * 60 * 60 * 1000
