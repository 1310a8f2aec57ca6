/*
 * A process-wide singleton that holds the selected preset environment and an optional custom
 * domain as StateFlows, and derives every base URL from them on each read. configureForBuildMode
 * sets the production flag, whether runtime switching is allowed and the persistence namespace,
 * then selects the build's profile. It should run before bindPersistence, because binding restores
 * saved values only while switching is allowed, and switching is allowed by default. After
 * binding, selectEnvironment and setCustomDomain write both values back through the bridge.
 */
package com.garderex.userapp.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 全局 API 环境配置（跨 feature 共享）。
 *
 * 设计说明：
 * - **预置环境**：业务请求走 [baseUrl]；实时链路（直播/行情）走 [currentConfig] 中的对应地址。
 *   非生产构建可在运行时切换环境；生产构建仅固定档，不加载持久化偏好。
 * - **自定义域名**：设置后优先覆盖业务 baseUrl 的 host。
 *
 * 注意：本对象为 `object` 单例，select* / setCustomDomain 都是同步操作，无协程调用。
 */
object ApiConfig {

    /** 业务服务器切换次数，每次 [beginBusinessServerSwitch] 递增。 */
    var businessServerRevision: Long = 0L
        private set

    /** 是否正处于业务服务器切换过程中。 */
    var switchingBusinessServer: Boolean = false
        private set

    /**
     * Set only by configureForBuildMode, and always the inverse of runtimeSwitchAllowed after that
     * call.
     */
    var isProductionBuild: Boolean = false
        private set

    /** 持久化环境偏好时使用的命名空间。 */
    var environmentPersistenceNamespace: String = "api"
        /**
         * The namespace is "api.go" for the GO_TEST and GO_PROD profiles and "api" for every other
         * profile.
         */
        private set

    /** 是否允许在运行时切换环境；生产构建下为 `false`。 */
    private val _runtimeSwitchAllowed = MutableStateFlow(true)
    val runtimeSwitchAllowed: StateFlow<Boolean> = _runtimeSwitchAllowed.asStateFlow()

    /**
     * 由宿主在进程启动时注入的持久化桥接。
     *
     * 只持久化“预置环境 + 自定义域名”。
     */
    private var persistence: ApiEnvironmentPersistence? = null

    /**
     * 当前选中的环境快照。未经 [bindPersistence] 注入持久化时，默认值为 [ApiEnvironment.TEST]。
     */
    private val _environment = MutableStateFlow(ApiEnvironment.TEST)
    val environment: StateFlow<ApiEnvironment> = _environment.asStateFlow()

    /**
     * 自定义域名。设置后所有业务接口以此为 base；为 `null` 时使用 [environment] 的预置域名。
     *
     * 通过 [setCustomDomain] 设置，注入 [persistence] 后会自动落盘；切换环境时清除。
     */
    private val _customDomain = MutableStateFlow<String?>(null)
    val customDomain: StateFlow<String?> = _customDomain.asStateFlow()

    /**
     * The revision only grows: two switches take it from 0 to 2. endBusinessServerSwitch clears
     * the flag but keeps the revision.
     */
    fun beginBusinessServerSwitch() {
        switchingBusinessServer = true
        businessServerRevision += 1
    }

    fun endBusinessServerSwitch() {
        switchingBusinessServer = false
    }

    val current: ApiEnvironment get() = _environment.value

    /**
     * 当前环境 [current] 对应的完整环境配置。
     */
    val currentConfig: AppEnvironmentConfig get() = AppConfig.environment(current)

    /**
     * 实际生效的业务 baseUrl，统一以 `/api/front/` 结尾。
     *
     * 优先级：自定义域名（[customDomain] 非空）→ 当前 [environment] 预置的 [ApiEnvironment.getJavaDomain]。
     */
    val baseUrl: String
        get() {
            // A blank custom domain falls back to the environment's javaDomain. With a custom
            // host, the result is that host followed by "/api/front/".
            val host = _customDomain.value?.takeIf { it.isNotBlank() } ?: _environment.value.javaDomain
            return host.trimEnd(*charArrayOf()) + "/api/front/"
        }

    /**
     * IMS 网关根。自定义域名时直接使用该域名；预置环境则按固定映射，
     * 未列出的环境沿用 Java 域名的 host 并换用 18081 端口。
     */
    val imsRoot: String
        get() {
            // A custom domain overrides the whole mapping below, so all environments then share
            // that host.
            val host = _customDomain.value?.takeIf { it.isNotBlank() } ?: when (current) {
                ApiEnvironment.TEST, ApiEnvironment.GO_TEST -> "https://gotest.service.example"
                ApiEnvironment.PROD, ApiEnvironment.BETA, ApiEnvironment.GO_PROD ->
                    "https://go.service.example"
                ApiEnvironment.GO_LOCAL -> "http://10.0.2.2:18081"
                ApiEnvironment.GO_USB, ApiEnvironment.WEIMAX -> "http://127.0.0.1:18081"
                else -> {
                    val withoutPort = current.javaDomain.substringBeforeLast(':')
                    "$withoutPort:18081"
                }
            }
            return host.trimEnd(*charArrayOf())
        }

    /** Go 请求地址。 */
    val goRequestUrl: String get() = currentConfig.goRequestUrl

    /** 直播业务网关 baseUrl。 */
    val liveBaseUrl: String get() = currentConfig.liveDomain

    /** 登录时是否跳过直播登录。 */
    val skipLiveLoginOnLogin: Boolean get() = currentConfig.skipLiveLoginOnLogin

    /** 行情 WebSocket 地址。 */
    val quoteWsUrl: String get() = currentConfig.quoteWsUrl

    /**
     * 按构建模式初始化：决定是否为生产构建、是否允许运行时切换、持久化命名空间，
     * 并选中该构建模式对应的预置环境（同时清除自定义域名）。
     */
    fun configureForBuildMode(mode: String) {
        // The build mode settles the production flag, and the flag then decides whether runtime
        // switching is allowed.
        isProductionBuild = AppConfig.isProductionBuildMode(mode)
        _runtimeSwitchAllowed.value = !isProductionBuild
        val profile = AppConfig.profileForBuildMode(mode)
        environmentPersistenceNamespace = when (profile) {
            ApiEnvironment.GO_TEST, ApiEnvironment.GO_PROD -> "api.go"
            else -> "api"
        }
        // No persist call follows, so the build default does not overwrite saved preferences.
        forceSelectEnvironment(profile)
    }

    /**
     * 切换预置环境（[ApiEnvironment]）并持久化；不允许运行时切换时返回 `false`。
     */
    fun selectEnvironment(env: ApiEnvironment): Boolean {
        // When switching is not allowed, the environment, the custom domain and the stored values
        // all stay unchanged.
        if (!_runtimeSwitchAllowed.value) return false
        forceSelectEnvironment(env)
        persist()
        return true
    }

    private fun forceSelectEnvironment(env: ApiEnvironment) {
        // The custom domain is cleared first, so observers that react to the new environment
        // already see no override.
        _customDomain.value = null
        _environment.value = env
    }

    /**
     * 设置自定义域名；去除首尾空白后为空则清除。不允许运行时切换时返回 `false`。
     *
     * 格式约束（调用方需保证）：
     * - 必须带协议（`http://` 或 `https://`）。
     * - 不要带尾部 `/`（内部会统一补 `/api/front/`）。
     * - 不要带 `/api/front` 或 `/api/` 段。
     */
    fun setCustomDomain(domain: String): Boolean {
        if (!_runtimeSwitchAllowed.value) return false
        val trimmed = domain.trim()
        // Whitespace-only input such as "  " becomes null, which clears the override.
        _customDomain.value = trimmed.takeIf(String::isNotBlank)
        persist()
        return true
    }

    /**
     * @param persistence 平台侧的持久化桥接；允许运行时切换时会立即从中恢复已保存的环境与自定义域名。
     */
    fun bindPersistence(persistence: ApiEnvironmentPersistence) {
        this.persistence = persistence
        // The bridge is kept even when switching is not allowed, but nothing is loaded, so
        // production keeps its build profile.
        if (!_runtimeSwitchAllowed.value) return
        // If load returns null, the current environment and custom domain stay as they are.
        persistence.load()?.let { saved ->
            _environment.value = saved.environment
            _customDomain.value = saved.customDomain?.takeIf { it.isNotBlank() }
        }
    }

    private fun persist() {
        // Does nothing until bindPersistence has been called.
        persistence?.save(environment = _environment.value, customDomain = _customDomain.value)
    }
}
