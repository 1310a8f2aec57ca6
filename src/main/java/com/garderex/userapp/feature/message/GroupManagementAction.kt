/*
 * Confirms a group picker choice. Any picker other than ADMIN sends a custom "invite" IM message
 * to each selected followed user. ADMIN asks the repository to add the selected users as group
 * admins. The outcome goes into the shared message state. busy is set at the start and cleared on
 * every path that returns normally.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.buildImPeerId
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.FollowUser
import com.garderex.userapp.domain.model.GroupAdmin
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.repository.GroupChatRepository

private suspend fun GroupManagementAction(
   currentPicker: GroupPicker,
   repository: GroupChatRepository,
   busy: MutableState<Boolean>,
   group: MutableState<GroupChat>,
   selectedIds: MutableState<Set<Long>>,
   message: MutableState<String>,
   onGroupChanged: (GroupChat) -> Unit,
   admins: MutableState<List<GroupAdmin>>,
   adminsLoaded: MutableState<Boolean>,
   loading: MutableState<Boolean>,
   following: MutableState<List<FollowUser>>,
   imClient: ImClient,
   currentUserId: Long,
   currentNickname: String
) {
   busy.value = true
   if (currentPicker != GroupPicker.ADMIN) {
       // Only users in the following list can be invited, so a selected id with no matching
       // followed user is silently skipped.
       val targets = following.value.filter { selectedIds.value.contains(it.userId) }
       var failed = 0
       // Each send is wrapped separately, so one failure does not stop the rest; it only raises
       // the failure count.
       targets.forEach { target ->
           runCatching {
               val conversationId = buildImPeerId(target.userId)
               imClient.sendCustom(
                   ImTarget(conversationId, ImScene.PRIVATE, target.userName, target.avatarUrl),
                   "invite",
                   buildGroupInvitePayload(group.value, currentUserId, currentNickname, target.userId),
                   currentNickname
               )
           }.onFailure { failed += 1 }
       }
       // For example, 5 targets with 2 failures gives "3人邀请成功，2人失败".
       message.value = if (failed == 0) "已邀请" else "${targets.size - failed}人邀请成功，${failed}人失败"
       busy.value = false
       return
   }
   when (val result = repository.addAdmins(group.value.relationshipId, selectedIds.value.toList())) {
       is ApiResult.Success -> {
           message.value = "管理员设置成功"
           // reload runs while busy is still true, so the busy flag also covers the refresh.
           reload(repository, onGroupChanged, group, admins, adminsLoaded, message, loading)
           busy.value = false
       }
       is ApiResult.Error -> {
           message.value = result.message
           busy.value = false
       }
       else -> {
           message.value = "设置失败"
           busy.value = false
       }
   }
}
