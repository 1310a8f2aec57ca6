package com.garderex.userapp.feature.home

/** Configurable behaviour flags for the home screen. */
internal data class HomeUiConfig(
    /** Which content block to render. */
    val contentMode: HomeContentMode = HomeContentMode.OVERVIEW,
    /** Whether data loading starts right away. */
    val loadOnStart: Boolean = true,
    /** Whether the host tab is currently active. */
    val activeHome: Boolean = true,
)
