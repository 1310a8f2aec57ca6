/*
 * Wraps the article, video, comment, follow, user-search and upload endpoints as suspend
 * repository calls that return ApiResult. Every method takes the same path: it switches to the IO
 * dispatcher from DispatcherProvider, runs the API call inside safeApiCall, and unwraps the
 * response's data field into a value or domain type. The class holds no state beyond the injected
 * ArticleApi, UploadApi and dispatchers, so calls need no set order. Null payloads are handled per
 * method: list results fall back to empty, while detail, count and search results use !!, which
 * throws inside the safeApiCall block.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.ArticleApi
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.remote.dto.SaveArticleRequest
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
            // orEmpty() turns a null data list into an empty list, so a page with no payload
            // yields an empty list. sortType is passed through even when null.
            safeApiCall {
                api.getArticles(page = page, limit = limit, range = range, sortType = sortType).data.orEmpty()
            }
        }

    override suspend fun getVideos(page: Int, limit: Int, id: Long, videoType: String): ApiResult<List<VideoArticle>> =
        withContext(dispatchers.io) {
            safeApiCall {
                api.getVideos(page = page, limit = limit, id = id, videoType = videoType).data.orEmpty()
            }
        }

    override suspend fun searchArticles(page: Int, limit: Int, keyword: String): ApiResult<List<Article>> =
        withContext(dispatchers.io) {
            safeApiCall {
                api.searchArticles(title = keyword, page = page, limit = limit).data.orEmpty()
            }
        }

    /**
     * The !! on data means a response without a payload throws a NullPointerException inside
     * safeApiCall and never returns a null detail.
     */
    override suspend fun getDetail(id: Long): ApiResult<ArticleDetail> =
        withContext(dispatchers.io) { safeApiCall { api.getArticleDetail(id).data!! } }

    /**
     * One endpoint serves both bookmarking and following, and type selects which. Only the id that
     * fits that action needs to be non-null. The payload is read and then discarded, so success is
     * reported as Unit.
     */
    override suspend fun toggle(type: Int, bookId: Long?, followedId: Long?): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall {
                api.toggleBookAndFollow(type, id = bookId, followedUserId = followedId).data
                Unit
            }
        }

    override suspend fun getUserArticles(
        page: Int,
        limit: Int,
        type: Int,
        userId: Long?,
        status: Int?,
    ): ApiResult<Pair<List<Article>, Int>> =
        withContext(dispatchers.io) {
            safeApiCall {
                val result =
                    api.getUserArticles(type = type, page = page, limit = limit, userId = userId, status = status).data!!
                // Returns the page's items paired with the server's total count. A null list
                // becomes empty, but a null data object fails at the !! above.
                result.list.orEmpty() to result.total
            }
        }

    override suspend fun getUserSocialCount(userId: Long): ApiResult<UserSocialCount> =
        withContext(dispatchers.io) {
            safeApiCall { api.getUserSocialCount(userId).data!!.toDomain() }
        }

    override suspend fun getFollowList(
        page: Int,
        limit: Int,
        userId: Long,
        followType: Int,
    ): ApiResult<Pair<List<FollowUser>, Int>> =
        withContext(dispatchers.io) {
            safeApiCall {
                val dto = api.getFollowList(type = followType, userId = userId, page = page, limit = limit).data!!
                dto.list.orEmpty().map { it.toDomain() } to dto.total
            }
        }

    override suspend fun searchUsers(keyword: String, page: Int, limit: Int): ApiResult<UserSearchPage> =
        withContext(dispatchers.io) {
            safeApiCall {
                // The payload is returned as-is, with no mapping, and must be non-null.
                api.searchUsers(keyword = keyword, page = page, limit = limit).data!!
            }
        }

    override suspend fun getComments(bookId: Long, page: Int, limit: Int): ApiResult<List<ArticleComment>> =
        withContext(dispatchers.io) {
            safeApiCall {
                // Unlike the other list calls, this one tolerates a null data object as well as a
                // null list. Both cases give an empty list.
                api.getArticleComments(bookId, page, limit).data?.list.orEmpty().map { it.toDomain() }
            }
        }

    override suspend fun getCommentsPage(bookId: Long, page: Int, limit: Int): ApiResult<Pair<List<ArticleComment>, Int>> =
        withContext(dispatchers.io) {
            safeApiCall {
                // Paged variant of getComments. A null data object gives an empty list and a total
                // of 0, for example (emptyList(), 0).
                val data = api.getArticleComments(bookId, page, limit).data
                (data?.list ?: emptyList()).map { it.toDomain() } to (data?.total ?: 0)
            }
        }

    override suspend fun addComment(bookId: Long, content: String): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { api.addComment(bookId, content).data; Unit } }

    override suspend fun deleteComment(commentId: Long): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { api.deleteComment(commentId).data; Unit } }

    /**
     * A reply reuses addComment. parentId goes to the API's id, replyUserId goes to toUser, and
     * oneLevelId goes to the API's parentId, so callers must pass the top-level comment as
     * oneLevelId.
     */
    override suspend fun replyToComment(
        bookId: Long,
        content: String,
        parentId: Long,
        replyUserId: Long,
        oneLevelId: Long,
    ): ApiResult<Unit> =
        withContext(dispatchers.io) {
            safeApiCall {
                api.addComment(
                    bookId = bookId,
                    content = content,
                    id = parentId,
                    toUser = replyUserId,
                    parentId = oneLevelId,
                ).data
                Unit
            }
        }

    override suspend fun toggleCommentLike(commentId: Long): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { api.toggleCommentLike(commentId).data; Unit } }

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
                // sends 42. A null returned id becomes 0L.
                api.saveArticle(
                    SaveArticleRequest(
                        title = title,
                        content = content,
                        pictureList = imageUrlList,
                        videoUrl = videoUrl.orEmpty(),
                        status = status,
                        type = type,
                        id = id?.takeIf { it > 0 },
                    )
                ).data ?: 0L
            }
        }

    /**
     * Deleting an article discards the response payload and reports success as Unit.
     */
    override suspend fun deleteArticle(id: Long): ApiResult<Unit> =
        withContext(dispatchers.io) { safeApiCall { api.deleteArticle(id).data; Unit } }

    /**
     * The return type is inferred from the upload call. orEmpty() replaces a null payload with an
     * empty value instead of failing.
     */
    override suspend fun uploadImage(bytes: ByteArray, fileName: String, mimeType: String) =
        withContext(dispatchers.io) { safeApiCall { uploadApi.uploadImage(bytes, fileName, mimeType).data.orEmpty() } }

    override suspend fun uploadVideo(bytes: ByteArray, fileName: String, mimeType: String) =
        withContext(dispatchers.io) { safeApiCall { uploadApi.uploadVideo(bytes, fileName, mimeType).data.orEmpty() } }
}
