/*
 * Callback that removes one admin through the repository on the given scope and reports the
 * outcome in message. On success it hands reload the same group, admins, adminsLoaded, message and
 * loading states plus onGroupChanged. busy stays true from the request until the result is
 * handled.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GroupAdmin
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.repository.GroupChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RemoveAdminAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val repository: GroupChatRepository,
    private val admin: GroupAdmin,
    private val message: MutableState<String?>,
    private val onGroupChanged: (GroupChat) -> Unit,
    private val group: MutableState<GroupChat>,
    private val admins: MutableState<List<GroupAdmin>>,
    private val adminsLoaded: MutableState<Boolean>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Ignored while another operation is still running
        if (!busy.value) {
            scope.launch {
                busy.value = true
                // The admin is identified by its recordId, not by a user id.
                val result = repository.removeAdmin(admin.recordId)
                if (result is ApiResult.Success) {
                    message.value = "已移除管理员"
                    // Runs before busy is cleared, so the flag stays set through the refresh.
                    reload(
                        repository = repository,
                        onGroupChanged = onGroupChanged,
                        group = group,
                        admins = admins,
                        adminsLoaded = adminsLoaded,
                        message = message,
                        loading = loading
                    )
                } else if (result is ApiResult.Error) {
                    message.value = result.message
                } else {
                    // Any other ApiResult subtype gets the generic failure text.
                    message.value = "操作失败"
                }
                // Cleared on every handled outcome, whether success or failure.
                busy.value = false
            }
        }
    }
}
