/*
 * Builds the merchant and anchor entries for the main drawer: members get a web-center route to
 * their backend, and everyone else gets the route of the application page.
 */
@file:JvmName("BusinessDrawerEntryKt")

package com.garderex.userapp.feature.main

import com.garderex.userapp.navigation.AppRoutes

fun merchantDrawerEntry(isMerchant: Boolean, backendUrl: String): BusinessDrawerEntry =
    if (isMerchant) {
        // A blank backendUrl gives a null route, so the backend entry has no destination.
        BusinessDrawerEntry("商家后台", backendUrl.takeIf { it.isNotBlank() }?.let { AppRoutes.webCenter("商家后台", it) })
    } else {
        BusinessDrawerEntry("入驻商家申请", "merchant_settle")
    }

fun anchorDrawerEntry(isAnchor: Boolean, backendUrl: String): BusinessDrawerEntry =
    if (isAnchor) {
        BusinessDrawerEntry("主播后台", backendUrl.takeIf { it.isNotBlank() }?.let { AppRoutes.webCenter("主播后台", it) })
    } else {
        BusinessDrawerEntry("主播达人申请", "talent_apply")
    }
