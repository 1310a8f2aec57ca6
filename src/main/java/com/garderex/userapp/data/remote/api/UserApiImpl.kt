/*
 * Maps gender strings to numeric sex codes ignoring case, falling back to 0.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.AddressDto
import com.garderex.userapp.data.remote.dto.AddressPageDto
import com.garderex.userapp.data.remote.dto.AddressRegionDto
import com.garderex.userapp.data.remote.dto.OtherUserPanelDto
import com.garderex.userapp.data.remote.dto.PayPasswordConfirmRequest
import com.garderex.userapp.data.remote.dto.UpdateProfileRequest
import com.garderex.userapp.data.remote.dto.UserDto
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val ADDRESS_PAGE_SIZE = 50

private fun String.toBackendSex(): Int = when (lowercase()) {
    "male", "m", "1" -> 1
    "female", "f", "2" -> 2
    "secret", "3" -> 3
    else -> 0
}

/*
 * Wraps the user account, address book, region list, real-name, benefits, pay-password and
 * other-user endpoints over a shared Ktor HttpClient, holding no state besides that client. Read
 * calls decode the body text into an ApiEnvelope and branch on its code. Success returns the data,
 * or throws if the data is null. Session-expired codes fire the notifier attached to the request
 * and throw SessionExpiredException. Any other code throws ApiBusinessException. Write calls post
 * JSON and pass the response to checkEnvelope, then usually re-read the profile or address list so
 * callers get what the server actually stored.
 */
/**
 * 基于 Ktor [HttpClient] 的 [UserApi] 实现。
 */
class UserApiImpl(
    private val client: HttpClient,
) : UserApi {

    /**
     * Relative paths such as "user" only resolve if the client was configured with a base URL
     * elsewhere.
     */
    override suspend fun getProfile(): UserDto {
        val response = client.get("user")
        // The notifier is read from the request attributes, so it is present only if something
        // installed it on this client; getOrNull returns null otherwise, and the expiry branch
        // then just throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The body is decoded as text with appJson rather than through content negotiation, so an
        // unexpected shape fails here with a serialization exception before any code check.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(UserDto.serializer()), response.bodyAsText())
        // A success code with a null data field is treated as an error, not as an empty result.
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Issues three sequential requests (read, write, read), so a failure in the first getProfile
     * aborts before anything is posted.
     */
    override suspend fun updateProfile(
        nickname: String?,
        avatarUrl: String?,
        gender: String?,
        signature: String?,
        address: String?,
        age: Int?,
    ): UserDto {
        // 先取当前资料做 fallback，只覆盖传入的字段。
        val current = getProfile()
        // Each null argument falls back to the current server value, so a caller cannot clear a
        // field by passing null. Birthday is always resent unchanged.
        client.post("user/edit") {
            contentType(ContentType.Application.Json)
            // Gender is the only field converted before sending; if it is null, the current sex
            // value is kept as is.
            setBody(
                UpdateProfileRequest(
                    nickname ?: current.nickname,
                    avatarUrl ?: current.avatar,
                    signature ?: current.mark,
                    address ?: current.addres,
                    age ?: current.age,
                    gender?.toBackendSex() ?: current.sex,
                    current.birthday,
                )
            )
        }.checkEnvelope()
        // 最终以刷新后的资料为准。
        return getProfile()
    }

    /**
     * Accumulates every page into one list, then keeps the first occurrence of each id. This
     * covers pages that shift while they are being fetched.
     */
    override suspend fun getAddresses(): List<AddressDto> =
        // 拉取全部分页，并按 id 去重。
        buildList {
            // Paging starts at 1 and asks for 50 items per request; the same limit drives the
            // short-page stop rule below.
            var page = 1
            val limit = ADDRESS_PAGE_SIZE
            while (true) {
                val result = getAddressPage(page, limit)
                addAll(result.list)
                // A page number echoed by the server replaces the local counter, so the next
                // request continues from the server's notion of position.
                result.page?.let { page = it }
                val totalPage = result.totalPage
                val total = result.total
                // Stop rules in priority order. With totalPage 3, pages 1 and 2 continue and page
                // 3 stops. With total 120, it stops once 120 or more items are accumulated,
                // counted before deduplication. With neither, a page with fewer than 50 items ends
                // the loop.
                val done = when {
                    totalPage != null -> page >= totalPage
                    total != null -> size >= total
                    else -> result.list.size < limit
                }
                if (done) break
                page += 1
            }
        }.distinctBy { it.id }

    /**
     * Fetches a single page without any of the accumulation or stop logic; getAddresses is its
     * loop-driving caller.
     */
    override suspend fun getAddressPage(page: Int, limit: Int): AddressPageDto {
        val response = client.get("address/list") {
            parameter("page", page)
            parameter("limit", limit)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(AddressPageDto.serializer()), response.bodyAsText())
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Returns the region list; a successful response whose data is null still throws instead of
     * yielding an empty list.
     */
    override suspend fun getAddressRegions(): List<AddressRegionDto> {
        val response = client.get("city/list")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(ListSerializer(AddressRegionDto.serializer())), response.bodyAsText())
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Creation and update share the "address/edit" endpoint; the absence of an id in the body is
     * what makes this a create.
     */
    override suspend fun addAddress(
        recipient: String,
        phone: String,
        region: String,
        cityId: Long?,
        detail: String,
        isDefault: Boolean,
    ): AddressDto {
        client.post("address/edit") {
            contentType(ContentType.Application.Json)
            setBody(buildAddressBody(null, recipient, phone, region, cityId, detail, isDefault))
        }.checkEnvelope()
        // The new address is taken to be the last entry of the re-fetched, deduplicated list. If
        // the list is empty, a DTO is built from the inputs without an id, region or city.
        return getAddresses().lastOrNull()
            ?: AddressDto(realName = recipient, phone = phone, detail = detail, isDefault = isDefault)
    }

    /**
     * Identical request to addAddress except the id is included, which is what makes the server
     * edit rather than create.
     */
    override suspend fun updateAddress(
        id: Long,
        recipient: String,
        phone: String,
        region: String,
        cityId: Long?,
        detail: String,
        isDefault: Boolean,
    ): AddressDto {
        client.post("address/edit") {
            contentType(ContentType.Application.Json)
            setBody(buildAddressBody(id, recipient, phone, region, cityId, detail, isDefault))
        }.checkEnvelope()
        // Looks up the edited address by id in a full re-fetch, falling back to a locally built
        // DTO if that id is no longer listed.
        return getAddresses().firstOrNull { it.id == id }
            ?: AddressDto(id = id, realName = recipient, phone = phone, detail = detail, isDefault = isDefault)
    }

    /**
     * Sends only the id and relies on checkEnvelope for failure handling; nothing is returned or
     * re-fetched.
     */
    override suspend fun deleteAddress(id: Long) {
        client.post("address/del") {
            contentType(ContentType.Application.Json)
            setBody(JsonObject(mapOf("id" to JsonPrimitive(id))))
        }.checkEnvelope()
    }

    /**
     * Maps the name, id number and photo URL to the fields realName, idCard and certImg.
     */
    override suspend fun submitRealName(name: String, idNumber: String, photoUrl: String): UserDto {
        client.post("faceVerify/hminit") {
            contentType(ContentType.Application.Json)
            setBody(
                JsonObject(
                    mapOf(
                        "realName" to JsonPrimitive(name),
                        "idCard" to JsonPrimitive(idNumber),
                        "certImg" to JsonPrimitive(photoUrl),
                    )
                )
            )
        }.checkEnvelope()
        // 提交后重新拉取资料以获取最终认证状态
        return getProfile()
    }

    /**
     * Returns the raw JsonElement so callers pick the fields themselves; the envelope handling is
     * the same as for the typed reads.
     */
    override suspend fun getBenefitsDetail(): JsonElement {
        val response = client.get("user/benefits/detail")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(JsonElement.serializer()), response.bodyAsText())
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Unlike the other writes, this one decodes the envelope itself, so the server's Boolean data
     * is returned directly instead of only being checked.
     */
    override suspend fun confirmPayPassword(payPassword: String): Boolean {
        val response = client.post("user/payPassword/confirm") {
            contentType(ContentType.Application.Json)
            setBody(PayPasswordConfirmRequest(payPassword))
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(Boolean.serializer()), response.bodyAsText())
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * The user id is interpolated straight into the path as "other/{id}".
     */
    override suspend fun getOtherUserPanel(userId: Long): OtherUserPanelDto {
        val response = client.get("other/$userId")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(OtherUserPanelDto.serializer()), response.bodyAsText())
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    // 请求体：id(编辑时)/realName/phone/detail/isDefault/address{province,city,district,cityId}
    private fun buildAddressBody(
        id: Long?,
        recipient: String,
        phone: String,
        region: String,
        cityId: Long?,
        detail: String,
        isDefault: Boolean,
    ): JsonObject {
        // Splits the region on a full-width comma, ASCII comma, hyphen or space, dropping blank
        // pieces. For example, "广东省, 深圳市-南山区" yields three parts.
        val parts = region.split('，', ',', '-', ' ').map { it.trim() }.filter { it.isNotEmpty() }
        // Missing levels repeat the level above. "北京" gives province, city and district all "北京".
        // An empty region gives three empty strings.
        val province = parts.getOrElse(0) { "" }
        val city = parts.getOrElse(1) { province }
        val district = parts.getOrElse(2) { city }
        return JsonObject(
            buildMap {
                // The id key is omitted entirely, not sent as null, when creating.
                if (id != null) put("id", JsonPrimitive(id))
                put("realName", JsonPrimitive(recipient))
                put("phone", JsonPrimitive(phone))
                put("detail", JsonPrimitive(detail))
                put("isDefault", JsonPrimitive(isDefault))
                // The nested address object always carries all four keys, and a null cityId is
                // sent as 0.
                put(
                    "address",
                    JsonObject(
                        mapOf(
                            "province" to JsonPrimitive(province),
                            "city" to JsonPrimitive(city),
                            "district" to JsonPrimitive(district),
                            "cityId" to JsonPrimitive(cityId ?: 0L),
                        )
                    ),
                )
            }
        )
    }
}
