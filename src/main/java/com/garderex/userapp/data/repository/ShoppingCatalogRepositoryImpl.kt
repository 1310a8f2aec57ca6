/*
 * Loads the shop catalog configuration and pages of products over HTTP, decoding each JSON
 * envelope and mapping it into domain models. Both public methods build their URL with endpoint()
 * and handle the envelope the same way. A success code yields the mapped data. A session-expired
 * code notifies and then throws. Any other code throws an ApiBusinessException carrying
 * toSafeUserMessage of the server message, and safeApiCall wraps the body so the caller receives
 * an ApiResult.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.omitAppAuthHeader
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.ShopCategory
import com.garderex.userapp.domain.model.ShopDepartment
import com.garderex.userapp.domain.model.ShopFilterGroup
import com.garderex.userapp.domain.model.ShopFilterOption
import com.garderex.userapp.domain.model.ShoppingCatalog
import com.garderex.userapp.domain.model.ShoppingPage
import com.garderex.userapp.domain.model.ShoppingQuery
import com.garderex.userapp.domain.repository.ShoppingCatalogRepository

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

class ShoppingCatalogRepositoryImpl(
    private val client: HttpClient,
) : ShoppingCatalogRepository {

    /**
     * TEST maps to GO_TEST, BETA and PROD map to GO_PROD, and other environments are used as they
     * are; a non-null customDomain overrides all of them.
     */
    private fun endpoint(path: String): String {
        val env = when (ApiConfig.current) {
            ApiEnvironment.TEST -> ApiEnvironment.GO_TEST
            ApiEnvironment.BETA, ApiEnvironment.PROD -> ApiEnvironment.GO_PROD
            else -> ApiConfig.current
        }
        val base = ApiConfig.customDomain.value ?: env.javaDomain
        return base.trimEnd('/') + "/api/front/shop/catalog/" + path
    }

    override suspend fun config(): ApiResult<ShoppingCatalog> = safeApiCall {
        val response = client.get(endpoint("config")) { omitAppAuthHeader() }
        // getOrNull returns null when no notifier was attached, so the session-expired branch
        // below still throws but skips the callback.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope: ApiEnvelope<ShoppingConfigDto> =
            appJson.decodeFromString(
                ApiEnvelope.serializer(ShoppingConfigDto.serializer()),
                response.bodyAsText(),
            )
        // SUCCESS_CODES is tested first, so a code that appears in both sets is treated as
        // success.
        when (envelope.code) {
            in SUCCESS_CODES -> {
                // A success code with no data counts as a business error, and the exception keeps
                // that success code.
                val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                ShoppingCatalog(
                    departments = data.departments.map { dept ->
                        ShopDepartment(
                            code = dept.code,
                            name = dept.name,
                            categories = dept.categories.map { ShopCategory(it.id, it.name) },
                        )
                    },
                    groups = data.groups.map { group ->
                        ShopFilterGroup(
                            id = group.id,
                            name = group.name,
                            kind = group.kind,
                            code = group.code,
                            options = group.options.map { ShopFilterOption(it.id, it.label) },
                        )
                    },
                )
            }
            in SESSION_EXPIRED_CODES -> {
                // The notifier runs before the throw, so it still fires even though the exception
                // ends this call.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Each request asks for BUSINESS_PAGE_SIZE items, and countOnly is passed straight through to
     * the server.
     */
    override suspend fun products(
        query: ShoppingQuery,
        page: Int,
        countOnly: Boolean,
    ): ApiResult<ShoppingPage> = safeApiCall {
        val response = client.get(endpoint("products")) {
            omitAppAuthHeader()
            parameter("department", query.department)
            parameter("categoryId", query.categoryId)
            parameter("sort", query.sort.wire)
            parameter("page", page)
            parameter("limit", BUSINESS_PAGE_SIZE)
            parameter("countOnly", countOnly)
            // The options parameter is sent only when there are choices, and sorting them makes
            // the same set always produce the same string: {"b","a"} becomes "a,b".
            if (query.filters.choices.isNotEmpty()) {
                parameter("options", query.filters.choices.sorted().joinToString(","))
            }
            // Empty fee strings are left out of the query rather than sent as empty values.
            if (query.filters.minFee.isNotEmpty()) parameter("minFee", query.filters.minFee)
            if (query.filters.maxFee.isNotEmpty()) parameter("maxFee", query.filters.maxFee)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope: ApiEnvelope<ShoppingPageDto> =
            appJson.decodeFromString(
                ApiEnvelope.serializer(ShoppingPageDto.serializer()),
                response.bodyAsText(),
            )
        when (envelope.code) {
            in SUCCESS_CODES -> {
                val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                // total and totalPage come straight from the server and are not recomputed from
                // the size of the list.
                ShoppingPage(
                    list = data.list.map { it.toDomain() },
                    total = data.total,
                    totalPage = data.totalPage,
                )
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * The page size is fixed here and is not taken from ShoppingQuery.
     */
    companion object {
        // 商城每页固定条数
        private const val BUSINESS_PAGE_SIZE = 20
    }
}
