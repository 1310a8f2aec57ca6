/*
 * Turns a content-type lambda per record into a lookup by index over the captured list, for lazy
 * list item types.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.domain.model.PromoterWithdrawRecord as WithdrawRecord

private class WithdrawRecordsContentType(
    private val contentType: (WithdrawRecord) -> Any?,
    private val items: List<WithdrawRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
