/*
 * Holds one environment's web domains; the legacy domain defaults to the share domain.
 */
package com.garderex.userapp.navigation

data class H5SiteConfig(
    val shareDomain: String,
    val registrationDomain: String,
    val legacyShareDomain: String = shareDomain,
)
