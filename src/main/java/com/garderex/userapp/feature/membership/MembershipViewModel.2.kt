/*
 * Membership helpers that pick an agreement error message, clean VIP level benefits and group them
 * for display, and build or map payment-method policies. Grouping always normalizes first and goes
 * ahead only when levels run from 1 with no gaps.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.VipLevelBenefit

// Number of groups the VIP level benefits are split into.
private const val VIP_LEVEL_GROUP_COUNT = 5

// Uses the trimmed message unless it is blank or the generic success text.
fun membershipAgreementErrorMessage(
    message: String,
    fallback: String = MembershipAgreementType.SERVICE.unavailableMessage,
): String = message.trim()
    .takeUnless { it.isBlank() || it == "\u64cd\u4f5c\u6210\u529f" }
    ?: fallback

/**
 * Drops levels below 1, keeps the first entry for each repeated level, then sorts by level, lowest
 * first.
 */
fun normalizeVipLevelBenefits(items: List<VipLevelBenefit>): List<VipLevelBenefit> =
    items
        .filter { it.level >= 1 }
        .distinctBy { it.level }
        .sortedBy { it.level }

fun vipLevelBenefitGroups(items: List<VipLevelBenefit>): List<List<VipLevelBenefit>> {
    val normalized = normalizeVipLevelBenefits(items)
    // A gap or a missing level 1 yields no groups. Passing this check means last().level equals
    // the list size, which keeps the subList bounds below valid.
    if (!normalized.hasContiguousLevelsStartingAtOne()) {
        return emptyList()
    }
    // For levels 1..12, groupSize is 2: four groups of two levels each, then levels 9..12 in the
    // last group.
    val groupSize = normalized.last().level / VIP_LEVEL_GROUP_COUNT
    // Fewer than five levels gives 0, so all levels go in one group.
    if (groupSize == 0) {
        return listOf(normalized)
    }
    // The last group takes every remaining level.
    return buildList {
        repeat(VIP_LEVEL_GROUP_COUNT - 1) { index ->
            val start = index * groupSize
            add(normalized.subList(start, start + groupSize))
        }
        add(normalized.subList(groupSize * (VIP_LEVEL_GROUP_COUNT - 1), normalized.size))
    }
}

internal fun List<VipLevelBenefit>.hasContiguousLevelsStartingAtOne(): Boolean =
    isNotEmpty() && indices.all { index -> this[index].level == index + 1 }

/**
 * Only the code, name and default flag vary. Availability is always AVAILABLE, and the other
 * arguments are fixed.
 */
internal fun membershipPolicy(
    code: PaymentMethodCode,
    displayName: String,
    isDefault: Boolean,
): PaymentMethodPolicy = PaymentMethodPolicy(
    code,
    displayName,
    PaymentMethodAvailability.AVAILABLE,
    true,
    isDefault,
    null,
    null,
    null,
)

/**
 * Any code other than these three returns null.
 */
internal fun PaymentMethodCode.toMembershipPaymentMethod(): MembershipPaymentMethod? = when (this) {
    PaymentMethodCode.ALIPAY_DIRECT -> MembershipPaymentMethod.ALIPAY
    PaymentMethodCode.YIKE_ALIPAY -> MembershipPaymentMethod.YIKE_ALIPAY
    PaymentMethodCode.YIKE_WECHAT -> MembershipPaymentMethod.YIKE_WECHAT
    else -> null
}
