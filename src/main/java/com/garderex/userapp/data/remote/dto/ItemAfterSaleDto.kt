/*
 * Maps after-sale network DTOs to domain models, and an apply line back to a request DTO. Nullable
 * amount, weight and time strings become empty strings through orEmpty, so the domain objects
 * always hold non-null text. Nested lists are mapped element by element in order, so an empty list
 * gives an empty list. The mappers are pure functions and share no state.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.ItemAfterSaleApplyLine
import com.garderex.userapp.domain.model.ItemAfterSaleDetail
import com.garderex.userapp.domain.model.ItemAfterSalePreview
import com.garderex.userapp.domain.model.ItemAfterSalePreviewItem
import com.garderex.userapp.domain.model.ItemAfterSaleRecord

/**
 * Header fields are copied as they are. Each preview item keeps its quantities and integrals
 * unchanged, and only its nullable string amounts default to empty.
 */
fun ItemAfterSalePreviewDto.toDomain(): ItemAfterSalePreview =
    ItemAfterSalePreview(
        orderId = orderId,
        orderNo = orderNo,
        canApply = canApply,
        cannotApplyReason = cannotApplyReason,
        items =
            items.map {
                ItemAfterSalePreviewItem(
                    orderInfoId = it.orderInfoId,
                    productId = it.productId,
                    productName = it.productName,
                    image = it.image,
                    sku = it.sku,
                    payQty = it.payNum,
                    availableQty = it.availableQty,
                    estimatedRefundYuan = it.estimatedRefundAmount.orEmpty(),
                    estimatedIntegral = it.estimatedRefundIntegral,
                    estimatedReturnWeight = it.estimatedReturnWeight.orEmpty(),
                    pendingQty = it.pendingQty,
                    waitReceiptQty = it.waitReceiptQty,
                    processingQty = it.processingQty,
                    successQty = it.successQty,
                    lineRefundableYuan = it.lineRefundableAmount.orEmpty(),
                    lineRefundableIntegral = it.lineRefundableIntegral,
                )
            },
    )

/**
 * Nullable header strings become empty, while reason, remark, rejectReason and closeReason pass
 * through unchanged.
 */
fun ItemAfterSaleRecordDto.toDomain(): ItemAfterSaleRecord =
    ItemAfterSaleRecord(
        id = id,
        afterSaleNo = aftersaleNo,
        orderNo = orderNo,
        processStatus = processStatus,
        totalQty = totalQty,
        estimatedRefundYuan = estimatedRefundAmount.orEmpty(),
        refundYuan = refundAmount.orEmpty(),
        returnWeight = returnWeight.orEmpty(),
        reason = reason,
        remark = remark,
        rejectReason = rejectReason,
        closeReason = closeReason,
        createdAt = createTime.orEmpty(),
        details =
            details.map { d ->
                ItemAfterSaleDetail(
                    productId = d.productId,
                    productName = d.productName,
                    image = d.image,
                    sku = d.sku,
                    qty = d.applyQty,
                    refundYuan = run {
                        // A refundAmount that is present wins, even when it is an empty string.
                        // The estimate is used only when refundAmount is null.
                        val primary = d.refundAmount
                        // If both are null the result is empty. For example, refundAmount null
                        // with estimatedRefundAmount "12.50" gives "12.50".
                        primary ?: d.estimatedRefundAmount.orEmpty()
                    },
                )
            },
        estimatedRefundIntegral = estimatedRefundIntegral,
        refundIntegral = refundIntegral,
        source = source,
    )

/**
 * Only orderInfoId and qty are carried into the request line.
 */
fun ItemAfterSaleApplyLine.toDto(): CreateItemAfterSaleLineDto =
    CreateItemAfterSaleLineDto(orderInfoId = orderInfoId, qty = qty)
