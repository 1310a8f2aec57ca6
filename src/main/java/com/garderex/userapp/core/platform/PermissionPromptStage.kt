/*
 * The stages a prompt can pass through, from confirmation to the outcomes of the settings screen.
 */
package com.garderex.userapp.core.platform

internal enum class PermissionPromptStage {
    CONFIRM,
    RETRY,
    SYSTEM,
    SETTINGS,
    WAITING_SETTINGS,
    SETTINGS_FAILED,
    RESTRICTED,
}
