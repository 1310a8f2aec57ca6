package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

/**
 * 商家入驻申请参数 (DTO)
 */
@Serializable
data class MerchantApplyRequest(
    val id: Long? = null,
    val merchantName: String?,
    val merchantPhone: String, // 联系电话
    val merchantType: Int,
    val captcha: String, // 验证码
    val cardId: String,
    val idCardFront: String, // 身份证正面
    val idCardBack: String, // 身份证反面
    val bankCardNumber: String,
    val bankCardBank: String,
    val bankCode: String,
    val merchantRemark: String? = null,
    val categoryIds: List<Long>, // 经营类目ID
    val merchantLicenseCode: String? = null, // 营业执照号
    val merchantLicenseImg: String? = null // 营业执照图片
)
