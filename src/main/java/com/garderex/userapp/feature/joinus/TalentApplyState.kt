package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiState

/** 人才认证申请页状态。 */
data class TalentApplyState(
    val loading: Boolean = true,
    val loadError: String? = null,
    val realNameVerified: Boolean = false,
    val applied: Boolean = false,
    val status: Int = -1,
    val statusText: String = "",
    val rejectReason: String = "",
    val qrCode: String = "",
    val editing: Boolean = false,
    val realName: String = "",
    val phone: String = "",
    val idCard: String = "",
    val idCardFront: String = "",
    val idCardBack: String = "",
    val applyReason: String = "",
    val bankCardNumber: String = "",
    val bankName: String = "",
    val uploading: TalentIdImageSlot? = null,
    val submitting: Boolean = false,
) : UiState {
    /** 加载完成、已实名且处于编辑中时，未申请（status == -1）或已申请且 status == 3 才可编辑。 */
    val canEdit: Boolean
        get() = !loading && loadError == null && realNameVerified &&
            editing && ((!applied && status == -1) || (applied && status == 3))
}
