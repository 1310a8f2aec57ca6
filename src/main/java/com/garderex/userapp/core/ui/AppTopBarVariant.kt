/*
 * Records which `AppTopBarDefaults` factory built an `AppTopBarLayout`.
 */
package com.garderex.userapp.core.ui

enum class AppTopBarVariant {
    Legacy,
    Standard44,
    Standard48,
    Immersive,
    Search,
    Custom,
}
