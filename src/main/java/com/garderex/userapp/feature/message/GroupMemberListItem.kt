/*
 * Draws one row of the group member list. It takes the role label from the owner id and the loaded
 * admin list. canRemoveMember decides whether the row offers a remove action.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garderex.userapp.domain.model.GroupAdmin
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.model.GroupMember

@Composable
private fun LazyItemScope.GroupMemberListItem(
   index: Int,
   items: List<GroupMember>,
   currentUserId: Long,
   group: MutableState<GroupChat>,
   admins: MutableState<List<GroupAdmin>>,
   adminsLoaded: MutableState<Boolean>,
   confirmKick: MutableState<GroupMember?>
) {
   val member = items[index]
   val ownerRole = if (member.userId == group.value.ownerUserId) "群主" else ""
   val adminRole = if (admins.value.any { it.userId == member.userId }) "管理员" else ""
   // The owner label wins, so an owner who is also listed among the admins shows only the owner
   // label.
   val role = ownerRole.ifBlank { adminRole }
   val canRemove = group.value.canRemoveMember(
       currentUserId = currentUserId,
       targetUserId = member.userId,
       adminUserIds = admins.value.map { it.userId }.toSet(),
       adminsLoaded = adminsLoaded.value
   )
   MemberManageRow(
       member = member,
       role = role,
       actionText = if (canRemove) "移出" else null,
       onAction = { confirmKick.value = member }
   )
}
