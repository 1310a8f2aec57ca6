/*
 * A content-type function that returns null for every item it is given.
 */
package com.garderex.userapp.feature.profile

/** Default content type for address items: none. */
object AddressNullKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
