/*
 * Message notices of the message centre: comments, likes and follows on the user's works, each
 * with the other user and the work it concerns, pages of them, and unread counts per kind.
 */
package com.garderex.userapp.domain.model

/** The notice kinds; [code] is the type the server files each kind under. */
enum class MessageNoticeType(val code: Int) {
    COMMENT(1),
    LIKE(2),
    FOLLOW(3),
}

/**
 * One notice. [followed] and [followStatusKnown] describe whether the current user follows
 * [userId]; they are filled in for follow notices only.
 */
data class MessageNotice(
    val id: Long,
    val type: MessageNoticeType,
    val userId: Long?,
    val nickname: String,
    val avatarUrl: String?,
    val description: String,
    val content: String?,
    val originContent: String?,
    val isReplyBook: Boolean?,
    val bookId: Long?,
    val bookType: Int?,
    val coverImage: String?,
    val createTime: String,
    val followed: Boolean = false,
    val followStatusKnown: Boolean = false,
)

data class MessageNoticePage(
    val items: List<MessageNotice>,
    val total: Int,
)

/** Unread notices per kind; [audit] counts the review results of MessageAuditNotice. */
data class MessageUnreadCounts(
    val comment: Long = 0,
    val like: Long = 0,
    val follow: Long = 0,
    val audit: Long = 0,
) {
    val total: Long get() = comment + like + follow + audit
}
