/*
 * Renders one admin row of a lazy list by looking up the admin at the given index and drawing it
 * with the shared member-management row, labelled as an admin. The remove label is offered only
 * when the group reports the viewer as owner. The remembered action receives the shared busy,
 * message, admins, adminsLoaded and loading states so it can update them.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.GroupAdmin
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.model.GroupMember
import com.garderex.userapp.domain.repository.GroupChatRepository
import kotlinx.coroutines.CoroutineScope

private class GroupAdminItemContent(
    private val items: List<GroupAdmin>,
    private val coroutineScope: CoroutineScope,
    private val repository: GroupChatRepository,
    private val group: MutableState<GroupChat>,
    private val onGroupChanged: (GroupChat) -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val admins: MutableState<List<GroupAdmin>>,
    private val adminsLoaded: MutableState<Boolean>,
    private val loading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val admin = items[index]
        MemberManageRow(
            member = GroupMember(admin.userId, admin.nickname, admin.avatarUrl),
            subtitle = "管理员",
            actionText = "移除".takeIf { group.value.isOwner },
            onAction = remember(coroutineScope, repository, admin, group, onGroupChanged) {
                RemoveMemberAction(coroutineScope, busy, repository, admin, message, onGroupChanged, group, admins, adminsLoaded, loading)
            }
        )
    }
}
