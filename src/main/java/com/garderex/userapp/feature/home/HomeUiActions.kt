/*
 * Bundles navigation callbacks that each default to a no-op lambda, so hosts supply only the ones
 * they handle.
 */
package com.garderex.userapp.feature.home

internal data class HomeUiActions(
    val onOpenHome: () -> Unit = {},
    val onOpenSearch: () -> Unit = {},
    val onOpenCart: () -> Unit = {},
    val onOpenRecharge: () -> Unit = {},
    val onOpenRecycle: () -> Unit = {},
    val onOpenExtract: () -> Unit = {},
    val onOpenBeiMall: () -> Unit = {},
    val onOpenMembership: () -> Unit = {},
)
