/*
 * Update strengths used by the version check: none, optional or required.
 */
package com.garderex.userapp.domain.model

enum class AppVersionUpdateMode {
    NONE,
    OPTIONAL,
    REQUIRED,
}
