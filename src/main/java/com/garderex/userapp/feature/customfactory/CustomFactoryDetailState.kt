package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.CustomFactoryProductDetail
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmation

/** 定制工厂产品详情页 UI 状态。 */
data class CustomFactoryDetailState(
    /** 是否加载中。 */
    val loading: Boolean = false,
    /** 产品详情。 */
    val detail: CustomFactoryProductDetail? = null,
    /** 当前选中的工艺 ID。 */
    val selectedProcessId: Long = 0,
    /** 当前选中的重量配置 ID。 */
    val selectedWeightConfigId: Long = 0,
    /** 填写的重量。 */
    val weightInput: String = "",
    /** 表单项 ID 到用户输入值的映射。 */
    val formValues: Map<Long, String> = emptyMap(),
    /** 备注。 */
    val remark: String = "",
    /** 购买数量。 */
    val quantity: Int = 1,
    /** 是否勾选了协议。 */
    val agreed: Boolean = false,
    /** 是否显示协议弹窗。 */
    val showAgreement: Boolean = false,
    /** 协议加载中。 */
    val agreementLoading: Boolean = false,
    /** 协议 HTML 内容。 */
    val agreementHtml: String = "",
    /** 反诈协议 HTML 内容。 */
    val antiFraudHtml: String = "",
    /** 是否显示反诈协议弹窗。 */
    val showAntiFraudAgreement: Boolean = false,
    /** 是否显示确认弹窗。 */
    val showConfirmation: Boolean = false,
    /** 确认弹窗中的协议 HTML 内容。 */
    val confirmationAgreementHtml: String = "",
    /** 是否提交中。 */
    val submitting: Boolean = false,
    /** 是否检查物料中。 */
    val checkingMaterial: Boolean = false,
    /** 物料是否不足。 */
    val materialInsufficient: Boolean? = null,
    /** 物料充值确认弹窗数据。 */
    val topUpConfirmation: MaterialTopUpConfirmation? = null,
    /** 是否正在充值中。 */
    val isToppingUp: Boolean = false,
    /** 校验错误，key → 错误消息。 */
    val validationErrors: Map<String, String> = emptyMap(),
    /** 通用错误消息。 */
    val error: String? = null,
    /** 正在上传的表单项 ID 集合。 */
    val uploadingFormIds: Set<Long> = emptySet(),
) : UiState
