/*
 * Renders the record at a given index as a DeductionRecordCard. It adapts a plain list of records
 * to the index-based item lambda that a lazy list expects, and it leaves the LazyItemScope
 * receiver unused.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.BeiMallDeductionRecord

private class BeiMallDeductionRecordItem(
    private val items: List<BeiMallDeductionRecord>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        DeductionRecordCard(it)
    }
}
