/*
 * Implements ArticleApi on top of a Ktor HttpClient. Each method builds a GET or POST against a
 * relative path, adds query parameters or a JSON body, and then either decodes the envelope's data
 * through unwrapEnvelope or only checks the response through checkEnvelope. Public listings,
 * article detail and comment reads call skipAuth; user searches, per-user lists, toggles, comment
 * writes and article saves do not. The injected client is the only state the class holds, and
 * failures come out as ApiBusinessException or SessionExpiredException.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.ArticleCommentListDataDto
import com.garderex.userapp.data.remote.dto.ArticleDetailDto
import com.garderex.userapp.data.remote.dto.ArticleDto
import com.garderex.userapp.data.remote.dto.ArticleListDataDto
import com.garderex.userapp.data.remote.dto.FollowListDataDto
import com.garderex.userapp.data.remote.dto.UserSocialCountDto
import com.garderex.userapp.data.remote.dto.VideoArticleListDataDto
import com.garderex.userapp.domain.model.UserSearchPage

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

class ArticleApiImpl(
    private val client: HttpClient,
) : ArticleApi {
    override suspend fun getArticles(
        page: Int,
        limit: Int,
        range: Int,
        sortType: Int?,
    ): List<ArticleDto> {
        val response = client.get("book/page") {
            skipAuth()
            parameter("page", page)
            parameter("limit", limit)
            parameter("range", range)
            // A null sortType leaves the parameter out of the query entirely instead of sending an
            // empty value.
            sortType?.let { parameter("sortType", it) }
        }
        // Only the list is returned, and any other field of ArticleListDataDto is dropped;
        // getUserArticles returns the whole DTO instead.
        val body = response.unwrapEnvelope(ArticleListDataDto.serializer())
        return body.list
    }

    override suspend fun getVideos(
        page: Int,
        limit: Int,
        id: Long,
        videoType: String,
    ): VideoArticleListDataDto {
        // The trailing slash is part of the path exactly as sent, unlike the other endpoints.
        val response = client.get("book/videopage/") {
            skipAuth()
            parameter("page", page)
            parameter("limit", limit)
            parameter("id", id)
            parameter("videoType", videoType)
        }
        return response.unwrapEnvelope(VideoArticleListDataDto.serializer())
    }

    override suspend fun searchArticles(
        page: Int,
        limit: Int,
        keyword: String,
    ): List<ArticleDto> {
        val response = client.get("book/page") {
            skipAuth()
            parameter("page", page)
            parameter("limit", limit)
            // Searching reuses the listing endpoint with range fixed at 0, adds keyword, and never
            // sends sortType.
            parameter("range", 0)
            parameter("keyword", keyword)
        }
        val body = response.unwrapEnvelope(ArticleListDataDto.serializer())
        return body.list
    }

    override suspend fun searchUsers(
        keyword: String,
        page: Int,
        limit: Int,
    ): UserSearchPage {
        // There is no skipAuth here, unlike searchArticles, so user search goes through the
        // client's normal request handling.
        val response = client.get("book/user/search") {
            parameter("keyword", keyword)
            parameter("page", page)
            parameter("limit", limit)
        }
        // The response decodes straight into the domain model UserSearchPage rather than into a
        // DTO.
        return response.unwrapEnvelope(UserSearchPage.serializer())
    }

    override suspend fun getDetail(id: Long): ArticleDetailDto {
        val response = client.get("book/detail/$id") {
            skipAuth()
        }
        return response.unwrapEnvelope(ArticleDetailDto.serializer())
    }

    override suspend fun toggle(
        type: Int,
        bookId: Long?,
        followedId: Long?,
    ) {
        // bookId and followedId are passed through unchanged, so the caller chooses which target
        // goes with type.
        val response = client.post("book/toggle") {
            contentType(ContentType.Application.Json)
            setBody(
                ArticleToggleRequest(
                    type = type,
                    bookId = bookId,
                    followedId = followedId,
                ),
            )
        }
        // Only the envelope is validated, and no data is read back.
        response.checkEnvelope()
    }

    override suspend fun toggleCommentLike(commentId: Long) {
        // This shares the toggle endpoint but fixes type at 3 and puts the id in commentId
        // instead of bookId or followedId.
        val response = client.post("book/toggle") {
            contentType(ContentType.Application.Json)
            setBody(
                ArticleToggleRequest(
                    type = 3,
                    commentId = commentId,
                ),
            )
        }
        response.checkEnvelope()
    }

    override suspend fun getUserArticles(
        page: Int,
        limit: Int,
        type: Int,
        userId: Long?,
        status: Int?,
    ): ArticleListDataDto {
        val response = client.get("book/likeCollect/page") {
            parameter("page", page)
            parameter("limit", limit)
            parameter("type", type)
            // userId and status are added only when they are non-null.
            userId?.let { parameter("userId", it) }
            status?.let { parameter("status", it) }
        }
        return response.unwrapEnvelope(ArticleListDataDto.serializer())
    }

    override suspend fun getUserSocialCount(
        userId: Long,
    ): UserSocialCountDto {
        // The user id travels in the path, and no query parameters are sent.
        val response = client.get("book/like/Num/$userId")
        return response.unwrapEnvelope(UserSocialCountDto.serializer())
    }

    override suspend fun getFollowList(
        page: Int,
        limit: Int,
        userId: Long,
        followType: Int,
    ): FollowListDataDto {
        val response = client.get("book/follow/list") {
            parameter("page", page)
            parameter("limit", limit)
            parameter("userId", userId)
            parameter("followType", followType)
        }
        return response.unwrapEnvelope(FollowListDataDto.serializer())
    }

    override suspend fun getComments(
        bookId: Long,
        page: Int,
        limit: Int,
    ): ArticleCommentListDataDto {
        val response = client.get("book/commentOne") {
            skipAuth()
            parameter("bookId", bookId)
            parameter("page", page)
            parameter("limit", limit)
        }
        return response.unwrapEnvelope(ArticleCommentListDataDto.serializer())
    }

    override suspend fun addComment(
        bookId: Long,
        content: String,
        parentId: Long?,
        replyId: Long?,
        oneLevelId: Long?,
    ) {
        // ArticleCommentAddRequest is built positionally, so the argument order must match its
        // constructor. Swapping two of the nullable Long ids would still compile.
        val response = client.post("book/comment/add") {
            contentType(ContentType.Application.Json)
            setBody(
                ArticleCommentAddRequest(
                    bookId,
                    content,
                    parentId,
                    replyId,
                    oneLevelId,
                ),
            )
        }
        response.checkEnvelope()
    }

    override suspend fun deleteComment(commentId: Long) {
        // The POST carries no body, and the comment id is in the path.
        val response = client.post("book/comment/del/$commentId")
        response.checkEnvelope()
    }

    override suspend fun saveArticle(request: ArticleSaveRequest): Long {
        val response = client.post("book/save") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The nullable serializer turns missing data into null instead of an error. For example,
        // if data is absent, the call returns 0L rather than throwing.
        return response.unwrapEnvelope(
            ArticleSaveResultDto.serializer().nullable,
        )?.id ?: 0L
    }

    override suspend fun deleteArticle(id: Long) {
        // As with deleteComment, the id goes in the path, and only the envelope result is checked.
        client.post("book/delete/$id").checkEnvelope()
    }
}

/**
 * Decodes the [ApiEnvelope] in the response body and returns its data. Missing data is an error unless
 * [dataSerializer] is nullable; session-expired codes notify the request's [SessionExpiredNotifier] first.
 */
private suspend fun <T> HttpResponse.unwrapEnvelope(dataSerializer: KSerializer<T>): T {
    // The notifier is read from the originating request's attributes. If none was attached,
    // getOrNull yields null, and session expiry then throws without notifying anyone.
    val notifier: SessionExpiredNotifier? =
        call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
    val text = bodyAsText()
    // The envelope serializer is parameterized by dataSerializer, so data is decoded in the same
    // pass. Malformed JSON throws from here before any code is checked.
    val envelope = appJson.decodeFromString(ApiEnvelope.serializer(dataSerializer), text)
    val code = envelope.code
    if (code in SUCCESS_CODES) {
        val data = envelope.data
        // Whether data may be missing depends on the serializer. getDetail passes a non-nullable
        // serializer, so a success code with null data throws ApiBusinessException carrying that
        // success code. saveArticle passes a nullable serializer and receives null instead.
        if (data == null && !dataSerializer.descriptor.isNullable) {
            throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        // The cast is unchecked, but null only reaches it when dataSerializer is nullable.
        @Suppress("UNCHECKED_CAST")
        return data as T
    }
    // Any code that is neither a success code nor a session-expired code becomes
    // ApiBusinessException, with the server message passed through toSafeUserMessage.
    if (code !in SESSION_EXPIRED_CODES) {
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }
    // Notification must happen before the throw, because nothing after the throw runs.
    notifier?.onSessionExpired()
    throw SessionExpiredException(
        envelope.code,
        "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
    )
}
