/*
 * Holds the privacy policy page address, exposed to Java as PrivacyConsentStoreKt.
 */
@file:JvmName("PrivacyConsentStoreKt")

package com.garderex.userapp.core.privacy

const val PRIVACY_POLICY_URL: String = "https://www.policy-site.example/shenhe.html"
