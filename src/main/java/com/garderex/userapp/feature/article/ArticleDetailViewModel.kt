/*
 * Works on a nested comment tree: searches it depth first for one id, or rebuilds it without one.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.ArticleComment

private const val COMMENT_PAGE_SIZE = 20

/** 递归查找评论树中 [commentId]，取首条命中即停（命中不下钻）。 */
private fun findComment(
  list: List<ArticleComment>,
  commentId: Long,
): ArticleComment? {
  list.forEach { c ->
    val hit = if (c.id == commentId) c else findComment(c.replyList, commentId)
    if (hit != null) return hit
  }
  return null
}

/** 递归剔除评论树中的 [commentId]（连同任意层级的子孙回复一起清掉）。 */
private fun withoutComment(
  list: List<ArticleComment>,
  commentId: Long,
): List<ArticleComment> =
  list.filter { it.id != commentId }.map { it.copy(replyList = withoutComment(it.replyList, commentId)) }
