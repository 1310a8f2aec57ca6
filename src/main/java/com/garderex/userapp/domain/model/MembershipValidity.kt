package com.garderex.userapp.domain.model

/**
 * True only while the SVIP flag is set and [nowMs] is strictly before the expiry instant.
 * A missing expiry counts as not active.
 */
fun Membership.isActiveAt(nowMs: Long): Boolean =
    isSvip && expiryAtMs != null && nowMs < expiryAtMs
