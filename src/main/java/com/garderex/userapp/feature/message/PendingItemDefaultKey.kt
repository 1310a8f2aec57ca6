/*
 * Supplies a key function that returns null for every group approval application.
 */
package com.garderex.userapp.feature.message

@PublishedApi
internal object PendingItemDefaultKey : (GroupApprovalApplication) -> Any? {
    override fun invoke(item: GroupApprovalApplication): Any? = null
}
