/*
 * Holds the merchant settlement screen's state: loading and error status, the real-name check, the
 * existing application record, the form fields, the category choices, a countdown, the image slot
 * being uploaded and the submit flag. Two derived properties compute editability and the selected
 * category label from these fields.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.MerchantCategory
import com.garderex.userapp.domain.model.MerchantRecord

/**
 * Loading starts as true, so canEdit stays false until a load finishes without error.
 */
data class MerchantSettleState(
    val loading: Boolean = true,
    val loadError: String? = null,
    val realNameVerified: Boolean = false,
    val record: MerchantRecord = MerchantRecord(),
    val editing: Boolean = false,
    val merchantType: Int = 0,
    val name: String = "",
    val phone: String = "",
    val code: String = "",
    val idNumber: String = "",
    val licenseCode: String = "",
    val bankCard: String = "",
    val bankName: String = "",
    val bankCode: String = "",
    val remark: String = "",
    val idFrontUrl: String = "",
    val idBackUrl: String = "",
    val licenseUrl: String = "",
    val categories: List<MerchantCategory> = emptyList(),
    val selectedCategoryIds: Set<Long> = emptySet(),
    val countdown: Int = 0,
    val uploadingSlot: MerchantImageSlot? = null,
    val submitting: Boolean = false,
) : UiState {

    /**
     * 可编辑 = 加载完成且无错误 + 已实名 + 处于编辑态，
     * 且无申请记录，或商家状态为 2 且记录带 id。
     */
    val canEdit: Boolean
        get() = !loading && loadError == null && realNameVerified && editing &&
            (!record.hasRecord || (record.merchantStatus == 2 && record.id != null))

    /**
     * Names follow the order of categories, not of the selection, and selected ids missing from
     * categories are dropped; for example, ids {3, 1} over categories 1, 2, 3 give name1、name3.
     */
    val selectedCategoryNames: String
        get() = categories
            .filter { it.id in selectedCategoryIds }
            .joinToString("、") { it.categoryName }
}
