/*
 * Contract for storing and restoring the chosen environment and its custom domain.
 */
package com.garderex.userapp.core.network

/**
 * 持久化环境选择（[ApiEnvironment]）及自定义域名。
 */
interface ApiEnvironmentPersistence {
    fun load(): SavedApiEnvironment?
    fun save(environment: ApiEnvironment, customDomain: String?)
}
