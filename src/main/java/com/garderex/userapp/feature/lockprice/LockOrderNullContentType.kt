package com.garderex.userapp.feature.lockprice

/**
 * Content-type function that returns null for every item it receives.
 */
private object LockOrderNullContentType : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? {
        return null
    }
}
