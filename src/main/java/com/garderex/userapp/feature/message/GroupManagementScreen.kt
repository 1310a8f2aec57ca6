/*
 * Renders a group's member list or admin list, chosen by the mode, with a nickname filter and
 * role-dependent actions: inviting followed users, removing members, and adding or removing
 * admins. Data flows in through reload, which fetches the group detail and then its admins into
 * local state. Every mutating action calls the repository and then reload, so the lists always
 * come from the server after a change. The shared inviteBusy flag gates the invite row, admin
 * removal and picker confirms so one operation runs at a time. The message state drives a
 * transient tip that clears itself after 1800 ms.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.buildImPeerId
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppAlertDialog
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FollowUser
import com.garderex.userapp.domain.model.GroupAdmin
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.model.GroupMember
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.GroupChatRepository
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val ManageBg = AppColors.surfaceMuted
private val ManageText = AppColors.textPrimary
private val ManageSub = Color(0xFF999999)
private val ManageGold = AppColors.actionGold
private val ManageDivider = AppColors.divider
private val ManageRed = Color(0xFFFF3B30)
/**
 * Used both as the requested page size and as the threshold that marks a short final page when
 * loading invite candidates.
 */
private const val GROUP_INVITE_PAGE_SIZE = 100
/**
 * Caps the admin count. The "set admin" row hides once admins reach it, and the admin picker
 * limits selection to the remaining slots: with 3 admins, at most 2 can be picked.
 */
private const val MAX_GROUP_ADMINS = 5

/**
 * Builds the string map attached to the GROUP_INVITE notification. Both the owner keys and the
 * inviter keys are filled from the inviter arguments, so an inviterId of 42 yields "42" under both
 * ownerId and inviterId. The avatar key is added only when the URL is non-null and non-blank.
 */
fun buildGroupInvitePayload(group: GroupChat, inviterId: Long, inviterName: String, inviteeId: Long): Map<String, String> =
    buildMap {
        put("groupName", group.name)
        put("groupId", group.chatCode)
        put("ownerId", inviterId.toString())
        put("ownerName", inviterName)
        put("inviterId", inviterId.toString())
        put("inviteeId", inviteeId.toString())
        group.avatarUrl?.takeIf(String::isNotBlank)?.let { put("groupAvatarUrl", it) }
    }

/**
 * Fetches pages starting at 1 through loadPage, always passing 0 as the extra argument, and merges
 * users by userId. Any non-success result is returned unchanged and the users merged so far are
 * dropped. Success carries every distinct user in first-seen order.
 */
suspend fun loadAllGroupInviteCandidates(
    userId: Long,
    loadPage: suspend (page: Int, pageSize: Int, userId: Long, extra: Int) -> ApiResult<Pair<List<FollowUser>, Int>>,
): ApiResult<List<FollowUser>> {
    // A linked map removes duplicate userIds across pages while keeping the order in which users
    // first appeared.
    val merged = linkedMapOf<Long, FollowUser>()
    var page = 1
    var loaded = 0
    while (true) {
        val result = loadPage(page, GROUP_INVITE_PAGE_SIZE, userId, 0)
        when (result) {
            is ApiResult.Error, is ApiResult.NetworkError, is ApiResult.Exception -> return result
            is ApiResult.Success -> {
                val (items, total) = result.data
                val previousSize = merged.size
                // getOrPut keeps the earliest copy of a user who appears on several pages.
                items.forEach { user -> merged.getOrPut(user.userId) { user } }
                // Counts raw items, duplicates included, so the comparison with the server's total
                // uses the same basis the server reports.
                loaded += items.size
                // Stop on an empty or short page, once the reported total is reached, or when a page adds no new users.
                val reachedTotal = total > 0 && loaded >= total
                // Example with total 230: pages 1 and 2 return 100 each and page 3 returns 30, so
                // notFull ends the loop. With total 200, loaded reaches 200 after page 2 and the
                // loop ends without requesting page 3. A total of 0 or less is ignored.
                val notFull = items.size < GROUP_INVITE_PAGE_SIZE
                // The no-growth check ends the loop if a page holds only users already merged, so
                // a repeated page cannot loop forever.
                if (items.isEmpty() || notFull || reachedTotal || merged.size == previousSize) {
                    return ApiResult.Success(merged.values.toList())
                }
                page++
            }
        }
    }
}

@Composable
fun GroupManagementScreen(
    initialGroup: GroupChat,
    currentUserId: Long,
    currentNickname: String,
    mode: GroupManagementMode,
    repository: GroupChatRepository,
    articleRepository: ArticleRepository,
    imClient: ImClient,
    onBack: () -> Unit,
    onGroupChanged: (GroupChat) -> Unit,
) {
    // The state is keyed on chatCode only. A new initialGroup with the same code but different
    // contents is ignored after the first composition; reload replaces it instead.
    var group by remember(initialGroup.chatCode) { mutableStateOf(initialGroup) }
    var admins by remember { mutableStateOf(emptyList<GroupAdmin>()) }
    var adminsLoaded by remember { mutableStateOf(false) }
    var following by remember { mutableStateOf(emptyList<FollowUser>()) }
    var searchText by remember { mutableStateOf("") }
    var inSearch by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }
    var removeTarget by remember { mutableStateOf<GroupMember?>(null) }
    var picker by remember { mutableStateOf<GroupPicker?>(null) }
    var selectedIds by remember { mutableStateOf(emptySet<Long>()) }
    var inviteBusy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Fetches the detail first and pushes it to onGroupChanged. A failed detail fetch is silent
    // and keeps the current group. The admin request then reads the possibly updated
    // relationshipId and runs only when it is positive. loading is cleared on every path,
    // including both failures.
    suspend fun reload() {
        when (val detail = repository.detail(group.chatCode)) {
            is ApiResult.Success -> {
                group = detail.data
                onGroupChanged(detail.data)
            }
            else -> Unit
        }
        if (group.relationshipId > 0) {
            when (val adminResult = repository.admins(group.relationshipId)) {
                is ApiResult.Success -> {
                    admins = adminResult.data
                    adminsLoaded = true
                }
                is ApiResult.Error -> {
                    admins = emptyList()
                    adminsLoaded = false
                    // Only the owner or an admin sees the admin-load error, because other users
                    // never use the admin list for actions.
                    if (group.isOwner || group.isAdmin) message = adminResult.message
                }
                else -> {
                    admins = emptyList()
                    // Leaving adminsLoaded false hides the admin role labels in the member list
                    // rather than showing possibly stale ones.
                    adminsLoaded = false
                    if (group.isOwner || group.isAdmin) message = "群管理员列表加载失败"
                }
            }
        }
        // Nothing sets loading back to true, so the spinner appears only before the first reload
        // finishes; later reloads update the lists in place.
        loading = false
    }

    // Keyed on chatCode, so the load runs on first composition and again only when the group
    // identity changes.
    LaunchedEffect(group.chatCode) { reload() }

    val pageTitle = if (mode == GroupManagementMode.MEMBERS) "群成员" else "群管理员"
    Column(
        Modifier.fillMaxSize().background(ManageBg).navigationBarsPadding(),
    ) {
        ManageTopBar(pageTitle, AppRoutes.groupSettings(initialGroup.chatCode), onBack)

        Box(
            Modifier.fillMaxWidth().padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small)
                .height(AppSizes.inputMinHeight).clip(AppShapes.input).background(AppColors.surface)
                .border(AppBorders.standard, if (inSearch) ManageGold else ManageDivider, AppShapes.input)
                .padding(horizontal = AppSpacing.medium),
            contentAlignment = Alignment.CenterStart,
        ) {
            BasicTextField(
                value = searchText,
                onValueChange = { searchText = it.take(30) },
                modifier = Modifier.fillMaxWidth().onFocusChanged { inSearch = it.isFocused },
                textStyle = AppTypography.body.copy(color = ManageText),
                singleLine = true,
                cursorBrush = SolidColor(ManageGold),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn beneath the real field only while the text is
                        // empty; inner() must still be called or the field would not render.
                        if (searchText.isEmpty()) Text("搜索昵称", color = ManageSub, style = AppTypography.body)
                        inner()
                    }
                },
            )
        }

        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp), color = ManageGold, strokeWidth = AppBorders.progress)
            }
        } else {
            // The keyword is trimmed and matched case-insensitively anywhere in the nickname. A
            // blank keyword shows every entry.
            val keyword = searchText.trim()
            val visibleMembers = group.members.filter { it.nickname.contains(keyword, true) || keyword.isBlank() }
            val visibleAdmins = admins.filter { it.nickname.contains(keyword, true) || keyword.isBlank() }

            // weight(1f) lets the list take the height left below the search box inside the
            // Column.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = AppSpacing.large)) {
                if (mode == GroupManagementMode.MEMBERS) {
                    // Only the owner or an admin sees the invite entry.
                    if (group.isOwner || group.isAdmin) {
                        item {
                            ManageActionRow("邀请成员", if (inviteBusy) "加载中" else "从关注列表选择") {
                                // The guard ignores taps while a load is running; the flag is
                                // cleared inside the coroutine once the result is handled,
                                // whatever the outcome.
                                if (inviteBusy) return@ManageActionRow
                                inviteBusy = true
                                scope.launch {
                                    when (val result = loadAllGroupInviteCandidates(currentUserId) { page, pageSize, userId, extra ->
                                        articleRepository.getFollowList(page, pageSize, userId, extra)
                                    }) {
                                        is ApiResult.Success -> {
                                            // Drops followed users who are already in
                                            // group.members and clears any earlier selection
                                            // before opening the picker.
                                            following = result.data.filter { user ->
                                                group.members.none { member -> member.userId == user.userId }
                                            }
                                            selectedIds = emptySet()
                                            picker = GroupPicker.INVITE
                                        }
                                        is ApiResult.Error -> message = result.message
                                        else -> message = "关注列表加载失败"
                                    }
                                    inviteBusy = false
                                }
                            }
                        }
                    }

                    items(visibleMembers, key = { it.userId }) { member ->
                        MemberManageRow(
                            member = member,
                            role = when {
                                // The owner label wins over the admin label. The admin label
                                // appears only after the admin list has loaded successfully.
                                member.userId == group.ownerUserId -> "群主"
                                adminsLoaded && admins.any { it.userId == member.userId } -> "管理员"
                                else -> ""
                            },
                            action = when {
                                // No action is offered on the current user's own row. The owner
                                // may remove anyone except the owner. An admin who is not the
                                // owner may remove only members who are neither the owner nor an
                                // admin. A member who is neither owner nor admin gets no actions.
                                member.userId == currentUserId -> null
                                group.isOwner && member.userId != group.ownerUserId -> "移出"
                                group.isAdmin && !group.isOwner && member.userId != group.ownerUserId && !admins.any { it.userId == member.userId } -> "移出"
                                else -> null
                            },
                            onAction = { removeTarget = member },
                        )
                    }
                } else {
                    // Only the owner sees this row, and only while fewer than MAX_GROUP_ADMINS
                    // admins exist. The subtitle shows the count, for example 2/5.
                    if (group.isOwner && admins.size < MAX_GROUP_ADMINS) {
                        item {
                            ManageActionRow("设置管理员", "${admins.size}/$MAX_GROUP_ADMINS") {
                                selectedIds = emptySet()
                                picker = GroupPicker.ADMIN
                            }
                        }
                    }
                    // Rows come from the loaded admin list; if it includes the owner, that row is
                    // labelled as owner and offers no remove action.
                    items(visibleAdmins, key = { it.userId }) { admin ->
                        MemberManageRow(
                            member = GroupMember(admin.userId, admin.nickname, admin.avatarUrl),
                            role = if (admin.userId == group.ownerUserId) "群主" else "管理员",
                            action = if (group.isOwner && admin.userId != group.ownerUserId) "移除" else null,
                            onAction = {
                                if (!inviteBusy) {
                                    // Shares the busy flag with inviting and picker confirms. A
                                    // second tap during a removal does nothing. reload runs even
                                    // after an error so the list reflects the server.
                                    inviteBusy = true
                                    scope.launch {
                                        val result = repository.removeAdmin(admin.recordId)
                                        if (result is ApiResult.Error) message = result.message
                                        reload()
                                        inviteBusy = false
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // The dialog shows while removeTarget is set. Clearing it before launching closes the dialog
    // at once, while the coroutine keeps the captured target.
    removeTarget?.let { target ->
        AppConfirmDialog(
            title = "移出群成员",
            message = "确认将「${target.nickname}」移出群聊？",
            confirmText = "移出",
            onConfirm = {
                removeTarget = null
                scope.launch {
                    inviteBusy = true
                    // Only success triggers reload and the success tip. An Error shows its
                    // message, and any other failure leaves the list unchanged with no tip.
                    when (val r = repository.kickMembers(group.relationshipId, listOf(target.userId))) {
                        is ApiResult.Success -> {
                            reload()
                            message = "操作成功"
                        }
                        is ApiResult.Error -> message = r.message
                        else -> Unit
                    }
                    inviteBusy = false
                }
            },
            onDismissRequest = { removeTarget = null },
            dismissText = "取消",
        )
    }

    // Invite candidates come from the filtered following list, with userName used as the displayed
    // nickname. Admin candidates are current members other than the owner and existing admins.
    picker?.let { current ->
        val candidates = when (current) {
            GroupPicker.INVITE -> following.map { GroupMember(it.userId, it.userName, it.avatarUrl) }
            GroupPicker.ADMIN -> group.members.filter { it.userId != group.ownerUserId && admins.none { a -> a.userId == it.userId } }
        }
        GroupPickerDialog(
            title = if (current == GroupPicker.INVITE) "邀请成员" else "设置管理员",
            candidates = candidates,
            selectedIds = selectedIds,
            maxSelection = if (current == GroupPicker.ADMIN) MAX_GROUP_ADMINS - admins.size else candidates.size,
            onToggle = { id ->
                selectedIds = selectedIds.toMutableSet().also { if (it.contains(id)) it.remove(id) else it.add(id) }
            },
            onDismiss = { picker = null },
            onConfirm = {
                if (selectedIds.isEmpty()) {
                    message = "请至少选择一人"
                } else {
                    // Closing the picker first means reading current and selectedIds inside the
                    // coroutine still uses the values captured at confirm time.
                    picker = null
                    scope.launch {
                        inviteBusy = true
                        val targets = selectedIds.toList()
                        if (current == GroupPicker.INVITE) {
                            var invited = 0
                            val errors = mutableListOf<String>()
                            // Invites go one at a time, each as an "invite" card in the private chat
                            // with that user; a failure is counted and the rest still go out.
                            targets.forEach { id ->
                                val user = following.firstOrNull { it.userId == id }
                                runCatching {
                                    imClient.sendCustom(
                                        ImTarget(buildImPeerId(id), ImScene.PRIVATE, user?.userName.orEmpty(), user?.avatarUrl),
                                        "invite",
                                        buildGroupInvitePayload(group, currentUserId, currentNickname, id),
                                        currentNickname,
                                    )
                                }.onSuccess { invited += 1 }
                                    .onFailure { errors += it.message ?: "邀请失败" }
                            }
                            // Reports the success count plus only the first error. Example: 3
                            // selected, 2 succeed and 1 fails, giving "已发出 2 个邀请，失败：" followed by
                            // that error text.
                            message = listOfNotNull(
                                "已发出 $invited 个邀请",
                                errors.firstOrNull()?.let { "失败：$it" },
                            ).joinToString("，")
                        } else {
                            var lastError: String? = null
                            for (id in targets) {
                                // Skips ids that are already admins and stops at the first Error
                                // result. Admins added before the failure stay added, and reload
                                // below shows them.
                                if (admins.any { it.userId == id }) continue
                                when (val r = repository.addAdmins(group.relationshipId, listOf(id))) {
                                    is ApiResult.Error -> {
                                        lastError = r.message
                                        break
                                    }
                                    else -> Unit
                                }
                            }
                            // Any result other than Error counts as success for this message.
                            message = lastError ?: "设置成功"
                        }
                        // Both branches end the same way: selection cleared, server state
                        // reloaded, then the busy flag released.
                        selectedIds = emptySet()
                        reload()
                        inviteBusy = false
                    }
                }
            },
        )
    }

    // The tip is overlaid near the top of the screen. The effect is keyed on the text, so a
    // different message restarts the 1800 ms timer, while setting the same text again does not.
    message?.let { msg ->
        Box(Modifier.fillMaxSize().padding(top = 80.dp), contentAlignment = Alignment.TopCenter) {
            AppTip(msg)
        }
        LaunchedEffect(msg) {
            delay(1800)
            message = null
        }
    }
}

@Composable
private fun ManageTopBar(title: String, pagePath: String, onBack: () -> Unit) {
    // Passes the group settings route through as pagePath, alongside the title and back handler.
    AppTopBar(
        title = title,
        pagePath = pagePath,
        onBack = onBack,
    )
}

@Composable
private fun ManageActionRow(title: String, subtitle: String, onClick: () -> Unit) {
    // The whole row is the tap target. The weighted spacer pushes the subtitle to the trailing
    // edge.
    Row(
        Modifier.fillMaxWidth()
            .background(AppColors.surface)
            .manageClick(onClick)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(title, color = ManageText, style = AppTypography.compactAction, fontWeight = FontWeight.Medium)
        Spacer(Modifier.weight(1f))
        Text(subtitle, color = ManageSub, style = AppTypography.hint)
    }
}

@Composable
private fun MemberManageRow(
    member: GroupMember,
    role: String,
    action: String?,
    onAction: () -> Unit,
) {
    // Only the action text is clickable, not the row. A full-width divider is drawn under every
    // row.
    Row(
        Modifier.fillMaxWidth().background(AppColors.surface).padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (member.avatarUrl.isNotBlank()) {
            AsyncImage(
                model = member.avatarUrl,
                contentDescription = member.nickname,
                modifier = Modifier.size(42.dp).clip(AppShapes.circle),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Without an avatar URL, the placeholder shows the nickname's first character, or a
            // fixed character when the nickname is blank.
            Box(
                Modifier.size(42.dp).background(Color(0xFFE9E9E9), AppShapes.circle),
                contentAlignment = Alignment.Center,
            ) { Text(member.nickname.take(1).ifBlank { "群" }, color = ManageSub, style = AppTypography.body) }
        }
        Spacer(Modifier.width(AppSpacing.medium))
        // A blank nickname falls back to a label built from the userId, so the row is never empty.
        Text(member.nickname.ifBlank { "用户 ${member.userId}" }, Modifier.weight(1f), color = ManageText, style = AppTypography.body)
        if (role.isNotBlank()) Text(role, Modifier.padding(end = AppSpacing.medium), color = AppColors.textGold, style = AppTypography.hint)
        if (action != null) Text(action, Modifier.manageClick(onAction).padding(AppSpacing.small), color = ManageRed, style = AppTypography.body)
    }
    Box(Modifier.fillMaxWidth().height(AppBorders.divider).background(ManageDivider))
}

@Composable
private fun GroupPickerDialog(
    title: String,
    candidates: List<GroupMember>,
    selectedIds: Set<Long>,
    maxSelection: Int,
    onToggle: (Long) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // A row can be toggled if it is already selected or if the selection is under maxSelection.
    // Example: with a maximum of 2 and 2 selected, other rows turn muted and taps on them are
    // ignored, while selected rows can still be cleared.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                // Shows a hint in place of rows when the candidate list is empty; items with an
                // empty list adds nothing.
                if (candidates.isEmpty()) {
                    item { Text("暂无可选成员", color = ManageSub, style = AppTypography.hint) }
                }
                items(candidates, key = { it.userId }) { member ->
                    val selected = member.userId in selectedIds
                    val canSelect = selected || selectedIds.size < maxSelection
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .manageClick { if (canSelect) onToggle(member.userId) }
                            .background(
                                when {
                                    selected -> AppColors.themeGold
                                    canSelect -> AppColors.surface
                                    else -> AppColors.surfaceMuted
                                },
                            )
                            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        PickerMemberAvatar(member)
                        Spacer(Modifier.width(AppSpacing.medium))
                        Text(
                            member.nickname.ifBlank { "用户 ${member.userId}" },
                            Modifier.weight(1f),
                            color = if (canSelect) ManageText else AppColors.textDisabled,
                            style = AppTypography.body,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (selected) {
                            Box(
                                Modifier.size(24.dp)
                                    .background(ManageGold, AppShapes.circle),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Default.Check, null, tint = Color.White, modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
private fun PickerMemberAvatar(member: GroupMember) {
    // The fallback name serves as both the image description and the placeholder's source, so a
    // blank nickname shows the first character of the fallback label.
    val name = member.nickname.ifBlank { "用户 ${member.userId}" }
    if (member.avatarUrl.isNotBlank()) {
        AsyncImage(
            model = member.avatarUrl,
            contentDescription = name,
            modifier = Modifier.size(36.dp).clip(AppShapes.circle),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            Modifier.size(36.dp).background(Color(0xFFE9E9E9), AppShapes.circle),
            contentAlignment = Alignment.Center,
        ) {
            Text(name.take(1), color = ManageSub, style = AppTypography.hint)
        }
    }
}

@Composable
private fun Modifier.manageClick(onClick: () -> Unit): Modifier {
    // Adds a click handler with no ripple indication. The interaction source is remembered per
    // call site so it survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
