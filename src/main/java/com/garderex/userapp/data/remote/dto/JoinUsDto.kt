package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.DaigouApplication
import com.garderex.userapp.domain.model.DaigouDetail
import com.garderex.userapp.domain.model.DaigouIncome
import com.garderex.userapp.domain.model.MerchantCategory
import com.garderex.userapp.domain.model.MerchantRecord
import com.garderex.userapp.domain.model.PromoterDashboard
import com.garderex.userapp.domain.model.PromoterIncome
import com.garderex.userapp.domain.model.PromoterInvite
import com.garderex.userapp.domain.model.PromoterWithdrawRecord

private fun str(v: String?): String = v ?: ""

/**
 * The four threshold fields come from the nested config; when config or a field is null they fall
 * back to 50, 200, 200 and 90, so the model never holds null thresholds.
 */
fun PromoterDashboardDto.toDomain() = PromoterDashboard(
    totalCommission = totalCommission ?: "0",
    todayIncome = todayIncome ?: "0",
    yesterdayIncome = yesterdayIncome ?: "0",
    walletBalance = walletBalance ?: "0",
    withdrawableBalance = withdrawableBalance ?: "0",
    minWithdrawAmount = minWithdrawAmount ?: "0",
    vipThisMonth = vipThisMonth ?: 0,
    vipTotal = vipTotal ?: 0,
    svipCountThisMonth = svipCountThisMonth ?: 0,
    svipCountTotal = svipCountTotal ?: 0,
    totalInviteCount = totalInviteCount ?: 0,
    inviteCode = inviteCode ?: "",
    usageInstructions = usageInstructions ?: "",
    promoterLevel = promoterLevel ?: 0,
    promoterTime = promoterTime ?: "",
    normalUpgradeInviteCount = config?.normalUpgradeInviteCount ?: 50,
    promoterUpgradeInviteCount = config?.promoterUpgradeInviteCount ?: 200,
    seniorPromoterDowngradeCount = config?.seniorPromoterDowngradeCount ?: 200,
    downgradeTimeLimit = config?.downgradeTimeLimit ?: 90
)

/**
 * A missing nickname becomes a fixed placeholder label rather than empty text, while the other
 * fields default to empty strings.
 */
fun PromoterInviteDto.toDomain() = PromoterInvite(
    nickname = nickname ?: "匿名用户",
    phone = phone ?: "",
    avatar = avatar ?: "",
    registerTime = registerTime ?: ""
)

/**
 * A missing type defaults to 1, not 0, and a missing remark gets a fixed placeholder label.
 */
fun PromoterIncomeDto.toDomain() = PromoterIncome(
    remark = remark ?: "未知类型收益",
    amount = amount ?: "0",
    balance = balance ?: "0",
    type = type ?: 1,
    createTime = createTime ?: ""
)

fun PromoterWithdrawRecordDto.toDomain() = PromoterWithdrawRecord(
    amount = amount ?: "0",
    status = status ?: 0,
    createTime = createTime ?: "",
    auditTime = auditTime ?: "",
    rejectReason = rejectReason ?: ""
)

/**
 * Declared on a nullable receiver so a null response maps to a default DaigouApplication instead
 * of throwing.
 */
fun DaigouApplicationDto?.toDomain(): DaigouApplication {
    if (this == null) return DaigouApplication()
    // hasRecord is forced to true whenever a DTO exists; auditStatus is passed through without a
    // default, so it may stay null.
    return DaigouApplication(hasRecord = true, status = status ?: 0, statusName = statusName ?: "待入驻", auditStatus = auditStatus, auditStatusName = auditStatusName ?: "", auditRemark = auditRemark ?: "", applyReason = applyReason ?: "")
}

fun DaigouDetailDto.toDomain() = DaigouDetail(
    totalCommission = totalCommission ?: "0",
    todayIncome = todayIncome ?: "0",
    yesterdayIncome = yesterdayIncome ?: "0",
    monthlyOrders = monthlyOrders ?: 0,
    monthlyAmount = monthlyAmount ?: "0",
    totalOrders = totalOrders ?: 0,
    totalAmount = totalAmount ?: "0",
    ratingCount = ratingCount ?: 0,
    averageRating = averageRating?.toDoubleOrNull() ?: 0.0,
    depositPaidAmount = depositPaidAmount ?: "0",
    guaranteeAmount = guaranteeAmount ?: "0",
    depositProgressPercent = depositProgressPercent ?: 0
)

fun DaigouIncomeDto.toDomain() = DaigouIncome(
    incomeTypeDesc = incomeTypeDesc ?: "",
    orderId = orderId ?: "",
    amount = amount ?: "0",
    status = status ?: 0,
    statusDesc = statusDesc ?: "",
    commissionRate = commissionRate ?: "0",
    createTime = createTime ?: ""
)

/**
 * id is copied as is, with no default applied.
 */
fun MerchantCategoryDto.toDomain() = MerchantCategory(id = id, categoryName = categoryName ?: "")

fun MerchantRecordDto?.toDomain(): MerchantRecord {
    if (this == null) return MerchantRecord(hasRecord = false)
    // The comma list is trimmed and parsed per entry, so " 3,5,x,3" gives {3, 5}: non-numeric
    // entries are dropped and duplicates collapse. Null gives an empty set.
    val cats = categoryIds?.split(",")?.mapNotNull { it.trim().toLongOrNull() }?.toSet() ?: emptySet()
    return MerchantRecord(
        id = id, merchantType = merchantType ?: 0,
        merchantPhone = merchantPhone ?: "", cardId = cardId ?: "",
        idCardFront = idCardFront ?: "", idCardBack = idCardBack ?: "",
        bankCardNumber = bankCardNumber ?: "", bankCardBank = bankCardBank ?: "",
        bankCode = bankCode ?: "", merchantRemark = merchantRemark ?: "",
        merchantLicenseCode = merchantLicenseCode ?: "",
        merchantLicenseImg = merchantLicenseImg ?: "",
        categoryIds = cats, merchantName = merchantName ?: "",
        merchantStatus = merchantStatus ?: -100, approveMsg = approveMsg ?: "",
        hasRecord = true
    )
}
