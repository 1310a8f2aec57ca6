/*
 * Connects the app's login, payment, mini-program launch and webpage sharing to the WeChat Open
 * SDK on Android, turning the SDK's one-way requests into suspending calls. initialize must run
 * first to create and register the shared IWXAPI; until then every entry point fails or returns
 * false. authorize and pay store their coroutine continuations in object fields, send a request to
 * WeChat, and stay suspended until handleIntent receives WeChat's callback intent. handleIntent
 * routes the response through onResponse, which resumes the matching continuation. At most one
 * login and one payment are pending at a time.
 */
package com.garderex.userapp.core.platform

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.garderex.userapp.domain.model.WeChatPayRequest

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.random.Random

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import userapp.shared.generated.resources.Res

object WeChatAuth {
    const val APP_ID = "YOUR_WECHAT_APP_ID"
    /**
     * Null until initialize runs; every entry point reads it first and returns early with a
     * failure when it is missing.
     */
    private var api: IWXAPI? = null
    /**
     * Continuation of the login waiting for a COMMAND_SENDAUTH response. authorize sets it;
     * onResponse, cancellation or a failed send clears it.
     */
    private var continuation: Continuation<Result<String>>? = null
    /**
     * The single in-flight payment. While it is non-null, pay rejects new requests as busy, and
     * onResponse resumes it only when a response carries its token.
     */
    private var pendingPayment: PendingPayment? = null

    fun initialize(context: Context) {
        // The application context is used so the API object, held by a process-wide object, does
        // not keep an Activity reachable.
        val appContext = context.applicationContext
        // The API is created with signature checking enabled (third argument true) and registered
        // under the same app id that requests are sent with.
        api = WXAPIFactory.createWXAPI(appContext, APP_ID, true).also { wxApi ->
            wxApi.registerApp(APP_ID)
        }
    }

    suspend fun authorize(): Result<String> = suspendCancellableCoroutine { cont ->
        val wxApi = api
        // Each early exit resumes at once with a failure rather than throwing, so callers receive
        // a Result.
        if (wxApi == null) {
            cont.resume(
                Result.failure(IllegalStateException("微信登录尚未初始化")),
            )
            return@suspendCancellableCoroutine
        }
        if (!wxApi.isWXAppInstalled) {
            cont.resume(
                Result.failure(IllegalStateException("请先安装微信")),
            )
            return@suspendCancellableCoroutine
        }

        // A new login supersedes an older one that is still waiting. The old caller is resumed
        // with a failure before its slot is reused, so it does not stay suspended.
        continuation?.resume(
            Result.failure(IllegalStateException("微信授权已取消")),
        )
        // Captured so the cancellation handler clears the field only if it still holds this call's
        // continuation, not one installed by a later authorize.
        val currentContinuation = cont
        continuation = cont
        cont.invokeOnCancellation {
            if (continuation === currentContinuation) {
                continuation = null
            }
        }
        val request =
            SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                // The random suffix ranges from 100000 to 999998 because the upper bound is
                // exclusive, giving e.g. shuibei_login_482913. onResponse never reads it back.
                state = "shuibei_login_${Random.nextInt(100000, 999999)}"
            }
        // When sendReq returns false, WeChat was not opened and no response will arrive. The field
        // is cleared before resuming so a later onResponse cannot resume this continuation a
        // second time.
        if (!wxApi.sendReq(request)) {
            continuation = null
            cont.resume(
                Result.failure(IllegalStateException("无法调起微信授权")),
            )
        }
    }

    internal suspend fun pay(
        request: WeChatPayRequest,
    ): WeChatPaymentResult = suspendCancellableCoroutine { cont ->
        val wxApi = api
        if (wxApi == null) {
            cont.resume(
                WeChatPaymentResult.Failure("not_initialized", "微信支付尚未初始化"),
            )
            return@suspendCancellableCoroutine
        }
        if (!wxApi.isWXAppInstalled) {
            cont.resume(
                WeChatPaymentResult.Failure("not_installed", "请先安装微信"),
            )
            return@suspendCancellableCoroutine
        }
        // Only one payment may run at a time. A second call while one is waiting gets a busy
        // failure instead of replacing the first.
        if (pendingPayment != null) {
            cont.resume(
                WeChatPaymentResult.Failure("busy", "微信支付处理中，请勿重复发起"),
            )
            return@suspendCancellableCoroutine
        }

        // Sent as extData so the payment response can be matched to this request.
        val paymentRequestToken = newWeChatPaymentRequestToken()
        // Keeping the token and continuation in one object lets the cancellation handler and
        // onResponse use === to check that they act on this exact payment.
        val payment = PendingPayment(paymentRequestToken, cont)
        pendingPayment = payment
        cont.invokeOnCancellation {
            if (pendingPayment === payment) {
                pendingPayment = null
            }
        }
        val payReq =
            PayReq().apply {
                appId = request.appId
                partnerId = request.partnerId
                prepayId = request.prepayId
                packageValue = request.packageValue
                nonceStr = request.nonceStr
                timeStamp = request.timestamp
                sign = request.sign
                extData = paymentRequestToken
            }
        // As with login, a failed send clears the slot, but only if it still holds this payment,
        // before resuming with launch_failed.
        if (!wxApi.sendReq(payReq)) {
            if (pendingPayment === payment) {
                pendingPayment = null
            }
            cont.resume(
                WeChatPaymentResult.Failure("launch_failed", "无法调起微信支付"),
            )
        }
    }

    internal fun launchMiniProgram(
        userName: String,
        path: String,
        miniProgramType: Int,
    ): Boolean {
        // Returns false when the API is uninitialized, WeChat is not installed or the send fails.
        // No response is tracked for mini-program launches.
        val wxApi = api ?: return false
        if (!wxApi.isWXAppInstalled) return false
        val request =
            WXLaunchMiniProgram.Req().apply {
                this.userName = userName
                this.path = path
                this.miniprogramType = miniProgramType
            }
        return wxApi.sendReq(request)
    }

    internal suspend fun shareWebpage(share: WeChatWebpageShare): Result<Unit> {
        // The link is checked before the API, so an empty link fails even when WeChat is
        // unavailable.
        if (share.webpageUrl.isBlank()) {
            return Result.failure(IllegalArgumentException("分享链接为空"))
        }
        val wxApi = api ?: return Result.failure(IllegalStateException("微信分享尚未初始化"))
        if (!wxApi.isWXAppInstalled) return Result.failure(IllegalStateException("请先安装微信"))
        // A non-blank bundled resource path takes priority over thumbnailUrl. A null thumbnail
        // from either source aborts the share with a failure.
        val thumbnail =
            if (share.thumbnailResourcePath.isNotBlank()) {
                withContext(Dispatchers.IO) {
                    val bytes = Res.readBytes(share.thumbnailResourcePath)
                    // decodeByteArray yields null for bytes that are not a decodable image, which
                    // leads to the failure result below.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?.useAsWeChatThumbnail()
                }
            } else {
                loadWeChatThumbnail(share.thumbnailUrl)
            }
                ?: return Result.failure(IllegalStateException("分享图片读取失败，请重试"))

        // The request is built and sent on the main dispatcher; immediate skips the redispatch
        // when the caller is already on the main thread.
        return withContext(Dispatchers.Main.immediate) {
            val request =
                SendMessageToWX.Req().apply {
                    // A millisecond timestamp keeps the transaction id distinct per share.
                    transaction = "live_share_${System.currentTimeMillis()}"
                    message =
                        WXMediaMessage(WXWebpageObject(share.webpageUrl)).apply {
                            title = share.title
                            description = share.description
                            thumbData = thumbnail
                        }
                    scene =
                        when (share.scene) {
                            WeChatShareScene.SESSION -> SendMessageToWX.Req.WXSceneSession
                            WeChatShareScene.TIMELINE -> SendMessageToWX.Req.WXSceneTimeline
                        }
                }
            // Success only means WeChat accepted the send. Whether the user finished sharing is
            // not reported here.
            if (wxApi.sendReq(request)) Result.success(Unit)
            else Result.failure(IllegalStateException("无法调起微信"))
        }
    }

    /**
     * Must receive the intents WeChat sends back to the app, because this is the only path that
     * completes authorize and pay. Returns false when uninitialized; otherwise it returns what the
     * SDK reports.
     */
    fun handleIntent(
        intent: Intent,
        onLaunch: (String) -> Unit = {},
    ): Boolean {
        val wxApi = api ?: return false
        return wxApi.handleIntent(
            intent,
            object : IWXAPIEventHandler {
                // A message shown from WeChat may carry a messageExt string, which is passed to
                // onLaunch. Other request types, and messages without that string, are ignored.
                override fun onReq(req: BaseReq?) {
                    val message =
                        (req as? ShowMessageFromWX.Req)
                            ?.message
                            ?.messageExt
                    if (message != null) {
                        onLaunch(message)
                    }
                }

                override fun onResp(resp: BaseResp?) {
                    if (resp == null) return
                    onResponse(resp)
                }
            },
        )
    }

    /**
     * Response types other than login and payment fall through the when and are dropped.
     */
    private fun onResponse(resp: BaseResp) {
        when (resp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // A login response with no waiting caller is ignored, for example after
                // cancellation or supersession. Clearing the field before resuming prevents a
                // double resume.
                val cont = continuation ?: return
                continuation = null
                // errCode mapping: OK with a non-blank code succeeds, cancel and denial get fixed
                // messages, and any other code uses errStr. If errStr is null, the message embeds
                // the number, so -1 gives 微信授权失败(-1).
                val result =
                    when (resp.errCode) {
                        BaseResp.ErrCode.ERR_OK -> {
                            // An OK response without an auth code is still treated as a failure.
                            val code = (resp as? SendAuth.Resp)?.code.orEmpty()
                            if (code.isBlank()) {
                                Result.failure(
                                    IllegalStateException("微信未返回授权码"),
                                )
                            } else {
                                Result.success(code)
                            }
                        }

                        BaseResp.ErrCode.ERR_USER_CANCEL ->
                            Result.failure(
                                IllegalStateException("已取消微信授权"),
                            )

                        BaseResp.ErrCode.ERR_AUTH_DENIED ->
                            Result.failure(
                                IllegalStateException("微信授权被拒绝"),
                            )

                        else ->
                            Result.failure(
                                IllegalStateException(
                                    resp.errStr ?: "微信授权失败(${resp.errCode})",
                                ),
                            )
                    }
                cont.resume(result)
            }

            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                // Responses that are not PayResp, or that arrive with no pending payment, are
                // dropped.
                val payResp = resp as? PayResp ?: return
                val payment = pendingPayment ?: return
                // If the response's extData does not match this payment's token, the payment keeps
                // waiting. A missing extData counts as empty. This way a stray or late response
                // cannot complete a newer payment.
                if (
                    !matchesWeChatPaymentRequest(
                        expectedToken = payment.requestToken,
                        callbackToken = payResp.extData.orEmpty(),
                    )
                ) {
                    return
                }
                // Cleared before resuming, as in the login path, so a repeated response finds
                // nothing pending.
                pendingPayment = null
                payment.continuation.resume(
                    mapWeChatPaymentResult(
                        errorCode = resp.errCode,
                        errorMessage = resp.errStr.orEmpty(),
                    ),
                )
            }
        }
    }

    /**
     * Pairs the token sent as extData with the caller waiting for the payment result.
     */
    private data class PendingPayment(
        val requestToken: String,
        val continuation: CancellableContinuation<WeChatPaymentResult>,
    )
}
