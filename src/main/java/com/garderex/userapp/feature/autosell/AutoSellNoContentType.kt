/*
 * Content-type function that returns null for every item, whatever it receives.
 */
package com.garderex.userapp.feature.autosell

internal object AutoSellNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
