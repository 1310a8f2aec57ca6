/*
 * Wraps the article, video, comment, follow, user-search and upload endpoints as suspend
 * repository calls that return ApiResult. Every method takes the same path: it switches to the IO
 * dispatcher from DispatcherProvider and runs, inside safeApiCall, the matching call of the
 * ArticleRepositoryImpl*.kt files beside this one (imported here under fetch/send names, since the
 * members would otherwise shadow them), or the upload actions. The class holds no state beyond the
 * injected ArticleApi, UploadApi and dispatchers, so calls need no set order.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.ArticleApi
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.repository.addComment as sendComment
import com.garderex.userapp.data.repository.deleteArticle as sendDeleteArticle
import com.garderex.userapp.data.repository.deleteComment as sendDeleteComment
import com.garderex.userapp.data.repository.getArticles as fetchArticles
import com.garderex.userapp.data.repository.getComments as fetchComments
import com.garderex.userapp.data.repository.getCommentsPage as fetchCommentsPage
import com.garderex.userapp.data.repository.getDetail as fetchDetail
import com.garderex.userapp.data.repository.getFollowList as fetchFollowList
import com.garderex.userapp.data.repository.getUserArticles as fetchUserArticles
import com.garderex.userapp.data.repository.getUserSocialCount as fetchUserSocialCount
import com.garderex.userapp.data.repository.getVideos as fetchVideos
import com.garderex.userapp.data.repository.replyToComment as sendReply
import com.garderex.userapp.data.repository.saveArticle as sendSaveArticle
import com.garderex.userapp.data.repository.searchArticles as fetchSearchArticles
import com.garderex.userapp.data.repository.searchUsers as fetchSearchUsers
import com.garderex.userapp.data.repository.toggle as sendToggle
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.ArticleComment
import com.garderex.userapp.domain.model.ArticleDetail
import com.garderex.userapp.domain.model.FollowUser
import com.garderex.userapp.domain.model.UserSearchPage
import com.garderex.userapp.domain.model.UserSocialCount
import com.garderex.userapp.domain.model.VideoArticle
import com.garderex.userapp.domain.repository.ArticleRepository
import kotlinx.coroutines.withContext

/**
 * 文章数据仓库实现。
 */
class ArticleRepositoryImpl(
    internal val api: ArticleApi,
    private val uploadApi: UploadApi,
    private val dispatchers: DispatcherProvider,
) : ArticleRepository {

    override suspend fun getArticles(page: Int, limit: Int, range: Int, sortType: Int?): ApiResult<List<Article>> =
        withContext(dispatchers.io) {
            // sortType is passed through even when null.
            safeApiCall { fetchArticles(page, limit, range, sortType) }
        }

    override suspend fun getVideos(page: Int, limit: Int, id: Long, videoType: String): ApiResult<List<VideoArticle>> =
        withContext(dispatchers.io) { safeApiCall { fetchVideos(page, limit, id, videoType) } }

    override suspend fun searchArticles(page: Int, limit: Int, keyword: String): ApiResult<List<Article>> =
        withContext(dispatchers.io) { safeApiCall { fetchSearchArticles(page, limit, keyword) } }

    /**
     * A response without a payload fails inside safeApiCall and never returns a null detail.
     */
    override suspend fun getDetail(id: Long): ApiResult<ArticleDetail> =
        withContext(dispatchers.io) { safeApiCall { fetchDetail(id) } }

    /**
     * One endpoint serves both bookmarking and following, and type selects which. Only the id that
     * fits that action needs to be non-null. Success is reported as Unit.
     */
    override suspend fun toggle(type: Int, bookId: Long?, followedId: Long?): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { sendToggle(type, bookId, followedId) } }

    override suspend fun getUserArticles(
        page: Int,
        limit: Int,
        type: Int,
        userId: Long?,
        status: Int?,
    ): ApiResult<Pair<List<Article>, Int?>> =
        withContext(dispatchers.io) {
            // Returns the page's items paired with the server's total count.
            safeApiCall { fetchUserArticles(page, limit, type, userId, status) }
        }

    override suspend fun getUserSocialCount(userId: Long): ApiResult<UserSocialCount> =
        withContext(dispatchers.io) { safeApiCall { fetchUserSocialCount(userId) } }

    override suspend fun getFollowList(
        page: Int,
        limit: Int,
        userId: Long,
        followType: Int,
    ): ApiResult<Pair<List<FollowUser>, Int>> =
        withContext(dispatchers.io) { safeApiCall { fetchFollowList(page, limit, userId, followType) } }

    override suspend fun searchUsers(keyword: String, page: Int, limit: Int): ApiResult<UserSearchPage> =
        withContext(dispatchers.io) { safeApiCall { fetchSearchUsers(keyword, page, limit) } }

    override suspend fun getComments(bookId: Long, page: Int, limit: Int): ApiResult<List<ArticleComment>> =
        withContext(dispatchers.io) { safeApiCall { fetchComments(bookId, page, limit) } }

    override suspend fun getCommentsPage(bookId: Long, page: Int, limit: Int): ApiResult<Pair<List<ArticleComment>, Int>> =
        withContext(dispatchers.io) {
            // Paged variant of getComments that keeps the server's total.
            safeApiCall { fetchCommentsPage(bookId, page, limit) }
        }

    override suspend fun addComment(bookId: Long, content: String): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { sendComment(bookId, content) } }

    override suspend fun deleteComment(commentId: Long): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { sendDeleteComment(commentId) } }

    /**
     * A reply reuses addComment: parentId, replyUserId and oneLevelId follow bookId and content,
     * so callers must pass the top-level comment as oneLevelId.
     */
    override suspend fun replyToComment(
        bookId: Long,
        content: String,
        parentId: Long,
        replyUserId: Long,
        oneLevelId: Long,
    ): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall { sendReply(bookId, content, parentId, replyUserId, oneLevelId) }
        }

    override suspend fun toggleCommentLike(commentId: Long): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { api.toggleCommentLike(commentId) } }

    override suspend fun saveArticle(
        title: String,
        content: String,
        imageUrlList: List<String>,
        status: Int,
        type: Int,
        videoUrl: String?,
        id: Long?,
    ): ApiResult<Long> =
        withContext(dispatchers.io) {
            safeApiCall {
                // A null videoUrl is sent as an empty string. An id of null or ≤ 0 is sent as
                // null, so saveArticle(..., id = 0) and id = null both send no id, while id = 42
                // sends 42.
                sendSaveArticle(title, content, imageUrlList, status, type, videoUrl.orEmpty(), id?.takeIf { it > 0 })
            }
        }

    /**
     * Deleting an article discards the response payload and reports success as Unit.
     */
    override suspend fun deleteArticle(id: Long): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { sendDeleteArticle(id) } }

    override suspend fun uploadImage(bytes: ByteArray, fileName: String, mimeType: String): ApiResult<String> =
        withContext(dispatchers.io) { safeApiCall { UploadImageAction(uploadApi, bytes, fileName, mimeType)() } }

    override suspend fun uploadVideo(bytes: ByteArray, fileName: String, mimeType: String): ApiResult<String> =
        withContext(dispatchers.io) { safeApiCall { UploadVideoAction(uploadApi, bytes, fileName, mimeType)() } }
}
