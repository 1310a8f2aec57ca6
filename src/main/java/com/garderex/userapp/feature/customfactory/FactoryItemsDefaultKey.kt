/*
 * A stateless singleton usable wherever an (Any?) -> Any? key function is expected.
 */
package com.garderex.userapp.feature.customfactory

// Default item key: no explicit key for any item.
object FactoryItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
