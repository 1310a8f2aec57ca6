/*
 * Sends a single platform marker text into a customer service conversation, and only while the
 * page is visible and accepted, the connection is up and a user is logged in. Callers invoke
 * update whenever any of those conditions change. A change of user or a loss of acceptance resets
 * everything. If a condition fails, running work is cancelled. Otherwise update launches one
 * retrying send. sessionChanged clears the flags so that the next update may send again.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImConnectionState
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.util.AppLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * 客服会话的平台属性上报器。
 *
 * 使用有限重试和单飞行标记，保证同一个登录用户最多发送一条上报。
 */
internal class CustomerServicePlatformReporter(
    private val target: ImTarget,
    private val client: ImClient,
    private val scope: CoroutineScope,
    private val user: () -> ImUser?,
) {
    private var job: Job? = null
    private var owner: String? = null
    private var sent = false
    private var attempted = false

    fun sessionChanged() {
        job?.cancel()
        job = null
        sent = false
        attempted = false
    }

    fun update(
        visible: Boolean,
        accepted: Boolean,
        connection: ImConnectionState,
    ) {
        if (target.scene != ImScene.CUSTOMER_SERVICE) return
        val userId = user()?.id
        // A new user id or a lost acceptance clears sent, so each owner gets its own report.
        if (!accepted || owner != userId) {
            job?.cancel()
            job = null
            owner = userId
            sent = false
            attempted = false
        }
        // Only attempted is cleared here, not sent. That lets a later visible or connected cycle
        // retry a report that never succeeded.
        if (!visible || !accepted || connection != ImConnectionState.CONNECTED || userId == null) {
            job?.cancel()
            job = null
            attempted = false
            return
        }
        // After all retries fail, attempted stays true. No new send starts until a condition drops
        // and then returns.
        if (sent || attempted) return
        val running = job
        if (running?.isActive == true) return
        attempted = true
        job = scope.launch {
            // There are at most four tries, with waits of 0, 1, 2 and 5 seconds before each one.
            for (delayMs in listOf(0L, 1_000L, 2_000L, 5_000L)) {
                delay(delayMs)
                if (user()?.id != userId) return@launch
                try {
                    client.sendText(
                        target,
                        "@@SB_CS_PLATFORM_V1@@{\"platform\":\"kmp_app\"}",
                        user()?.nickname.orEmpty(),
                    )
                    ensureActive()
                    if (user()?.id != userId) return@launch
                    sent = true
                    return@launch
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so that a cancel from update or sessionChanged
                    // stops the loop instead of counting as a failed try.
                    throw cancelled
                } catch (_: Exception) {
                    // 发送失败时忽略，进入下一轮重试。
                }
            }
            // 重试用尽，仅记录日志。
            AppLog.e("CustomerService", "平台状态同步暂未确认，等待下次连接或页面可见周期恢复")
        }
    }
}
