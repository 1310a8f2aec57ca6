/*
 * Suspend contract for article listing, detail, video, comment, follow, search, save and delete
 * calls, which an implementation must supply. Every member but one is abstract. searchUsers has a
 * default body, so an implementation can leave it out.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.ArticleCommentListDataDto
import com.garderex.userapp.data.remote.dto.ArticleDetailDto
import com.garderex.userapp.data.remote.dto.ArticleDto
import com.garderex.userapp.data.remote.dto.ArticleListDataDto
import com.garderex.userapp.data.remote.dto.FollowListDataDto
import com.garderex.userapp.data.remote.dto.UserSocialCountDto
import com.garderex.userapp.data.remote.dto.VideoArticleListDataDto
import com.garderex.userapp.domain.model.UserSearchPage

interface ArticleApi {
    /**
     * userId and status default to null, so callers can list articles without naming a user or a
     * status.
     */
    suspend fun getUserArticles(page: Int, limit: Int, type: Int, userId: Long? = null, status: Int? = null): ArticleListDataDto
    /**
     * The nullable result means a caller must handle an absent count.
     */
    suspend fun getUserSocialCount(userId: Long): UserSocialCountDto?
    suspend fun getFollowList(page: Int, limit: Int, userId: Long, followType: Int): FollowListDataDto
    suspend fun getArticles(
        page: Int,
        limit: Int,
        range: Int,
        sortType: Int? = null,
    ): List<ArticleDto>

    suspend fun toggle(type: Int, bookId: Long?, followedId: Long?)

    /**
     * A null result means no detail object was returned.
     */
    suspend fun getDetail(id: Long): ArticleDetailDto?

    suspend fun getVideos(
        page: Int,
        limit: Int,
        id: Long,
        videoType: String,
    ): VideoArticleListDataDto

    /**
     * The optional ids mirror ArticleCommentAddRequest. Passing only bookId and content leaves all
     * three reply ids null.
     */
    suspend fun addComment(bookId: Long, content: String, parentId: Long? = null, replyId: Long? = null, oneLevelId: Long? = null)

    suspend fun searchArticles(page: Int, limit: Int, keyword: String): List<ArticleDto>

    /**
     * Unless an implementation overrides this, every call throws IllegalStateException, so callers
     * must be ready to catch it.
     */
    suspend fun searchUsers(keyword: String, page: Int, limit: Int): UserSearchPage {
        throw IllegalStateException("用户搜索暂不可用")
    }

    suspend fun saveArticle(request: ArticleSaveRequest): Long

    suspend fun deleteArticle(id: Long)

    suspend fun deleteComment(commentId: Long)

    suspend fun toggleCommentLike(commentId: Long)

    suspend fun getComments(bookId: Long, page: Int, limit: Int): ArticleCommentListDataDto
}
