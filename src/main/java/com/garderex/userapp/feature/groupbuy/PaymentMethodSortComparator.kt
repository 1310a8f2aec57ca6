/*
 * Ascending comparator for payment method policies; ties, including two missing sort values,
 * compare as 0, so sortedWith keeps their input order.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.domain.model.PaymentMethodPolicy
import kotlin.comparisons.compareValues

// Orders payment methods by their sort value, treating a missing value as 0.
internal class PaymentMethodSortComparator : Comparator<PaymentMethodPolicy> {
    override fun compare(o1: PaymentMethodPolicy, o2: PaymentMethodPolicy): Int = compareValues(o1.sort ?: 0, o2.sort ?: 0)
}
