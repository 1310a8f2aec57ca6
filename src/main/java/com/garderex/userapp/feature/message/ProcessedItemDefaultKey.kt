/*
 * Supplies a key function that returns null for every processed application.
 */
package com.garderex.userapp.feature.message

@PublishedApi
internal object ProcessedItemDefaultKey : (GroupApprovalApplication) -> Any? {
    override fun invoke(item: GroupApprovalApplication): Any? = null
}
