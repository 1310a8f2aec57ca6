/*
 * Reads only the first session value, so the caller may go on when there is no flow or a session
 * exists; otherwise the login callback fires.
 */
package com.garderex.userapp.core.auth

import com.garderex.userapp.domain.model.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

/***
 * 检查是否已经登录,如果没有,就触发需要登录的回调
 * @param sessionFlow Session  Flow，用于查是否已登录；传 null 表示免登录
 * @param onRequireLogin 未登录时的回调
 */
suspend fun ensureAuthenticated(sessionFlow: Flow<Session?>?, onRequireLogin: () -> Unit): Boolean {
    if (sessionFlow == null) return true
    // An empty flow also yields null here, which counts as logged out.
    val session = sessionFlow.firstOrNull()
    return if (session != null) true
    else {
        onRequireLogin()
        false
    }
}
