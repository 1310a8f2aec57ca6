/*
 * Singleton function that returns null for every item, typed Nothing?.
 */
package com.garderex.userapp.feature.mine

// Default content type: every item gets none.
private object FollowListNoKey : (Any) -> Nothing? {
    override operator fun invoke(item: Any): Nothing? = null
}
