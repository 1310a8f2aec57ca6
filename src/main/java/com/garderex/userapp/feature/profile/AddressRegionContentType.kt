/*
 * Always yields null, but reads items first so an out-of-range index still throws.
 */
package com.garderex.userapp.feature.profile

/** Default content type for region items: none. */
class AddressRegionContentType(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
