/*
 * Turns a key lambda per record into a lookup by index over the captured list.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.domain.model.PromoterWithdrawRecord as WithdrawRecord

private class WithdrawRecordsKey(
    private val key: (WithdrawRecord) -> Any,
    private val items: List<WithdrawRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
