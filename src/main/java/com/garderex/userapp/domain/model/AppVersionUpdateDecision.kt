/*
 * Result of a version check: the update mode plus target and minimum versions, which default to
 * empty strings.
 */
package com.garderex.userapp.domain.model

data class AppVersionUpdateDecision(
    val mode: AppVersionUpdateMode,
    val targetVersion: String = "",
    val minimumVersion: String = "",
) {
    /**
     * True for every mode except NONE.
     */
    val shouldUpdate: Boolean
        get() = mode != AppVersionUpdateMode.NONE
}
