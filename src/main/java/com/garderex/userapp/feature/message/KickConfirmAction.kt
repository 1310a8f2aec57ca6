/*
 * Zero-argument callback that, when run, writes its member into the shared confirmKick state.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.domain.model.GroupMember

private class KickConfirmAction(
    private val member: GroupMember,
    private val confirmKick: MutableState<GroupMember?>
) : () -> Unit {
    override fun invoke() {
        // Replaces any member stored earlier.
        confirmKick.value = this.member
    }
}
