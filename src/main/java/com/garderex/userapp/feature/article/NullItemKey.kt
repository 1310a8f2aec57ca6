/*
 * Function object that ignores its argument and always returns null.
 */
package com.garderex.userapp.feature.article

private data object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
