/*
 * Converts network DTOs for custom-factory categories, products, product details, orders and order
 * confirmation into domain models, replacing every missing field with a fixed default so the
 * domain side never sees null. Many DTOs carry each value twice, as a plain field and a
 * Snake-suffixed field. The plain field wins when non-null, otherwise the Snake one is used,
 * otherwise a default. The public product-detail mapper calls the private process, weight-config
 * and form-item mappers below for its nested lists.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.CustomFactoryCategory
import com.garderex.userapp.domain.model.CustomFactoryFormItem
import com.garderex.userapp.domain.model.CustomFactoryOrder
import com.garderex.userapp.domain.model.CustomFactoryPayment
import com.garderex.userapp.domain.model.CustomFactoryProcess
import com.garderex.userapp.domain.model.CustomFactoryProduct
import com.garderex.userapp.domain.model.CustomFactoryProductDetail
import com.garderex.userapp.domain.model.CustomFactoryWeightConfig

fun CustomFactoryCategoryDto.toDomain(): CustomFactoryCategory {
    return CustomFactoryCategory(
        id = id,
        name = name.orEmpty()
    )
}

fun CustomFactoryProductDto.toDomain(): CustomFactoryProduct {
    val processList = this.processList ?: this.processListSnake.orEmpty()
    // Only the first process sets the list-level fee; with no processes this yields an empty
    // string, which becomes "0" below.
    val feePerGram = processList.firstOrNull()?.let {
        it.feePerGram ?: it.feePerGramSnake
    }.orEmpty()
    return CustomFactoryProduct(
        id = id,
        name = name.orEmpty(),
        imageUrl = image ?: images?.firstOrNull().orEmpty(),
        feePerGramYuan = feePerGram.ifBlank { "0" },
        salesCount = salesCount ?: salesCountSnake ?: 0,
        categoryId = categoryId ?: categoryIdSnake ?: 0L,
        categoryName = categoryName ?: categoryNameSnake.orEmpty()
    )
}

fun CustomFactoryProductDto.toDetailDomain(): CustomFactoryProductDetail {
    val processList = this.processList ?: this.processListSnake.orEmpty()
    val goldWeightConfigList = this.goldWeightConfigList ?: this.goldWeightConfigListSnake.orEmpty()
    val formItemList = this.formItemList ?: this.formItemListSnake.orEmpty()
    // First image list holding at least one non-blank entry, else the single image
    val resolvedSliderImages = listOf(
        sliderImages,
        sliderImagesSnake,
        images
    ).firstNotNullOfOrNull { candidate ->
        candidate?.takeIf { list -> list.any { it.isNotBlank() } }
    } ?: listOfNotNull(image)
    // The chosen list still goes through the blank filter, so ["", "a.jpg"] becomes ["a.jpg"];
    // with every list unusable and image null the result is an empty list.
    return CustomFactoryProductDetail(
        id = id,
        name = name.orEmpty(),
        categoryId = categoryId ?: categoryIdSnake ?: 0L,
        categoryName = categoryName ?: categoryNameSnake.orEmpty(),
        images = resolvedSliderImages.filter { it.isNotBlank() },
        metalType = metalType ?: metalTypeSnake ?: "au",
        minWeight = minWeight ?: minWeightSnake ?: "0",
        maxWeight = maxWeight ?: maxWeightSnake ?: "0",
        weightTolerance = weightTolerance ?: weightToleranceSnake ?: "0",
        deliveryDays = deliveryDays ?: deliveryDaysSnake ?: 7,
        weightInputType = (weightInputType ?: weightInputTypeSnake ?: 0) != 0,
        enableQuantitySelection = (enableQuantitySelection ?: enableQuantitySelectionSnake ?: 1) != 0,
        processList = processList.map { it.toDomain() },
        goldWeightConfigList = goldWeightConfigList.map { it.toDomain() },
        formItemList = formItemList.map { it.toDomain() }
    )
}

/**
 * Private: used only by toDetailDomain for each process entry.
 */
private fun CustomFactoryProcessDto.toDomain(): CustomFactoryProcess {
    return CustomFactoryProcess(
        id = id,
        name = name.orEmpty(),
        feePerGramYuan = (feePerGram ?: feePerGramSnake).orEmpty().ifBlank { "0" }
    )
}

/**
 * The weight field has no Snake fallback; a null or blank value becomes "0", like the fee.
 */
private fun CustomFactoryWeightConfigDto.toDomain(): CustomFactoryWeightConfig {
    return CustomFactoryWeightConfig(
        id = id,
        specificationName = specificationName ?: specificationNameSnake.orEmpty(),
        weight = weight.orEmpty().ifBlank { "0" },
        baseFeePerGramYuan = (baseFeePerGram ?: baseFeePerGramSnake).orEmpty().ifBlank { "0" }
    )
}

/**
 * Missing min and max values become "0", while the text fields become empty strings.
 */
private fun CustomFactoryFormItemDto.toDomain(): CustomFactoryFormItem {
    return CustomFactoryFormItem(
        id = id,
        title = title.orEmpty(),
        formType = formType ?: formTypeSnake.orEmpty(),
        inputType = inputType ?: inputTypeSnake.orEmpty(),
        defaultContent = defaultContent ?: defaultContentSnake.orEmpty(),
        unit = unit.orEmpty(),
        minValue = minValue ?: minValueSnake ?: "0",
        maxValue = maxValue ?: maxValueSnake ?: "0",
        validationRule = validationRule ?: validationRuleSnake.orEmpty()
    )
}

fun CustomFactoryOrderDto.toDomain(): CustomFactoryOrder {
    return CustomFactoryOrder(
        id = id,
        orderNo = orderNo.orEmpty(),
        productId = productId ?: 0L,
        productName = productName.orEmpty(),
        productImage = productImage.orEmpty(),
        process = process.orEmpty(),
        quantity = quantity ?: 1,
        estimatedWeight = weightValue ?: weight ?: "0",
        actualWeight = actualWeight ?: weightValue ?: weight ?: "0",
        estimatedProcessFee = processFee ?: "0",
        actualProcessFee = actualProcessFee ?: processFee ?: "0",
        materialFee = materialFee ?: "0",
        totalAmount = totalAmount ?: "0",
        supplementMaterialWeight = supplementMaterialWeight ?: "0",
        returnMaterialWeight = returnMaterialWeight ?: "0",
        status = status ?: -1,
        statusDesc = statusDesc.orEmpty(),
        expressNo = expressNo.orEmpty(),
        createTime = createTime.orEmpty()
    )
}

/**
 * Null payment fields become empty strings, so callers must check for a blank alipayRequest
 * themselves.
 */
fun CustomFactoryConfirmOrderResultDto.toDomain(): CustomFactoryPayment {
    return CustomFactoryPayment(
        alipayRequest = alipayRequest.orEmpty(),
        orderNo = orderNo.orEmpty(),
        payType = payType.orEmpty()
    )
}
