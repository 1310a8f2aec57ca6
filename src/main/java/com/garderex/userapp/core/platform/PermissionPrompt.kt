/*
 * One prompt, identified by id, that pairs a purpose with its current stage.
 */
package com.garderex.userapp.core.platform

internal data class PermissionPrompt(
    val id: Long,
    val purpose: PermissionPurpose,
    val stage: PermissionPromptStage,
)
