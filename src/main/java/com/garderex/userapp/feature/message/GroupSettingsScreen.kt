/*
 * The settings page of a group chat: the group's avatar and name, its first members, its name and
 * introduction, the share link, join approval and admin entries for those who manage it, whether
 * the group shows on the user's profile, and leaving or disbanding. The member and admin lists open
 * GroupManagementScreen in place. Edits go through the group actions beside this file (saveGroupInfo,
 * uploadGroupAvatar, toggleShowOnProfile, quitGroup), each of which reports through one tip.
 */
package com.garderex.userapp.feature.message

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.GroupChatRepository
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GroupSettingsScreen(
    chatCode: String,
    currentUserId: Long,
    currentNickname: String,
    repository: GroupChatRepository,
    articleRepository: ArticleRepository,
    imClient: ImClient,
    onBack: () -> Unit,
    onShareLink: (String) -> Unit,
    onApproval: (String) -> Unit,
    onExited: () -> Unit,
) {
    val group = remember(chatCode) { mutableStateOf<GroupChat?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val editTarget = remember { mutableStateOf<GroupEditTarget?>(null) }
    val editValue = remember { mutableStateOf("") }
    val userId = remember(currentUserId) { mutableStateOf(currentUserId) }
    var manage by remember { mutableStateOf<GroupManagementMode?>(null) }
    var exitConfirm by remember { mutableStateOf(false) }
    val imagePicker = remember { ImagePicker() }
    val scope = rememberCoroutineScope()

    LaunchedEffect(chatCode, manage) {
        when (val result = repository.detail(chatCode)) {
            is ApiResult.Success -> group.value = result.data
            is ApiResult.Error -> message.value = result.message
            else -> message.value = "群聊信息加载失败"
        }
    }

    val data = group.value
    val mode = manage
    if (mode != null && data != null) {
        BackHandler { manage = null }
        GroupManagementScreen(
            initialGroup = data,
            currentUserId = currentUserId,
            currentNickname = currentNickname,
            mode = mode,
            repository = repository,
            articleRepository = articleRepository,
            imClient = imClient,
            onBack = { manage = null },
            onGroupChanged = { group.value = it },
        )
        return
    }

    Column(Modifier.fillMaxSize().background(AppColors.surfaceMuted).testTag("group_settings_screen")) {
        AppTopBar(title = "聊天信息", pagePath = AppRoutes.groupSettings(chatCode), onBack = onBack)
        if (data == null) return@Column
        val manager = data.isOwner || data.isAdmin
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(
                Modifier.fillMaxWidth().height(GroupSettingsLayout.HeaderHeight).background(AppColors.surface)
                    .padding(horizontal = AppSpacing.large),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val avatarClick = Modifier.clickable(enabled = manager && !saving.value) {
                    scope.launch { uploadGroupAvatar(imagePicker, repository, data, saving, group, message) }
                }
                if (!data.avatarUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = data.avatarUrl,
                        contentDescription = data.name,
                        modifier = Modifier.size(64.dp).clip(AppShapes.circle).then(avatarClick),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        Modifier.size(64.dp).clip(AppShapes.circle).background(AppColors.actionGold).then(avatarClick),
                        contentAlignment = Alignment.Center,
                    ) { Text(data.name.take(1), color = AppColors.surface, style = AppTypography.body) }
                }
                Spacer(Modifier.width(AppSpacing.medium))
                Column {
                    Text(data.name, color = AppColors.textPrimary, style = AppTypography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("群号：${data.chatCode}", color = AppColors.textSecondary, style = AppTypography.hint)
                }
            }
            Spacer(Modifier.height(GroupSettingsLayout.SectionGap))
            SettingsRow("群成员", "共${maxOf(data.memberCount, data.members.size)}人") { manage = GroupManagementMode.MEMBERS }
            Row(
                Modifier.fillMaxWidth().background(AppColors.surface).padding(AppSpacing.medium),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                data.members.take(GroupSettingsLayout.VisibleMemberCount).forEach { member ->
                    Column(Modifier.width(48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(member.nickname, color = AppColors.textPrimary, style = AppTypography.hint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (member.userId == data.ownerUserId) Text("群主", color = AppColors.textGold, style = AppTypography.hint)
                    }
                }
            }
            Spacer(Modifier.height(GroupSettingsLayout.SectionGap))
            SettingsRow("群名称", data.name, enabled = manager) {
                editValue.value = data.name
                editTarget.value = GroupEditTarget.NAME
            }
            SettingsRow("群介绍", data.introduction.ifBlank { "未设置" }, enabled = manager) {
                editValue.value = data.introduction
                editTarget.value = GroupEditTarget.INTRODUCTION
            }
            SettingsRow("群链接", "分享") { onShareLink(data.chatCode) }
            if (manager) SettingsRow("入群审核", "") { onApproval(data.chatCode) }
            if (data.isOwner) SettingsRow("群管理员", "") { manage = GroupManagementMode.ADMINS }
            Spacer(Modifier.height(GroupSettingsLayout.SectionGap))
            Row(
                Modifier.fillMaxWidth().height(GroupSettingsLayout.ToggleRowHeight).background(AppColors.surface)
                    .padding(horizontal = AppSpacing.large),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("在个人主页展示", color = AppColors.textPrimary, style = AppTypography.body, modifier = Modifier.weight(1f))
                Switch(
                    checked = data.showOnProfile,
                    enabled = !saving.value,
                    onCheckedChange = {
                        saving.value = true
                        scope.launch { toggleShowOnProfile(repository, chatCode, data, group, message, saving) }
                    },
                )
            }
            Spacer(Modifier.height(GroupSettingsLayout.SectionGap))
            Box(
                Modifier.fillMaxWidth().height(GroupSettingsLayout.ExitRowHeight).background(AppColors.surface)
                    .clickable { exitConfirm = true },
                contentAlignment = Alignment.Center,
            ) { Text(if (data.isOwner) "解散群聊" else "退出群聊", color = AppColors.error, style = AppTypography.body) }
        }
    }

    editTarget.value?.let { target ->
        val data = group.value ?: return@let
        AppConfirmDialog(
            title = if (target == GroupEditTarget.NAME) "修改群名称" else "修改群介绍",
            confirmText = "保存",
            confirmEnabled = !saving.value && (target != GroupEditTarget.NAME || editValue.value.isNotBlank()),
            onConfirm = { scope.launch { saveGroupInfo(target, data, repository, saving, editValue, group, editTarget, message) } },
            onDismissRequest = { editTarget.value = null },
            content = {
                OutlinedTextField(
                    value = editValue.value,
                    onValueChange = { editValue.value = it.take(if (target == GroupEditTarget.NAME) 30 else 200) },
                    modifier = Modifier.fillMaxWidth().testTag("group_settings_edit"),
                )
            },
        )
    }

    if (exitConfirm) {
        val data = group.value
        AppConfirmDialog(
            title = if (data?.isOwner == true) "解散群聊" else "退出群聊",
            message = if (data?.isOwner == true) "解散后所有成员将被移出群聊" else "退出后将不再接收此群消息",
            confirmText = "确定",
            onConfirm = {
                exitConfirm = false
                if (data == null) return@AppConfirmDialog
                scope.launch {
                    if (!data.isOwner) return@launch quitGroup(repository, data, imClient, onExited, userId, message)
                    when (val result = repository.disband(data.relationshipId, data.chatCode)) {
                        is ApiResult.Success -> {
                            clearGroupImState(imClient, data.chatCode)
                            onExited()
                        }
                        is ApiResult.Error -> message.value = result.message
                        else -> message.value = "解散失败"
                    }
                }
            },
            onDismissRequest = { exitConfirm = false },
        )
    }

    message.value?.let { msg ->
        Box(Modifier.fillMaxSize().padding(top = 80.dp), contentAlignment = Alignment.TopCenter) { AppTip(msg) }
        LaunchedEffect(msg) {
            delay(1800)
            message.value = null
        }
    }
}

@Composable
private fun SettingsRow(title: String, value: String, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(GroupSettingsLayout.CompactRowHeight).background(AppColors.surface)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = AppColors.textPrimary, style = AppTypography.body)
        Spacer(Modifier.weight(1f))
        Text(value, color = AppColors.textSecondary, style = AppTypography.hint, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
