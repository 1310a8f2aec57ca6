/*
 * Turns the outcome of a suspending API call into an ApiResult: a value becomes Success, business
 * and 4xx failures become Error with a user-facing message, and transport failures become
 * NetworkError. The catch order matters, because a JVM exception is matched by the first clause
 * that fits its type.
 */
package com.garderex.userapp.core.network

import com.garderex.userapp.core.util.UserMessageSanitizer
import com.garderex.userapp.core.util.toSafeUserMessage
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException

suspend fun <T> safeApiCall(block: suspend () -> T): ApiResult<T> = try {
    ApiResult.Success(block())
} catch (err: SessionExpiredException) {
    ApiResult.Error(401, "登录状态已失效，请重新登录")
} catch (err: ApiBusinessException) {
    ApiResult.Error(err.code, err.message.toSafeUserMessage())
} catch (err: LiveBusinessException) {
    // For a 401, the generic status text replaces the server's message.
    ApiResult.Error(err.code, if (err.code == 401) UserMessageSanitizer.forHttpStatus(401) else err.message.toSafeUserMessage())
} catch (err: HttpRequestTimeoutException) {
    ApiResult.NetworkError(NetworkErrorType.TIMEOUT, err)
} catch (err: ConnectTimeoutException) {
    ApiResult.NetworkError(NetworkErrorType.TIMEOUT, err)
} catch (err: SocketTimeoutException) {
    ApiResult.NetworkError(NetworkErrorType.TIMEOUT, err)
} catch (err: UnresolvedAddressException) {
    ApiResult.NetworkError(NetworkErrorType.NO_CONNECTION, err)
} catch (err: ServerResponseException) {
    ApiResult.NetworkError(NetworkErrorType.SERVER_ERROR, err)
} catch (err: ClientRequestException) {
    ApiResult.Error(err.response.status.value, UserMessageSanitizer.forHttpStatus(err.response.status.value))
} catch (err: IOException) {
    ApiResult.NetworkError(NetworkErrorType.NO_CONNECTION, err)
} catch (err: CancellationException) {
    throw err
} catch (err: Exception) {
    ApiResult.NetworkError(NetworkErrorType.UNKNOWN, err)
}
