/*
 * Models a WeChat login's two outcomes: a finished session, or a key to continue phone binding.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.Session

sealed interface WeChatLoginResult {
    /** 登录成功，携带会话 */
    data class LoggedIn(val session: Session) : WeChatLoginResult

    /**
     * 需要绑定手机号，携带 key 继续完成绑定。
     */
    data class NeedPhoneBinding(val key: String) : WeChatLoginResult
}
