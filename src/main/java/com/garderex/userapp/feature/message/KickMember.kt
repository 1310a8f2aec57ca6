/*
 * Suspending helper that kicks one member from the group in group.value, reports the outcome in
 * message and calls reload after success. It does not check busy itself, so the caller decides
 * whether to skip it while busy.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GroupAdmin
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.model.GroupMember
import com.garderex.userapp.domain.repository.GroupChatRepository

private suspend fun kickMember(
    repository: GroupChatRepository,
    member: GroupMember,
    busy: MutableState<Boolean>,
    group: MutableState<GroupChat>,
    message: MutableState<String?>,
    onGroupChanged: (GroupChat) -> Unit,
    admins: MutableState<List<GroupAdmin>>,
    adminsLoaded: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    busy.value = true
    // The group is addressed by relationshipId, and the member's userId is wrapped in a
    // one-element list.
    val result = repository.kickMembers(group.value.relationshipId, listOf(member.userId))
    if (result is ApiResult.Success) {
        message.value = "已移出群成员"
        reload(repository, onGroupChanged, group, admins, adminsLoaded, message, loading)
    } else if (result is ApiResult.Error) {
        message.value = result.message
    } else {
        message.value = "操作失败"
    }
    // Cleared only after any reload has finished.
    busy.value = false
}
