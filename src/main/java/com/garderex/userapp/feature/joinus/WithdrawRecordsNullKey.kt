/*
 * A single shared instance that maps any item to null.
 */
package com.garderex.userapp.feature.joinus

// Default content type: every record maps to null
private object WithdrawRecordsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
