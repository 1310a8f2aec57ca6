/*
 * A review result of one of the user's works that did not pass, and a page of them.
 */
package com.garderex.userapp.domain.model

data class MessageAuditNotice(
    val id: Long,
    val bookId: Long?,
    val userId: Long?,
    val coverImage: String,
    val reason: String,
    val createTime: String,
)

data class MessageAuditPage(
    val list: List<MessageAuditNotice>,
    val total: Int,
)
