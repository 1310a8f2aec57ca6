package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Price
import com.garderex.userapp.domain.model.GroupBuyV1Selection
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only orderNo and status have neither a default nor a nullable type, so a payload missing either
 * fails to decode. metalCode becomes "AU" only when its key is absent, while an explicit null
 * stays null.
 */
@Serializable
data class GroupBuyV1OrderDto(
    val orderNo: String,
    val activityName: String = "",
    val mainImage: String = "",
    val status: String,
    val statusName: String = "",
    val quantity: Int = 1,
    val weight: JsonElement? = null,
    val totalWeight: JsonElement? = null,
    val totalAmount: JsonElement? = null,
    val depositDue: JsonElement? = null,
    val finalDue: JsonElement? = null,
    val depositDeadline: String? = null,
    val finalPaymentDeadline: String? = null,
    val version: Int = 0,
    val availableActions: List<String> = emptyList(),
    val deliveryType: Int? = null,
    val receiverName: String? = null,
    val receiverPhone: String? = null,
    val receiverAddress: String? = null,
    val pickupReservationDate: String? = null,
    val pickupCode: String? = null,
    val expressCompany: String? = null,
    val trackingNumber: String? = null,
    val shippingOptionName: String? = null,
    val expressNo: String? = null,
    val depositPayment: GroupBuyV1PaymentDto? = null,
    val finalPayment: GroupBuyV1PaymentDto? = null,
    val closeRemark: String? = null,
    val closeReason: String? = null,
    val addressId: Long? = null,
    val expressType: Int? = null,
    val shippingFee: JsonElement? = null,
    val depositDisposition: String = "",
    val shippingPayment: GroupBuyV1PaymentDto? = null,
    val depositPaid: JsonElement? = null,
    val finalPaid: JsonElement? = null,
    val activityId: Long = 0,
    val productName: String = "",
    val specName: String = "",
    val metalCode: String? = "AU",
    val lockedGoldPrice: JsonElement? = null,
    val unitDeposit: JsonElement? = null,
    val actualTotalWeight: JsonElement? = null,
    val createTime: String = "",
    val serverTime: String = "",
    val productType: String = "METAL",
    val originalPrice: JsonElement? = null,
    val groupPrice: JsonElement? = null,
    val paymentSceneKey: String = "",
) {
    // A pure mapping with no side effects. Any status other than the three payable ones leaves
    // paymentNo empty and paymentSelection and paymentPrice null.
    fun toDomain(): GroupBuyV1Order {
        // A blank tracking number falls back to expressNo, and a null one to an empty string. For
        // example, trackingNumber "  " with expressNo "SF1" gives "SF1". The result feeds both the
        // express line and trackingNumber.
        val displayExpress = trackingNumber?.takeIf { it.isNotBlank() } ?: expressNo.orEmpty()
        // Only a pending payment of the stage the order is currently in can be paid
        val currentPayment = when (status) {
            "DEPOSIT_PENDING" -> depositPayment?.takeIf { it.status == "PENDING" }
            "SHIPPING_PAYMENT_PENDING" -> shippingPayment?.takeIf { it.status == "PENDING" }
            "FINAL_PAYMENT_PENDING" -> finalPayment?.takeIf { it.status == "PENDING" }
            else -> null
        }
        // receiver joins only the non-null name and phone with a space, so a null phone leaves
        // just the name. express is empty when there is no number; otherwise a non-blank
        // shippingOptionName, or failing that a non-blank expressCompany, is put in front of it.
        // For example, option null, company "X" and number "123" give "X 123".
        return GroupBuyV1Order(
            no = orderNo,
            title = activityName,
            image = mainImage,
            status = status,
            statusName = statusName,
            quantity = quantity,
            weight = weight.text(),
            totalWeight = totalWeight.text(),
            amount = totalAmount.text(),
            deposit = depositDue.text(),
            finalDue = finalDue.text(),
            deadline = if (status == "DEPOSIT_PENDING") {
                // Only the deposit and final stages carry a deadline. SHIPPING_PAYMENT_PENDING and
                // every other status get an empty string, though finalPaymentDeadline is also
                // passed on separately below.
                depositDeadline.orEmpty()
            } else if (status == "FINAL_PAYMENT_PENDING") {
                finalPaymentDeadline.orEmpty()
            } else {
                ""
            },
            version = version,
            actions = availableActions,
            deliveryType = deliveryType,
            receiver = listOfNotNull(receiverName, receiverPhone).joinToString(" "),
            address = receiverAddress.orEmpty(),
            pickupDate = pickupReservationDate.orEmpty(),
            pickupCode = pickupCode.orEmpty(),
            tracking = displayExpress.takeIf(String::isNotBlank)
                ?.let { number -> listOfNotNull(shippingOptionName?.ifBlank { null } ?: expressCompany?.ifBlank { null }, number).joinToString(" ") }
                .orEmpty(),
            pendingPayment = currentPayment?.paymentNo.orEmpty(),
            closeRemark = closeRemark.orEmpty(),
            closeReason = closeReason.orEmpty(),
            pendingSelection = currentPayment
                ?.let {
                    // Built only when a payable payment exists. The channel comes from that
                    // payment, a null deliveryType becomes 3 and a null expressType becomes 0.
                    GroupBuyV1Selection(
                        method = it.channel,
                        delivery = deliveryType ?: 3,
                        express = expressType ?: 0,
                        addressId = addressId,
                        name = receiverName.orEmpty(),
                        phone = receiverPhone.orEmpty(),
                        date = pickupReservationDate.orEmpty(),
                    )
                },
            pendingPrice = currentPayment?.let {
                // Deposit, service fee and pay amounts come from the current payment. finalAmount
                // is the fixed "0.00" in the deposit stage and the order's shippingFee in the
                // shipping and final payment stages.
                GroupBuyV1Price(
                    amount = it.amount.text(),
                    freight = if (status == "DEPOSIT_PENDING") "0.00" else shippingFee.text(),
                    fee = it.serviceFee.text(),
                    total = it.payAmount.text(),
                )
            },
            depositDisposition = depositDisposition,
            shippingFee = shippingFee.text(),
            depositPaid = depositPaid.text(),
            finalPaid = finalPaid.text(),
            fulfillmentSelection = deliveryType?.let {
                // Unlike paymentSelection, this reflects the delivery already chosen on the order.
                // It exists whenever deliveryType is non-null, whatever the payment state, and
                // passes no channel.
                GroupBuyV1Selection(
                    delivery = it,
                    express = expressType ?: 0,
                    addressId = addressId,
                    name = receiverName.orEmpty(),
                    phone = receiverPhone.orEmpty(),
                    date = pickupReservationDate.orEmpty(),
                )
            },
            activityId = activityId,
            productName = productName,
            specName = specName,
            metalCode = metalCode.orEmpty(),
            lockedGoldPrice = lockedGoldPrice.text(),
            unitDeposit = unitDeposit.text(),
            actualTotalWeight = actualTotalWeight.text(),
            createTime = createTime,
            serverTime = serverTime,
            finalPaymentDeadline = finalPaymentDeadline.orEmpty(),
            productType = productType,
            originalPrice = originalPrice.text(),
            groupPrice = groupPrice.text(),
            paymentSceneKey = paymentSceneKey,
            trackingNumber = displayExpress,
            shippingOptionName = shippingOptionName.orEmpty(),
        )
    }
}
