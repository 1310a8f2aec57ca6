/*
 * Declares group chat operations. Only listForUser, create and detail have no body. joinInfo calls
 * detail by default, and every other member defaults to ApiResult.Error with code 501 and a
 * message. An implementation therefore compiles with just the three abstract members and returns
 * 501 for any action it does not override.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GroupAdmin
import com.garderex.userapp.domain.model.GroupApplication
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.model.GroupPage

interface GroupChatRepository {
    suspend fun listForUser(userId: Long): ApiResult<List<GroupChat>>
    /**
     * Paged like applications, so it returns a GroupPage rather than a plain list.
     */
    suspend fun publicGroups(userId: Long, page: Int): ApiResult<GroupPage<GroupChat>> = ApiResult.Error(501, "未实现公开群列表")
    suspend fun create(name: String, introduction: String, creatorUserId: Long, avatarUrl: String): ApiResult<String>
    suspend fun detail(chatCode: String): ApiResult<GroupChat>
    /**
     * Delegates to detail by default, so an implementation that overrides only detail also serves
     * join info.
     */
    suspend fun joinInfo(chatCode: String): ApiResult<GroupChat> = detail(chatCode)
    suspend fun quit(id: Long, chatCode: String, userId: Long): ApiResult<Unit> = ApiResult.Error(501, "当前仓库未实现退出群聊")
    suspend fun disband(id: Long, chatCode: String): ApiResult<Unit> = ApiResult.Error(501, "当前仓库未实现解散群聊")
    suspend fun update(id: Long, name: String, introduction: String?, avatarUrl: String?): ApiResult<Unit> = ApiResult.Error(501, "当前仓库未实现群资料更新")
    suspend fun uploadAvatar(bytes: ByteArray, fileName: String, mimeType: String): ApiResult<String> = ApiResult.Error(501, "当前仓库未实现群头像上传")
    /**
     * processed picks which applications to list, and the results are paged by page.
     */
    suspend fun applications(chatCode: String, processed: Boolean, page: Int): ApiResult<GroupPage<GroupApplication>> = ApiResult.Error(501, "未实现申请列表")
    /**
     * Reviews by application id, while approveJoin approves by chat code and user id.
     */
    suspend fun reviewApplication(applicationId: Long, approve: Boolean): ApiResult<Unit> = ApiResult.Error(501, "未实现申请审核")
    suspend fun approveJoin(chatCode: String, userId: Long): ApiResult<Unit> = ApiResult.Error(501, "当前仓库未实现群成员审批")
    /**
     * Members and admins are addressed through relationshipId, not chatCode.
     */
    suspend fun kickMembers(relationshipId: Long, userIds: List<Long>): ApiResult<Unit> = ApiResult.Error(501, "当前仓库未实现移除群成员")
    suspend fun setVisibility(chatCode: String, visible: Boolean): ApiResult<Unit> = ApiResult.Error(501, "未实现展示设置")
    suspend fun submitApplication(chatCode: String, reason: String): ApiResult<Unit> = ApiResult.Error(501, "未实现入群申请")
    suspend fun admins(relationshipId: Long): ApiResult<List<GroupAdmin>> = ApiResult.Error(501, "当前仓库未实现群管理员查询")
    suspend fun addAdmins(relationshipId: Long, userIds: List<Long>): ApiResult<Unit> = ApiResult.Error(501, "当前仓库未实现设置管理员")
    /**
     * Removal uses the admin record id, not a user id as addAdmins does.
     */
    suspend fun removeAdmin(adminRecordId: Long): ApiResult<Unit> = ApiResult.Error(501, "当前仓库未实现移除管理员")
}
