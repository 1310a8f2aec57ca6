/*
 * Adapts a per-item content-type function to an index-based one by reading items[index] before
 * calling it.
 */
package com.garderex.userapp.feature.beimall

private class BeiMallDeductionRecordsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
