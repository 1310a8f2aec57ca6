/*
 * Overlay stages stored in LiveProductCommerceState.mode, which starts at NONE.
 */
package com.garderex.userapp.feature.live

enum class LiveProductOverlayMode {
    NONE,
    LOADING,
    DETAIL,
    SPEC,
}
