/*
 * Submits a payment voucher as a JSON POST through the injected Ktor client, then passes the
 * response to checkEnvelope. The request carries either the raw user details or an account
 * reference with a scene key, never both. Callers get Unit back, so any failure reaches them only
 * through that envelope check or the client itself.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.data.remote.dto.SubmitVoucherRequest
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentSceneKey
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class VoucherApiImpl(private val client: HttpClient) : VoucherApi {

    override suspend fun submitVoucher(
        code: String, lockOrderNo: String, metalType: Int,
        transferOrderNo: String, priceYuan: Double, rechargeImages: List<String>,
        userName: String, account: String, accountRef: String,
        paymentMethod: PaymentMethodCode,
        policySceneKey: PaymentSceneKey
    ) {
        // With an account reference and a scene key, the raw user details are omitted from the request
        val useAccountRef = !accountRef.isBlank() && policySceneKey != null
        val response = client.post("user/recharge/alipay-transfer-gold/v2") {
            contentType(ContentType.Application.Json)
            // The arguments are positional, so their order must match the SubmitVoucherRequest
            // constructor. For example, accountRef "A1" with a scene key sends null code, userName
            // and account, plus "A1" and the key's wireValue. A whitespace-only accountRef counts
            // as blank, so the raw details are sent and the scene key is dropped even when given.
            setBody(SubmitVoucherRequest(
                if (useAccountRef) null else code,
                lockOrderNo,
                metalType,
                transferOrderNo,
                priceYuan,
                rechargeImages,
                if (useAccountRef) null else userName,
                if (useAccountRef) null else account,
                if (useAccountRef) accountRef else null,
                paymentMethod.name,
                if (useAccountRef) policySceneKey?.wireValue else null
            ))
        }
        // The response body is never decoded here. The only thing done with the response is this
        // envelope check.
        response.checkEnvelope()
    }
}
