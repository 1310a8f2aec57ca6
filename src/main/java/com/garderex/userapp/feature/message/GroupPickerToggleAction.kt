/*
 * Click handler for one picker row that forwards the member's id to onToggle and applies
 * maxSelection only when adding.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.model.GroupMember

private class GroupPickerToggleAction(
    private val checked: Boolean,
    private val selectedIds: Set<Long>,
    private val maxSelection: Int,
    private val onToggle: (Long) -> Unit,
    private val user: GroupMember
) : () -> Unit {
    override fun invoke() {
        // Selecting another member is ignored once the limit is reached; unselecting always works.
        if (!checked && selectedIds.size >= maxSelection) return
        // With maxSelection 3 and three ids selected, an unchecked row does nothing, while a
        // checked row still toggles off.
        onToggle(user.userId)
    }
}
