/*
 * Holds the checkout payment options with the current selection and balance flags, and derives
 * which groups to show and which key each group selects.
 */
package com.garderex.userapp.feature.payment

/**
 * 结算支付状态。selectionFor(group) 在 group 内选中项；选中项不可用或缺失时按
 * isDefault 回落，仍缺失时取第一个可用项。
 */
data class CheckoutPaymentState(
    val methods: List<CheckoutPaymentMethod>,
    val selectedKey: String,
    val balanceText: String = "--",
    val balanceInsufficient: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val selectionEnabled: Boolean = true
) {
    /**
     * Null when no method has selectedKey; a disabled method still matches here.
     */
    val selectedMethod: CheckoutPaymentMethod?
        get() = methods.firstOrNull { it.key == selectedKey }

    /**
     * Keeps enum order and includes groups whose methods are all disabled.
     */
    val groups: List<CheckoutPaymentGroup>
        get() = CheckoutPaymentGroup.entries.filter { group ->
            methods.any { it.kind.group == group }
        }

    fun selectionFor(group: CheckoutPaymentGroup): String? {
        // Filtering out disabled methods first means a selectedKey pointing at a disabled method
        // falls through; null only for a group with no enabled method.
        val groupMethods = methods.filter { it.kind.group == group && it.enabled }
        return groupMethods.firstOrNull { it.key == selectedKey }?.key
            ?: groupMethods.firstOrNull { it.isDefault }?.key
            ?: groupMethods.firstOrNull()?.key
    }
}
