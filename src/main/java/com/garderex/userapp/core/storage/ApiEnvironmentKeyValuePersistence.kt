/*
 * Saves and restores the chosen ApiEnvironment and an optional custom domain under two keys that
 * start with the namespace, such as "api.environment" and "api.custom_domain". The environment is
 * stored by its enum name and matched by that name on load.
 */
package com.garderex.userapp.core.storage

import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.network.ApiEnvironmentPersistence
import com.garderex.userapp.core.network.SavedApiEnvironment

/** 将 API 环境选择和自定义域名保存在通用键值存储中。 */
class ApiEnvironmentKeyValuePersistence(
    private val storage: KeyValueStorage,
    namespace: String = "api",
) : ApiEnvironmentPersistence {
    private val environmentKey = "$namespace.environment"
    private val customDomainKey = "$namespace.custom_domain"

    override fun save(environment: ApiEnvironment, customDomain: String?) {
        storage.putString(environmentKey, environment.name)
        // A null or blank domain removes the key, so no stale domain from an earlier save
        // survives.
        if (customDomain.isNullOrBlank()) {
            storage.remove(customDomainKey)
        } else {
            storage.putString(customDomainKey, customDomain.trim())
        }
    }

    override fun load(): SavedApiEnvironment? {
        val storedName = storage.getString(environmentKey) ?: return null
        // 旧的 LOCAL 取值映射为 TEST
        val environment = when (storedName) {
            "LOCAL" -> ApiEnvironment.TEST
            else -> ApiEnvironment.entries.firstOrNull { it.name == storedName }
        }
        // A stored name that matches no entry gives null, the same result as when nothing was
        // saved.
        if (environment == null) return null

        val customDomain = storage.getString(customDomainKey)?.takeIf(String::isNotBlank)
        return SavedApiEnvironment(environment, customDomain)
    }
}
