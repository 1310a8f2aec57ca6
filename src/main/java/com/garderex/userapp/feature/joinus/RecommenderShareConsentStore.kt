/*
 * Stores each account's consent to sharing as a boolean in key-value storage, under a key that
 * includes the account id.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.storage.KeyValueStorage

internal class RecommenderShareConsentStore(
    private val storage: KeyValueStorage,
    accountId: Long,
) {
    private val key = "recommender_share_agreement_$accountId"

    /**
     * A missing value counts as not accepted, since only an exact true passes.
     */
    fun isAccepted(): Boolean = storage.getBoolean(key) == true

    fun setAccepted(accepted: Boolean) {
        storage.putBoolean(key, accepted)
    }
}
