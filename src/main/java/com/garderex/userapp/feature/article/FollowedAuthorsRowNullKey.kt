/*
 * Key function that returns null for any item, so no key.
 */
package com.garderex.userapp.feature.article

private object FollowedAuthorsRowNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
