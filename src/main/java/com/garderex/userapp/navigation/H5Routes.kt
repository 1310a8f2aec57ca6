/*
 * Builds the web links the app shares or opens, choosing domains by API environment. Each
 * ApiEnvironment maps to an H5SiteConfig with share, registration and legacy domains. site() looks
 * up that config, using ApiConfig.current by default, and each URL builder appends a fixed path to
 * one of its domains. isSupportedShareDomain and shareWebPathSegments work the other way, checking
 * whether an incoming domain or host belongs to these sites.
 */
package com.garderex.userapp.navigation

import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import io.ktor.http.encodeURLParameter

object H5Routes {
    const val PRIVACY_POLICY_URL = "https://www.mall-site.example/shenhe.html"
    const val USER_AGREEMENT_URL = "https://www.mall-site.example/user-agreement.html"
    private const val PRODUCTION_H5_DOMAIN = "https://h5.mall-site.example"
    private const val TEST_H5_DOMAIN = "https://test.mall-site.example"
    private const val PRODUCTION_H5_HOST = "h5.mall-site.example"
    private const val TEST_H5_HOST = "test.mall-site.example"
    private const val LEGACY_PRODUCTION_HOST = "www.mall-site.example"

    /**
     * Only production sets a separate legacy domain, the www host; testing falls back to its share
     * domain for legacy links.
     */
    private val production = H5SiteConfig(PRODUCTION_H5_DOMAIN, PRODUCTION_H5_DOMAIN, "https://$LEGACY_PRODUCTION_HOST")
    private val testing = H5SiteConfig(TEST_H5_DOMAIN, TEST_H5_DOMAIN)

    /**
     * Every environment needs an entry, since site() uses getValue and throws on a missing key;
     * WEIMAX pairs production sharing with the test registration domain.
     */
    private val sites = mapOf(
        ApiEnvironment.WEIMAX to production.copy(registrationDomain = testing.registrationDomain),
        ApiEnvironment.LOCAL_LI to testing,
        ApiEnvironment.LOCAL_ZHEN to testing,
        ApiEnvironment.LOCAL_YE to testing,
        ApiEnvironment.GO_LOCAL to H5SiteConfig("http://10.0.2.2:3001", "http://10.0.2.2:3001"),
        ApiEnvironment.GO_USB to H5SiteConfig("http://127.0.0.1:3001", "http://127.0.0.1:3001"),
        ApiEnvironment.TEST to testing,
        ApiEnvironment.PROD to production,
        ApiEnvironment.BETA to production,
        ApiEnvironment.GO_PROD to production,
        ApiEnvironment.GO_TEST to testing,
    )

    fun site(environment: ApiEnvironment = ApiConfig.current): H5SiteConfig = sites.getValue(environment)

    private val productPaths = mapOf(
        "mall" to "/share/product/mall",
        "gold-bar" to "/share/product/gold-bar",
        "bei-mall" to "/share/product/bei-mall",
        "flash-sale" to "/share/product/flash-sale",
        "group-buy" to "/group-buy",
    )

    /**
     * Matching is exact, so a trailing slash makes a domain unsupported; the www URL is added
     * because no config uses it as a share domain.
     */
    private val supportedShareDomains = sites.values.map { it.shareDomain }.toSet() + "https://$LEGACY_PRODUCTION_HOST"
    fun isSupportedShareDomain(domain: String): Boolean = domain in supportedShareDomains

    fun product(shareKey: String, productId: Long, shareDomain: String = site().shareDomain): String {
        val normalized = shareDomain.trimEnd('/').let {
            if (it == "https://$LEGACY_PRODUCTION_HOST") PRODUCTION_H5_DOMAIN else it
        }
        return "${h5Base(normalized)}${productPaths.getValue(shareKey)}/$productId"
    }

    internal fun shareWebPathSegments(host: String, encodedPath: String): List<String>? {
        // Blank pieces from leading, trailing or doubled slashes are dropped, so
        // "/share/product/mall/42" yields four segments.
        val segments = encodedPath.split('/').filter { !it.isBlank() }
        return when (host) {
            PRODUCTION_H5_HOST -> segments
            // Legacy and test hosts need a path starting with '/', else null; any other host gives
            // null.
            LEGACY_PRODUCTION_HOST, TEST_H5_HOST -> segments.takeIf { encodedPath.startsWith('/') }
            else -> null
        }
    }

    /**
     * Returns null for an empty or whitespace-only code; otherwise the code is URL-encoded into
     * the query.
     */
    fun recommenderRegistration(inviteCode: String, environment: ApiEnvironment = ApiConfig.current): String? {
        return inviteCode.takeIf { !it.isBlank() }?.let {
            "${h5Base(site(environment).registrationDomain)}/register?inviteCode=${it.encodeURLParameter()}"
        }
    }

    fun registrationLogo(environment: ApiEnvironment = ApiConfig.current): String =
        "${h5Base(site(environment).registrationDomain)}/assets/logo-text.png"

    /**
     * Merchant and legacy group-buy pages use hash routes on the legacy domain, the www host in
     * production.
     */
    fun merchantStore(merchantId: Long, environment: ApiEnvironment = ApiConfig.current): String =
        "${site(environment).legacyShareDomain}/share/#/pages/merchantCenters/merchant/merchant?merchantId=$merchantId"

    fun legacyGroupBuy(activityId: Long, environment: ApiEnvironment = ApiConfig.current): String =
        "${site(environment).legacyShareDomain}/share/#/pages/group_buying/index?id=$activityId"

    private fun h5Base(domain: String): String {
        return if (domain == PRODUCTION_H5_DOMAIN) domain else "$domain"
    }
}
