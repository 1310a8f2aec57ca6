/*
 * Ignores its argument, so every order falls into one content type in the lazy list.
 */
package com.garderex.userapp.feature.beimall

// Default content type: every order gets null.
private object BeiMallOrderPanelNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
