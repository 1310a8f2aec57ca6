/*
 * Ignores its argument, so callers that pass no content type treat all records alike.
 */
package com.garderex.userapp.feature.beimall

// Default content type: every record gets null.
private object BeiMallDeductionRecordsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
