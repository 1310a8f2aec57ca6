/*
 * Implements the wallet calls over a shared Ktor HttpClient. Read calls take the whole response,
 * read the attached session notifier, decode the body text into an ApiEnvelope typed for that
 * endpoint and run one three-way check on its code. A success code returns data. A session-expired
 * code calls the notifier and then throws SessionExpiredException. Any other code throws
 * ApiBusinessException with the message passed through toSafeUserMessage. Write calls send a JSON
 * body or a path id and leave the reply check to checkEnvelope, returning nothing. The class keeps
 * no state besides the client, so calls are independent and may run in any order.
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
import com.garderex.userapp.data.remote.dto.DirectAlipayRechargeOrderDto
import com.garderex.userapp.data.remote.dto.DirectAlipayRechargeRequest
import com.garderex.userapp.data.remote.dto.MetalBalanceDto
import com.garderex.userapp.data.remote.dto.MetalTradeListDto
import com.garderex.userapp.data.remote.dto.RechargeRecordDto
import com.garderex.userapp.data.remote.dto.RechargeSceneTransferRequest
import com.garderex.userapp.data.remote.dto.RechargeTransferRequest
import com.garderex.userapp.data.remote.dto.UserAccountDto
import com.garderex.userapp.data.remote.dto.UserBalanceDto
import com.garderex.userapp.data.remote.dto.WalletConditionRecordDto
import com.garderex.userapp.data.remote.dto.WalletRecordPageDto
import com.garderex.userapp.data.remote.dto.WithdrawRecordDto
import com.garderex.userapp.data.remote.dto.WithdrawRequest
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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 钱包相关接口实现。
 *
 * 带返回数据的接口按 [ApiEnvelope] 解封装并校验业务码：
 * - 成功码且 data 非空时返回 data，data 为空抛 [ApiBusinessException]
 * - 会话失效码先通知会话失效，再抛 [SessionExpiredException]
 * - 其余业务码抛 [ApiBusinessException]
 */
class WalletApiImpl(
    private val client: HttpClient,
) : WalletApi {

    /** 查询用户金属余额。 */
    override suspend fun getMetalBalance(userId: Long): MetalBalanceDto {
        // userId is sent as a query parameter, and the full response is kept so that its body can
        // be read as text below rather than converted by the client.
        val response = client.get("goldbalance/getBalance") {
            parameter("userId", userId)
        }
        // The notifier is looked up on this call's own request attributes. getOrNull yields null
        // when none was attached, and the later safe call then skips the notification but still
        // throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The body text is decoded into an envelope typed for MetalBalanceDto. A body that is not
        // valid JSON makes decodeFromString throw a serialization exception before any code check
        // runs.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(MetalBalanceDto.serializer()),
            response.bodyAsText(),
        )
        val code = envelope.code
        // Success is tested before session expiry, so a code listed in both sets would be treated
        // as success.
        if (code in SUCCESS_CODES) {
            // A success code with null data still fails. For example, a success code with data
            // null throws ApiBusinessException carrying that same success code and the fixed
            // empty-data message.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        // Every code outside both sets ends here, including codes the client does not know. The
        // server message goes through toSafeUserMessage before it reaches the exception.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier runs before the throw, so the listener hears of the expiry even if the
        // caller catches the exception. Each failing request calls it once, so parallel calls can
        // each trigger it.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /** 查询用户账户余额。 */
    @Throws(ApiBusinessException::class, SessionExpiredException::class)
    override suspend fun getUserBalance(): UserBalanceDto {
        // Uses the same envelope check as getMetalBalance. The @Throws annotation only declares
        // the two exceptions for Java callers; the other methods throw the same ones without
        // declaring them.
        val response = client.get("user/balance")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(UserBalanceDto.serializer()),
            response.bodyAsText(),
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /**
     * 提交提现申请。
     *
     * 提现方式通过 [WithdrawRequest.extractType] / [WithdrawRequest.bankName] / [WithdrawRequest.alipayCode] 控制，
     * 为空的可选字段不写入请求体。
     */
    override suspend fun withdraw(request: WithdrawRequest) {
        // The body is built by hand so that absent optional fields never appear as keys.
        // extractType, money, amount and name are always written.
        val bodyJson: kotlinx.serialization.json.JsonObject = buildJsonObject {
            put("extractType", request.extractType)
            put("money", request.money)
            put("amount", request.amount)
            put("name", request.name)
            // Each optional field is skipped only when it is null, so an empty string is still
            // sent. saveAccount differs here, because it also drops a blank bank name.
            request.bankName?.let { put("bankName", it) }
            request.bankAddress?.let { put("bankAddress", it) }
            // The card number is written under the key cardum, so renaming this key changes what
            // the endpoint receives.
            request.cardNumber?.let { put("cardum", it) }
            request.alipayCode?.let { put("alipayCode", it) }
            request.couponId?.let { put("couponId", it) }
        }
        // checkEnvelope judges the reply. Nothing from the body is returned to the caller.
        client.post("extract/cash") {
            contentType(ContentType.Application.Json)
            setBody(bodyJson)
        }.checkEnvelope()
    }

    /** 获取可用的提现银行名称列表。 */
    override suspend fun getWithdrawBankNames(): List<String> {
        // data is decoded as a list of strings. An empty list on success is returned as is; only a
        // null list fails.
        val response = client.get("extract/bank")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(ListSerializer(String.serializer())),
            response.bodyAsText(),
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /** 提现历史记录（分页）。 */
    override suspend fun getWithdrawHistory(
        page: Int,
        pageSize: Int,
        userId: Long?,
    ): WalletRecordPageDto<WithdrawRecordDto> {
        // pageSize goes out under the name limit. When userId is given it is sent twice, as uid
        // and as userId; when it is null, neither is sent.
        val response = client.get("extract/record2") {
            parameter("page", page)
            parameter("limit", pageSize)
            if (userId != null) {
                parameter("uid", userId)
                parameter("userId", userId)
            }
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The page wrapper is generic, so the WithdrawRecordDto serializer is passed in to build
        // the envelope serializer for this endpoint.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(WalletRecordPageDto.serializer(WithdrawRecordDto.serializer())),
            response.bodyAsText(),
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /** 充值记录（分页）。 */
    override suspend fun getRechargeHistory(
        page: Int,
        limit: Int,
    ): WalletRecordPageDto<RechargeRecordDto> {
        // Unlike the withdraw history, no user filter is sent here, only page and limit.
        val response = client.get("recharge/list") {
            parameter("page", page)
            parameter("limit", limit)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(WalletRecordPageDto.serializer(RechargeRecordDto.serializer())),
            response.bodyAsText(),
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /** 条件记录查询（分页），recordType 为空时不传。 */
    override suspend fun getConditionRecords(
        userId: Long,
        type: Int,
        page: Int,
        pageSize: Int,
        recordType: String?,
    ): WalletRecordPageDto<WalletConditionRecordDto> {
        // userId, page, limit and type are always sent. recordType is added only when it is not
        // null, so an empty string still goes out as an empty parameter.
        val response = client.get("infobycondition") {
            parameter("userId", userId)
            parameter("page", page)
            parameter("limit", pageSize)
            parameter("type", type)
            if (recordType != null) {
                parameter("recordType", recordType)
            }
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(WalletRecordPageDto.serializer(WalletConditionRecordDto.serializer())),
            response.bodyAsText(),
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /** 提交支付宝转账充值申请。 */
    override suspend fun submitAlipayRecharge(request: RechargeTransferRequest) {
        // The request object is set as the body unchanged. Only checkEnvelope looks at the reply.
        client.post("user/recharge/alipay-transfer") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    /** 提交银行卡转账充值申请。 */
    override suspend fun submitBankRecharge(request: RechargeTransferRequest) {
        client.post("user/recharge/bank-transfer") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    /**
     * 提交支付宝转账充值申请（场景请求）。
     * 路径与 [submitAlipayRecharge] 相同，仅请求体类型不同。
     */
    override suspend fun submitAlipaySceneRecharge(request: RechargeSceneTransferRequest) {
        // Posts to the same path as submitAlipayRecharge, with a RechargeSceneTransferRequest body
        // instead. Changing the path here leaves that method untouched.
        client.post("user/recharge/alipay-transfer") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    /** 提交银行卡转账充值申请（场景请求）。 */
    override suspend fun submitBankSceneRecharge(request: RechargeSceneTransferRequest) {
        // Pairs with submitBankRecharge in the same way: same bank-transfer path, scene body type.
        client.post("user/recharge/bank-transfer") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    /** 查询收款账户列表。 */
    override suspend fun getAccountList(): List<UserAccountDto> {
        // Returns the decoded account list. An empty list is a valid success; only null data
        // throws.
        val response = client.get("user/account/list")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(ListSerializer(UserAccountDto.serializer())),
            response.bodyAsText(),
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /**
     * Sends one save body for an account. With id null the body has no id key; with an id the body
     * names that record. isDefault goes out as 1 or 0, not as a JSON boolean. bankName is dropped
     * when null or blank, while bankProvince, bankCity and bankBranch are dropped only when null,
     * so an empty province is still sent. The reply is checked by checkEnvelope.
     */
    override suspend fun saveAccount(
        accountType: Int,
        accountName: String,
        accountNumber: String,
        bankName: String,
        isDefault: Boolean,
        id: Long?,
        bankProvince: String?,
        bankCity: String?,
        bankBranch: String?,
    ) {
        val bodyJson: kotlinx.serialization.json.JsonObject = buildJsonObject {
            if (id != null) put("id", id)
            put("accountType", accountType)
            put("accountName", accountName)
            put("accountNumber", accountNumber)
            put("isDefault", if (isDefault) 1 else 0)
            // isNullOrBlank drops both null and whitespace-only names, and its contract lets
            // bankName be used as non-null inside put.
            if (!bankName.isNullOrBlank()) put("bankName", bankName)
            if (bankProvince != null) put("bankProvince", bankProvince)
            if (bankCity != null) put("bankCity", bankCity)
            if (bankBranch != null) put("bankBranch", bankBranch)
        }
        client.post("user/account/save") {
            contentType(ContentType.Application.Json)
            setBody(bodyJson)
        }.checkEnvelope()
    }

    /**
     * 设为默认账户：仍走 save，通过 id + isDefault=1 切换。
     */
    override suspend fun setDefaultAccount(id: Long) {
        // The body carries only the id and isDefault set to 1. It posts to the same save path as
        // saveAccount but sends no account fields.
        val bodyJson = buildJsonObject {
            put("id", id)
            put("isDefault", 1)
        }
        client.post("user/account/save") {
            contentType(ContentType.Application.Json)
            setBody(bodyJson)
        }.checkEnvelope()
    }

    override suspend fun deleteAccount(id: Long) {
        // The id travels in the path, so no body or content type is set.
        client.post("user/account/delete/$id").checkEnvelope()
    }

    /**
     * The amount string and metalType are wrapped in BuyMetalRequest. Only the envelope check runs
     * on the reply.
     */
    override suspend fun buyMetal(amount: String, metalType: Int) {
        client.post("metal/buy2") {
            contentType(ContentType.Application.Json)
            setBody(BuyMetalRequest(amount, metalType))
        }.checkEnvelope()
    }

    /** 充值预下单，返回订单号，缺失时返回空字符串。 */
    override suspend fun rechargePreOrder(amount: String, payType: String): String {
        // The pre-order reply is decoded as RechargePreOrderResult, and only its order number is
        // kept.
        val response = client.post("user/recharge/wechat-alipay") {
            contentType(ContentType.Application.Json)
            setBody(RechargePreOrderRequest(amount, payType))
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(RechargePreOrderResult.serializer()),
            response.bodyAsText(),
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            val result: RechargePreOrderResult =
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            // A success whose data has no order number returns an empty string instead of
            // throwing. Null data as a whole still throws. For example, data present with orderNo
            // null returns "".
            return result.orderNo.orEmpty()
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /**
     * clientRequestId goes in the body beside amount. The whole DirectAlipayRechargeOrderDto from
     * data is returned unchanged.
     */
    override suspend fun createDirectAlipayRechargeOrder(
        clientRequestId: String,
        amount: String,
    ): DirectAlipayRechargeOrderDto {
        val response = client.post("user/recharge/alipay/app/order") {
            contentType(ContentType.Application.Json)
            setBody(
                DirectAlipayRechargeRequest(
                    clientRequestId = clientRequestId,
                    price = amount,
                ),
            )
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(DirectAlipayRechargeOrderDto.serializer()),
            response.bodyAsText(),
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /**
     * data is decoded as a Boolean, so both true and false are successful answers. Only null data
     * throws, and the order number is sent as a query parameter.
     */
    override suspend fun queryDirectAlipayRechargeResult(orderNo: String): Boolean {
        val response = client.get("user/recharge/alipay/app/query") {
            parameter("orderNo", orderNo)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(Boolean.serializer()),
            response.bodyAsText(),
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /**
     * Sends the same page and limit parameters as the recharge history, but decodes data as one
     * MetalTradeListDto rather than the generic page wrapper.
     */
    override suspend fun getMetalTradeList(page: Int, limit: Int): MetalTradeListDto {
        val response = client.get("goldprincipal/list") {
            parameter("page", page)
            parameter("limit", limit)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(MetalTradeListDto.serializer()),
            response.bodyAsText(),
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /**
     * All four values, payPassword included, go into one ExchangeMetalRequest body. weight and
     * expectedAmount stay strings exactly as the caller gave them.
     */
    override suspend fun exchangeMetal(
        weight: String,
        metalType: Int,
        expectedAmount: String?,
        payPassword: String?,
    ) {
        client.post("metal/exchange2") {
            contentType(ContentType.Application.Json)
            setBody(ExchangeMetalRequest(weight, metalType, expectedAmount, payPassword))
        }.checkEnvelope()
    }

    /**
     * The arguments are passed by position, so they must follow TransferMaterialRequest's
     * constructor order. Three of them are strings, so swapping them would still compile.
     */
    override suspend fun transferMaterial(
        metalType: Int,
        weight: String,
        phone: String,
        realName: String,
    ) {
        client.post("user/material/transfer") {
            contentType(ContentType.Application.Json)
            setBody(TransferMaterialRequest(metalType, weight, phone, realName))
        }.checkEnvelope()
    }
}
