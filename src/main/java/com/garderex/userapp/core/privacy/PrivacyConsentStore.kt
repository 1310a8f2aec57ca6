/*
 * Remembers whether the user accepted the current privacy policy version, storing the accepted
 * version and a timestamp in KeyValueStorage.
 */
package com.garderex.userapp.core.privacy

import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.util.currentTimeMillis

/**
 * 隐私政策同意状态。
 *
 * 以已同意的协议版本号存储，版本号升级时旧同意自动失效。持久化走 [KeyValueStorage]。
 */
class PrivacyConsentStore(
    private val storage: KeyValueStorage,
    private val nowMillis: () -> Long = { currentTimeMillis() },
) {
    /** 当前版本的隐私协议是否已同意。 */
    fun isAccepted(): Boolean = storage.getLong(KEY_VERSION) == CURRENT_VERSION

    // isAccepted reads only the version, so a missing timestamp never blocks acceptance.
    fun accept() {
        storage.putLong(KEY_VERSION, CURRENT_VERSION)
        storage.putLong(KEY_ACCEPTED_AT, nowMillis())
    }

    // The timestamp stays set after an older-version acceptance, so a non-null value does not
    // imply isAccepted.
    fun acceptedAtMillis(): Long? = storage.getLong(KEY_ACCEPTED_AT)

    /** 清除已存的隐私协议同意记录，使 [isAccepted] 回到 false。 */
    fun clearConsent() {
        storage.remove(KEY_VERSION)
        storage.remove(KEY_ACCEPTED_AT)
    }

    companion object {
        const val CURRENT_VERSION = 2L
        private const val KEY_VERSION = "privacy_consent_version"
        private const val KEY_ACCEPTED_AT = "privacy_consent_accepted_at"
    }
}
