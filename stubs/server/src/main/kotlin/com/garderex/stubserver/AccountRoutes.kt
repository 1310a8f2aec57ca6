/*
 * Stand-in for the shop's account backend, which can't be had here (see StubServer.kt): the
 * address book and its region tree, withdrawal accounts (bank cards, Alipay), the pay password,
 * real-name submissions and their records, WeChat phone binding, the customer-service team list
 * and the profile display settings. State lives in memory per server start; seed-account.json
 * holds the region tree and the address book (seed user 1's default address), which every route reads.
 */
package com.garderex.stubserver

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private val PHONE = Regex("^1\\d{10}$")
private val ID_CARD = Regex("(^\\d{15}$)|(^\\d{17}[\\dX]$)")

/** The account state of one server start. */
class AccountState(seed: JsonObject) {
    val regions: JsonArray = seed["regions"] as? JsonArray ?: JsonArray(emptyList())
    val addresses = CopyOnWriteArrayList((seed["addresses"] as? JsonArray)?.map { it.jsonObject }.orEmpty())
    val accounts = CopyOnWriteArrayList<JsonObject>()
    val payPasswords = ConcurrentHashMap<Long, String>()
    val verifications = CopyOnWriteArrayList<JsonObject>()
    /** Binding keys the WeChat login hands out for a WeChat user without a phone. */
    val wechatKeys = ConcurrentHashMap<String, String>()

    companion object {
        fun load(): AccountState = AccountState(loadSeed("seed-account.json"))
    }
}

private val accountStates: MutableMap<State, AccountState> = Collections.synchronizedMap(IdentityHashMap())
private val state get() = StubServer.state
val account: AccountState get() = accountStates.getOrPut(StubServer.state) { AccountState.load() }

private fun Route.accountGet(path: String, handler: suspend ApplicationCall.(User) -> Unit) = get(path) {
    state.userOf(call.request.headers[AUTH_HEADER])?.let { call.handler(it) } ?: call.fail("登录已过期，请重新登录", 401)
}

private fun Route.accountPost(path: String, handler: suspend ApplicationCall.(User) -> Unit) = post(path) {
    state.userOf(call.request.headers[AUTH_HEADER])?.let { call.handler(it) } ?: call.fail("登录已过期，请重新登录", 401)
}

private fun JsonObject.owner(): String? = str("userId")
private fun JsonObject.without(vararg keys: String) = JsonObject(this - keys.toSet())
private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + pairs.associate { (k, v) ->
    k to when (v) { is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v); null -> kotlinx.serialization.json.JsonNull; else -> JsonPrimitive(v.toString()) }
})

/** Replaces the rows of [list] matching [match] with [change]d copies. */
private fun CopyOnWriteArrayList<JsonObject>.replaceAll(match: (JsonObject) -> Boolean, change: (JsonObject) -> JsonObject) {
    synchronized(this) { for (i in indices) if (match(this[i])) this[i] = change(this[i]) }
}

fun Route.accountRoutes() {
    addressRoutes()
    withdrawAccountRoutes()
    securityRoutes()
    get("im/team/list") {
        val p = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 20
        call.ok(page(state.list("teams"), p, limit))
    }
    // Level and medals on the profile page: shown unless the seed's config turns them off.
    get("profile/display-config") {
        val config = state.seed["config"]?.jsonObject
        call.ok(buildJsonObject {
            put("showLevel", config?.str("showLevel") != "false"); put("showMedals", config?.str("showMedals") != "false")
        })
    }
}

private fun Route.addressRoutes() {
    get("city/list") { call.ok(account.regions) }
    accountGet("address/list") { user ->
        val p = request.queryParameters["page"]?.toIntOrNull() ?: 1
        val limit = request.queryParameters["limit"]?.toIntOrNull() ?: 20
        ok(page(account.addresses.filter { it.owner() == user.userId.toString() }.map { it.without("userId") }, p, limit))
    }
    accountPost("address/edit") { user ->
        val body = body()
        val region = body["address"] as? JsonObject ?: JsonObject(emptyMap())
        val realName = body.str("realName").orEmpty().trim()
        val phone = body.str("phone").orEmpty().trim()
        val detail = body.str("detail").orEmpty().trim()
        if (realName.isEmpty()) return@accountPost fail("请填写收货人姓名")
        if (!PHONE.matches(phone)) return@accountPost fail("请输入正确的手机号")
        if (region.str("province").isNullOrBlank()) return@accountPost fail("请选择所在地区")
        if (detail.isEmpty()) return@accountPost fail("请填写详细地址")
        val mine = account.addresses.filter { it.owner() == user.userId.toString() }
        val id = body.str("id")?.toLongOrNull()
        if (id != null && mine.none { it.str("id") == id.toString() }) return@accountPost fail("地址不存在")
        // The first address of a user becomes the default one.
        val isDefault = body.str("isDefault") == "true" || mine.isEmpty() || (id != null && mine.size == 1)
        if (isDefault) account.addresses.replaceAll({ it.owner() == user.userId.toString() }) { it.with("isDefault" to false) }
        val row = buildJsonObject {
            put("id", id ?: state.nextId()); put("userId", user.userId); put("realName", realName); put("phone", phone)
            put("province", region.str("province")); put("city", region.str("city")); put("district", region.str("district"))
            put("cityId", region.str("cityId")?.toLongOrNull() ?: 0); put("detail", detail); put("isDefault", isDefault)
        }
        if (id == null) account.addresses += row else account.addresses.replaceAll({ it.str("id") == id.toString() }) { row }
        ok(buildJsonObject { put("id", row.str("id")!!.toLong()) })
    }
    accountPost("address/del") { user ->
        val id = body().str("id")
        val row = account.addresses.firstOrNull { it.str("id") == id && it.owner() == user.userId.toString() }
            ?: return@accountPost fail("地址不存在")
        account.addresses.remove(row)
        // Another address takes over as the default one.
        if (row.str("isDefault") == "true") {
            account.addresses.firstOrNull { it.owner() == user.userId.toString() }?.let { next ->
                account.addresses.replaceAll({ it === next }) { it.with("isDefault" to true) }
            }
        }
        ok(message = "删除成功")
    }
}

private fun Route.withdrawAccountRoutes() {
    accountGet("user/account/list") { user ->
        ok(JsonArray(account.accounts.filter { it.owner() == user.userId.toString() }.map { it.without("userId") }))
    }
    // One body saves a new account (no id), edits one, or only makes one the default (id and isDefault).
    accountPost("user/account/save") { user ->
        val body = body()
        val mine = account.accounts.filter { it.owner() == user.userId.toString() }
        val id = body.str("id")?.toLongOrNull()
        val current = id?.let { i -> mine.firstOrNull { it.str("id") == i.toString() } ?: return@accountPost fail("账户不存在") }
        val type = body.str("accountType")?.toIntOrNull() ?: current?.str("accountType")?.toIntOrNull() ?: 1
        val name = (body.str("accountName") ?: current?.str("accountName")).orEmpty().trim()
        val number = (body.str("accountNumber") ?: current?.str("accountNumber")).orEmpty().replace(" ", "")
        val bankName = body.str("bankName") ?: current?.str("bankName")
        if (name.isEmpty()) return@accountPost fail("请填写账户姓名")
        if (number.isEmpty()) return@accountPost fail("请填写账号")
        if (type == 1) {
            if (!Regex("^\\d{12,19}$").matches(number)) return@accountPost fail("请输入正确的银行卡号")
            if (bankName.isNullOrBlank()) return@accountPost fail("请选择开户银行")
        }
        if (mine.any { it.str("accountNumber") == number && it.str("id") != id?.toString() }) return@accountPost fail("该账户已添加")
        val isDefault = body.str("isDefault") == "1" || body.str("isDefault") == "true" || mine.isEmpty() ||
            (body.str("isDefault") == null && current?.str("isDefault") == "1")
        if (isDefault) account.accounts.replaceAll({ it.owner() == user.userId.toString() }) { it.with("isDefault" to 0) }
        val row = buildJsonObject {
            put("id", id ?: state.nextId()); put("userId", user.userId); put("accountType", type)
            put("accountName", name); put("accountNumber", number); put("bankName", bankName)
            listOf("bankProvince", "bankCity", "bankBranch").forEach { key -> put(key, body.str(key) ?: current?.str(key)) }
            put("isDefault", if (isDefault) 1 else 0)
        }
        if (current == null) account.accounts += row else account.accounts.replaceAll({ it.str("id") == id.toString() }) { row }
        ok(message = "保存成功")
    }
    accountPost("user/account/delete/{id}") { user ->
        val id = parameters["id"]
        val row = account.accounts.firstOrNull { it.str("id") == id && it.owner() == user.userId.toString() }
            ?: return@accountPost fail("账户不存在")
        account.accounts.remove(row)
        ok(message = "删除成功")
    }
}

private fun Route.securityRoutes() {
    accountPost("register/payPassword") { user ->
        val body = body()
        val payPassword = body.str("payPassword").orEmpty()
        if (body.str("account")?.trim() != user.phone) return@accountPost fail("账号与当前登录账号不一致")
        if (!Regex("^\\d{6}$").matches(payPassword)) return@accountPost fail("支付密码须为 6 位数字")
        account.payPasswords[user.userId] = payPassword
        ok(message = "支付密码已设置")
    }
    accountPost("user/payPassword/confirm") { user ->
        val stored = account.payPasswords[user.userId] ?: return@accountPost fail("请先设置支付密码")
        ok(JsonPrimitive(stored == body().str("payPassword")))
    }
    // No WeChat app issued a binding key here, so only keys the WeChat login handed out are known.
    post("wechat/register/binding/phone") {
        val body = call.body()
        val phone = body.str("phone").orEmpty().trim()
        account.wechatKeys[body.str("key").orEmpty()] ?: return@post call.fail("绑定信息已失效，请重新微信登录")
        if (!PHONE.matches(phone)) return@post call.fail("请输入正确的手机号")
        val issued = state.codes[phone]
        if (issued == null || issued.expiresAt <= System.currentTimeMillis() || issued.code != body.str("captcha")?.trim()) {
            return@post call.fail("验证码错误")
        }
        state.codes.remove(phone)
        account.wechatKeys.remove(body.str("key"))
        val user = state.userByPhone(phone) ?: User(userId = state.nextId(), phone = phone, nickname = "用户${phone.takeLast(4)}").also { state.users += it }
        call.ok(buildJsonObject {
            put("token", state.openSession(user).token); put("uid", user.userId)
            put("nikeName", user.nickname); put("phone", user.phone); put("type", "login")
        })
    }
    // OCR of the two ID card photos: both must be files uploaded here. Nothing reads the text on
    // them here, so the name and number are left to the user.
    accountPost("esign/ocr/idcard") {
        val body = body()
        val urls = listOf(body.str("infoImg") ?: body.str("frontUrl"), body.str("emblemImg") ?: body.str("backUrl"))
        if (urls.any { it.isNullOrBlank() || !isUpload(it) }) return@accountPost fail("请先上传身份证正反面照片")
        ok(buildJsonObject { put("name", kotlinx.serialization.json.JsonNull); put("idNo", kotlinx.serialization.json.JsonNull) })
    }
    // A real-name submission waits for review (status 0); a pending one can't be sent twice.
    accountPost("faceVerify/hminit") { user ->
        val body = body()
        val realName = body.str("realName").orEmpty().trim()
        val cardId = (body.str("cardId") ?: body.str("idCard")).orEmpty().trim().uppercase()
        val front = body.str("idCardFront") ?: body.str("certImg")
        if (realName.isEmpty()) return@accountPost fail("请填写真实姓名")
        if (!ID_CARD.matches(cardId)) return@accountPost fail("身份证号码格式不正确")
        if (front.isNullOrBlank() || !isUpload(front)) return@accountPost fail("请先上传身份证照片")
        val mine = account.verifications.filter { it.str("uid") == user.userId.toString() }
        if (mine.any { it.str("status") == "0" || it.str("status") == "1" }) return@accountPost fail("实名认证已提交，请勿重复提交")
        account.verifications += buildJsonObject {
            put("id", state.nextId()); put("uid", user.userId); put("realName", realName); put("cardId", cardId)
            put("idCardFront", front); put("idCardBack", body.str("idCardBack") ?: front); put("status", 0); put("approveMsg", "")
        }
        log("real-name submission by ${user.userId}: $realName")
        ok(message = "提交成功")
    }
    accountPost("faceVerify/list") { user ->
        val uid = body().str("uid")
        if (uid != user.userId.toString()) return@accountPost fail("无权查看")
        ok(buildJsonObject { put("list", JsonArray(account.verifications.filter { it.str("uid") == uid }.reversed())) })
    }
}

/** True when [url] names a file uploaded to this server. */
private fun isUpload(url: String): Boolean =
    Regex("/uploads/([^/]+)/").find(url)?.groupValues?.get(1)?.let { state.uploads.containsKey(it) } == true
