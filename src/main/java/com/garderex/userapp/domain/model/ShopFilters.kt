/*
 * Holds filter state as an immutable value, where toggle and withAvailableGroups return copies and
 * active and feeError are recomputed on each read. Fees stay raw text so partial input survives,
 * and they are parsed to BigDecimal only for validation.
 */
package com.garderex.userapp.domain.model

import com.ionspin.kotlin.bignum.decimal.BigDecimal

/** Selected filter option ids plus a processing-fee range. */
 data class ShopFilters(
    val choices: Set<Long> = emptySet(),
    val minFee: String = "",
    val maxFee: String = "",
) {
    val active: Boolean get() = choices.isNotEmpty() || minFee.isNotEmpty() || maxFee.isNotEmpty()

    /**
     * An unparseable non-empty field is reported before the range check, so min "5." with max "3"
     * parses to 5 and 3 and gives the ordering error.
     */
    val feeError: String? get() {
        val min = parseFee(minFee)
        val max = parseFee(maxFee)
        if ((minFee.isNotEmpty() && min == null) ||
            (maxFee.isNotEmpty() && max == null)
        ) {
            return "请输入有效工费"
        }
        if (min != null && max != null && min > max) return "最低工费不能高于最高工费"
        return null
    }

    fun toggle(id: Long) = copy(choices = if (id in choices) choices - id else choices + id)

    /**
     * Drops selected ids that no group still offers, and clears both fees unless some group has
     * kind "fee".
     */
    fun withAvailableGroups(groups: List<ShopFilterGroup>): ShopFilters {
        val available = groups.flatMap { group -> group.options.map { it.id } }.toSet()
        val feeEnabled = groups.any { it.kind == "fee" }
        return copy(choices = choices.intersect(available),
            minFee = if (feeEnabled) minFee else "",
            maxFee = if (feeEnabled) maxFee else "")
    }

    companion object {
        private val feePattern = Regex("[0-9]{0,6}(\\.[0-9]{0,3})?")

        /** Whether [text] is an acceptable, possibly partial, fee input. */
        fun acceptsFeeInput(text: String): Boolean = feePattern.matches(text)

        /** Parses an accepted input containing at least one digit; a bare leading or trailing point is tolerated. */
        private fun parseFee(text: String): BigDecimal? {
            // A lone "." passes the pattern but has no digit, so it yields null, while ".5"
            // becomes 0.5 and "12." becomes 12.
            if (!acceptsFeeInput(text) || text.none(Char::isDigit)) return null
            val normalized = if (text.startsWith('.')) "0$text" else text
            return BigDecimal.parseString(normalized.removeSuffix("."))
        }
    }
}
