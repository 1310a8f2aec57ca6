/*
 * The three responses a permission prompt can receive.
 */
package com.garderex.userapp.core.platform

internal enum class PermissionPromptAction { CONTINUE, SETTINGS, CANCEL }
