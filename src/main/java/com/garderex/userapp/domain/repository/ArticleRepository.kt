/*
 * Declares the suspend contract for articles, comments, videos, follow and social counts,
 * publishing and media upload. Each call returns an ApiResult, so callers branch on Success,
 * Error, NetworkError or Exception instead of catching. Several members have default bodies: user
 * search, comment reply, comment delete and comment like return a fixed Error until an
 * implementation overrides them. getCommentsPage is built only on getComments.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.ArticleComment
import com.garderex.userapp.domain.model.ArticleDetail
import com.garderex.userapp.domain.model.FollowUser
import com.garderex.userapp.domain.model.UserSearchPage
import com.garderex.userapp.domain.model.UserSocialCount
import com.garderex.userapp.domain.model.VideoArticle

/**
 * 文章仓库接口。
 */
interface ArticleRepository {
    suspend fun getArticles(
        page: Int,
        limit: Int,
        range: Int,
        sortType: Int? = null,
    ): ApiResult<List<Article>>
    suspend fun searchArticles(page: Int, limit: Int, keyword: String): ApiResult<List<Article>>
    /**
     * Unless overridden, this returns Error code 503, so search reports itself unavailable rather
     * than failing with an exception.
     */
    suspend fun searchUsers(keyword: String, page: Int, limit: Int): ApiResult<UserSearchPage> =
        ApiResult.Error(code = 503, message = "用户搜索暂不可用")
    suspend fun getUserArticles(page: Int, limit: Int, type: Int, userId: Long? = null, status: Int? = null): ApiResult<Pair<List<Article>, Int?>>
    suspend fun getUserSocialCount(userId: Long): ApiResult<UserSocialCount>
    suspend fun getFollowList(page: Int, limit: Int, userId: Long, followType: Int): ApiResult<Pair<List<FollowUser>, Int>>
    suspend fun getVideos(page: Int, limit: Int, id: Long, videoType: String): ApiResult<List<VideoArticle>>
    suspend fun getComments(bookId: Long, page: Int, limit: Int): ApiResult<List<ArticleComment>>
    /**
     * The Int in the pair is the size of the list just fetched, not a separate total: a call that
     * returns 10 comments yields count 10. Error, NetworkError and Exception results are returned
     * unchanged, so only Success is rewrapped.
     */
    suspend fun getCommentsPage(bookId: Long, page: Int, limit: Int): ApiResult<Pair<List<ArticleComment>, Int>> {
        return when (val result = getComments(bookId, page, limit)) {
            is ApiResult.Success -> ApiResult.Success(result.data to result.data.size)
            is ApiResult.Error -> result
            is ApiResult.NetworkError -> result
            is ApiResult.Exception -> result
        }
    }
    suspend fun getDetail(id: Long): ApiResult<ArticleDetail>
    suspend fun toggle(type: Int, bookId: Long? = null, followedId: Long? = null): ApiResult<Unit>
    suspend fun addComment(bookId: Long, content: String): ApiResult<Unit>
    /**
     * Reply, delete and comment like default to Error code 501 rather than throwing, so callers
     * can show the message when an implementation lacks them.
     */
    suspend fun replyToComment(bookId: Long, content: String, parentId: Long, replyUserId: Long, oneLevelId: Long): ApiResult<Unit> =
        ApiResult.Error(code = 501, message = "暂不支持回复评论")
    suspend fun deleteComment(commentId: Long): ApiResult<Unit> =
        ApiResult.Error(code = 501, message = "暂不支持删除评论")
    suspend fun toggleCommentLike(commentId: Long): ApiResult<Unit> =
        ApiResult.Error(code = 501, message = "暂不支持评论点赞")
    suspend fun deleteArticle(id: Long): ApiResult<Unit>
    /**
     * Only title, content and imageUrlList are required. status and type default to 1, and on
     * success the result carries a Long.
     */
    suspend fun saveArticle(
        title: String,
        content: String,
        imageUrlList: List<String>,
        status: Int = 1,
        type: Int = 1,
        videoUrl: String? = null,
        id: Long? = null,
    ): ApiResult<Long>
    suspend fun uploadImage(bytes: ByteArray, fileName: String, mimeType: String): ApiResult<String>
    suspend fun uploadVideo(bytes: ByteArray, fileName: String, mimeType: String): ApiResult<String>
}
