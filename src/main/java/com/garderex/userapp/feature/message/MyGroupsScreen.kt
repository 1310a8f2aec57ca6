/*
 * Renders the user's group chats as two tabs, the groups they created and the groups they joined,
 * driven by a MyGroupsViewModel. MyGroupsScreen collects the view-model state and sends Load once.
 * It turns each effect message into a short-lived tip and forwards tab, retry and refresh intents
 * as MyGroupsEvent values. MyGroupsContent takes only a MyGroupsState plus callbacks: its page
 * scaffold puts the tab switcher in the title slot, and a pull-to-refresh box hosts MyGroupsBody.
 * MyGroupsBody picks exactly one of spinner, error, empty view or card list in a fixed priority
 * order. Tabs, cards and buttons each carry a stable test tag.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusIllustration
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupChat
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_message_group_vector

/**
 * Screen palette and design width; most colours alias AppColors tokens, while the page background
 * and secondary text are fixed ARGB literals.
 */
private const val MyGroupsDesignWidth = 390
private val MyGroupsPage = Color(0xFFF5F5F5)
private val MyGroupsText = AppColors.textPrimary
private val MyGroupsSecondary = Color(0xFF666666)
private val MyGroupsHint = AppColors.textHint
private val MyGroupsGold = AppColors.actionGold
private val MyGroupsDarkGold = AppColors.textGold

@Composable
fun MyGroupsScreen(
    viewModel: MyGroupsViewModel,
    onBack: () -> Unit = {},
    onCreateGroup: () -> Unit = {},
    onOpenGroup: (GroupChat) -> Unit = {},
    onDiscoverGroups: () -> Unit = {},
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // is not gathered for a backgrounded screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Message of the tip currently on screen; null means no tip is shown.
    var toast by remember { mutableStateOf<String?>(null) }
    // Keyed on the view model, so Load is sent once per view-model instance when the screen enters
    // composition, not on every recomposition.
    LaunchedEffect(viewModel) { viewModel.sendEvent(MyGroupsEvent.Load) }
    // Runs for the whole time the screen is in composition; each effect overwrites toast, so a
    // newer message replaces the one being shown.
    LaunchedEffect(viewModel) { viewModel.effect.collect { toast = it.message } }
    // Keyed on toast, so a new non-null message restarts this effect and cancels the pending
    // delay, keeping the tip up 1600 ms after the latest message. The same string set twice in a
    // row compares equal, so it does not restart the timer.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(1600)
            toast = null
        }
    }
    MyGroupsContent(
        state = uiState,
        onBack = onBack,
        onSelectTab = { viewModel.sendEvent(MyGroupsEvent.SelectTab(it)) },
        onRetry = { viewModel.sendEvent(MyGroupsEvent.Retry) },
        onRefresh = { viewModel.sendEvent(MyGroupsEvent.Refresh) },
        onCreateGroup = onCreateGroup,
        onOpenGroup = onOpenGroup,
        onDiscoverGroups = onDiscoverGroups,
    )
    // Shown only while toast is non-null, centred horizontally 80 dp below the top and emitted
    // after the page content.
    toast?.let { message ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(top = 80.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            AppTip(message)
        }
    }
}

/**
 * Everything shown comes from state and every interaction leaves through a callback, so this layer
 * can be previewed or tested without a view model.
 */
@Composable
fun MyGroupsContent(
    state: MyGroupsState,
    onBack: () -> Unit,
    onSelectTab: (MyGroupsTab) -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    onCreateGroup: () -> Unit,
    onOpenGroup: (GroupChat) -> Unit,
    onDiscoverGroups: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize().background(MyGroupsPage), contentAlignment = Alignment.TopStart) {
        // The title slot is replaced by the tab switcher and the actions slot by the create
        // button. Page-level scrolling is off because the body scrolls itself through the
        // LazyColumn in GroupsList.
        AppPageScaffold(
            title = "我的群聊",
            pagePath = "my_groups",
            modifier = Modifier.fillMaxSize().testTag("my_groups_screen"),
            onBack = onBack,
            colors = AppTopBarDefaults.colors(Color.White, MyGroupsText, MyGroupsText),
            centerContent = {
                MyGroupsTabs(state.selectedTab, onSelectTab)
            },
            rightContent = {
                CreateGroupAction(onCreateGroup)
            },
            topBarLayout = AppTopBarDefaults.standard44().copy(contentHeight = 52.dp),
            containerColor = MyGroupsPage,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            designWidth = MyGroupsDesignWidth.dp,
            systemBars = AppPageSystemBars(Color.White, MyGroupsPage, 44.dp, 25.dp),
        ) {
            // The refresh indicator follows state.refreshing, which is separate from loading.
            // During a pull refresh the current list therefore stays visible, while MyGroupsBody
            // swaps to the full-page spinner only when loading is set.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f)) { MyGroupsBody(state, onRetry, onCreateGroup, onOpenGroup) }
                    if (state.selectedTab == MyGroupsTab.JOINED) JoinedGroupsFooter(onDiscoverGroups)
                }
            }
        }
    }
}

@Composable
private fun MyGroupsTabs(
    selected: MyGroupsTab,
    onSelect: (MyGroupsTab) -> Unit,
) {
    // Fixed 144 dp row; the two 60 dp tab items plus the AppSpacing.section gap have to fit inside
    // it.
    Row(
        Modifier
            .width(144.dp)
            .height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.section),
        verticalAlignment = Alignment.Top,
    ) {
        MyGroupsTabItem("我创建的", MyGroupsTab.CREATED, selected, onSelect)
        MyGroupsTabItem("我加入的", MyGroupsTab.JOINED, selected, onSelect)
    }
}

@Composable
private fun MyGroupsTabItem(
    label: String,
    tab: MyGroupsTab,
    selectedTab: MyGroupsTab,
    onSelect: (MyGroupsTab) -> Unit,
) {
    // A tab is selected by comparing it with the state's selected tab, so exactly one of the two
    // items shows as active.
    val selected = tab == selectedTab
    // With a null indication there is no ripple; selection shows only through text colour, weight
    // and the gold underline.
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier
            .width(60.dp)
            .heightIn(min = 44.dp)
            .clickable(interactionSource = source, indication = null) { onSelect(tab) }
            .testTag(if (tab == MyGroupsTab.CREATED) "my_groups_created_tab" else "my_groups_joined_tab"),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            label,
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = AppSpacing.small)
                .offset(y = AppSpacing.tiny),
            color = if (selected) MyGroupsText else MyGroupsHint,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            style = AppTypography.body,
        )
        // The 40 by 3 dp gold underline is drawn only under the selected tab, pinned to the bottom
        // of the 44 dp minimum height.
        if (selected) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = AppSpacing.small)
                    .width(40.dp)
                    .height(3.dp)
                    .clip(AppShapes.tag)
                    .background(MyGroupsGold),
            )
        }
    }
}

@Composable
private fun CreateGroupAction(onClick: () -> Unit) {
    // Fixed 52 dp wide with a 44 dp minimum height for the touch target, and no ripple on press.
    val source = remember { MutableInteractionSource() }
    Row(
        Modifier
            .width(52.dp)
            .heightIn(min = 44.dp)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .testTag("my_groups_create_top"),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlusCircleIcon()
        Text("创建", color = MyGroupsText, style = AppTypography.compactAction, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

@Composable
private fun PlusCircleIcon() {
    // Drawn by hand: a 2 dp stroked circle sized to the 16 dp canvas and a plus sign whose arms
    // run from 28% to 72% of each axis, about 4.5 dp to 11.5 dp.
    Canvas(Modifier.size(16.dp)) {
        val stroke = 2.dp.toPx()
        drawCircle(MyGroupsText, style = Stroke(width = stroke))
        drawLine(MyGroupsText, Offset(size.width * 0.28f, size.height / 2f), Offset(size.width * 0.72f, size.height / 2f), stroke, StrokeCap.Round)
        drawLine(MyGroupsText, Offset(size.width / 2f, size.height * 0.28f), Offset(size.width / 2f, size.height * 0.72f), stroke, StrokeCap.Round)
    }
}

@Composable
private fun MyGroupsBody(
    state: MyGroupsState,
    onRetry: () -> Unit,
    onCreateGroup: () -> Unit,
    onOpenGroup: (GroupChat) -> Unit,
) {
    // Order matters: loading beats error, and error beats empty, so with loading true and an
    // errorMessage set only the spinner shows. Emptiness is checked against the selected tab's
    // list only, so an empty created list does not affect the joined tab.
    when {
        state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(28.dp), color = MyGroupsGold, strokeWidth = AppBorders.progress)
        }
        state.errorMessage != null -> MyGroupsLoadError(state.errorMessage, onRetry)
        state.selectedTab == MyGroupsTab.CREATED && state.createdGroups.isEmpty() -> MyGroupsEmpty(MyGroupsTab.CREATED, onCreateGroup)
        // For an empty joined tab, the empty view and the banner are stacked in a Box, with the
        // banner drawn over the top of the full-size empty layout.
        state.selectedTab == MyGroupsTab.JOINED && state.joinedGroups.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            MyGroupsEmpty(MyGroupsTab.JOINED, onCreateGroup)
            PrivacyBanner()
        }
        // The joined list sits under the banner with no top padding because the banner already
        // supplies the gap; the created list in the else branch gets large top padding instead.
        state.selectedTab == MyGroupsTab.JOINED -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PrivacyBanner()
            GroupsList(state.joinedGroups, AppSpacing.none, onOpenGroup)
        }
        else -> GroupsList(state.createdGroups, AppSpacing.large, onOpenGroup)
    }
}

@Composable
private fun PrivacyBanner() {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .testTag("my_groups_privacy_banner"),
        contentAlignment = Alignment.Center,
    ) {
        // The banner text says that joined group chats are not shown publicly on the home page.
        Text("加入的群聊不会在主页公开展示", Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large), color = MyGroupsHint, style = AppTypography.hint, textAlign = TextAlign.Center)
    }
}

@Composable
private fun GroupsList(groups: List<GroupChat>, topPadding: Dp, onOpenGroup: (GroupChat) -> Unit) {
    LazyColumn(
        Modifier
            .fillMaxSize()
            .testTag("my_groups_list"),
        contentPadding = PaddingValues(start = AppSpacing.large, top = topPadding, end = AppSpacing.large, bottom = AppSpacing.large),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
    ) {
        // Items are keyed by chatCode, so rows keep their identity when the list is reordered; two
        // groups with the same chatCode in one list would make LazyColumn throw on the duplicate
        // key.
        items(groups, key = { it.chatCode }) { group ->
            MyGroupCard(group, onOpenGroup)
        }
    }
}

@Composable
private fun MyGroupCard(chat: GroupChat, onOpenGroup: (GroupChat) -> Unit) {
    // Clipping comes before the background so the surface colour takes the card's rounded shape;
    // the padding comes last so it sits inside the tagged, clipped area.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 80.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .testTag("my_groups_card_${chat.chatCode}")
            .padding(AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GroupCardAvatar(chat)
        Spacer(Modifier.width(AppSpacing.medium))
        // The name column has a fixed 170 dp width so long names are ellipsized before they reach
        // the chat button, which the weighted spacer pushes to the end.
        Column(Modifier.width(170.dp), verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
            // A blank name falls back to the text for an unnamed group chat.
            Text(
                text = chat.name.ifBlank { "未命名群聊" },
                color = MyGroupsText,
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A negative member count is clamped, so -3 is shown as 0 followed by the people
            // suffix.
            Text(text = "${chat.memberCount.coerceAtLeast(0)}人", color = MyGroupsHint, style = AppTypography.hint, maxLines = 1)
        }
        Spacer(Modifier.weight(1f))
        val source = remember { MutableInteractionSource() }
        // Only this pill opens the chat; the rest of the card has no click handler.
        Box(
            Modifier
                .width(71.dp)
                .heightIn(min = 32.dp)
                .clip(AppShapes.pill)
                .border(AppBorders.standard, MyGroupsGold, AppShapes.pill)
                .clickable(interactionSource = source, indication = null) { onOpenGroup(chat) }
                .testTag("my_groups_chat_${chat.chatCode}"),
            contentAlignment = Alignment.Center,
        ) {
            Text("去聊天", color = MyGroupsDarkGold, style = AppTypography.compactAction, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
private fun GroupCardAvatar(chat: GroupChat) {
    // At most four members feed the composite avatar. With two or more of them it draws a 2x2 grid
    // of 24 dp tiles; with zero or one it falls back to the chat's own avatar.
    val memberAvatars = chat.members.take(4)
    Box(
        Modifier
            .size(48.dp)
            .clip(AppShapes.circle)
            .background(Color(0xFFE6E6E6)),
        contentAlignment = Alignment.Center,
    ) {
        if (memberAvatars.size >= 2) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // chunked(2) builds the grid rows: three members become [[a, b], [c]], giving a
                // full first row and a half-filled second row.
                memberAvatars.chunked(2).take(2).forEach { row ->
                    Row(Modifier.height(24.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // A blank avatarUrl becomes a null model, so nothing loads and the
                        // disabled-surface background fills that tile.
                        row.forEach { member ->
                            AsyncImage(
                                model = member.avatarUrl.takeIf { it.isNotBlank() },
                                contentDescription = null,
                                modifier = Modifier
                                    .size(24.dp)
                                    .background(AppColors.surfaceDisabled),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        // Pads a row that holds only one member so it is laid out like a full row.
                        if (row.size == 1) Spacer(Modifier.size(AppSpacing.section))
                    }
                }
            }
        } else {
            // Used when fewer than two members exist; a non-blank chat avatar fills the whole
            // clipped circle.
            if (!chat.avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = chat.avatarUrl,
                    contentDescription = chat.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Without any avatar, a bundled 24 dp group glyph is centred on the grey circle.
                Image(
                    painter = painterResource(Res.drawable.figma_message_group_vector),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
    }
}

@Composable
private fun MyGroupsEmpty(tab: MyGroupsTab, onCreateGroup: () -> Unit) {
    // Only the created tab offers a create button; the joined tab shows its message alone.
    val created = tab == MyGroupsTab.CREATED
    Layout(
        content = {
            EmptyGroupsIllustration()
            Text(
                text = if (created) "创建你的第一个群聊吧" else "你还没有加入群聊",
                modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.pageHorizontal),
                color = MyGroupsSecondary,
                style = AppTypography.body,
                textAlign = TextAlign.Center,
            )
            if (created) {
                CreateEmptyGroupButton(onCreateGroup)
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .testTag(if (created) "my_groups_created_empty" else "my_groups_joined_empty"),
    ) { measurables, constraints ->
        // Stacks the children vertically, centred in the available space.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Minimum constraints are zeroed so each child takes its natural size; the Text still
        // spans the full width through its fillMaxWidth modifier.
        val placeables = measurables.map { it.measure(looseConstraints) }
        // The total height of all children is summed so the block can be centred as one unit.
        val contentHeight = placeables.sumOf { it.height }
        layout(constraints.maxWidth, constraints.maxHeight) {
            // The block starts at half the leftover height, so with maxHeight 800 and content 300
            // the first child sits at y 250. If the content is taller than the space the start is
            // clamped to 0, so it overflows downward instead of starting above the top.
            var y = ((constraints.maxHeight - contentHeight) / 2).coerceAtLeast(0)
            placeables.forEach { placeable ->
                placeable.placeRelative((constraints.maxWidth - placeable.width) / 2, y)
                // Each child goes directly below the one before, with no gap, centred horizontally
                // on its own width.
                y += placeable.height
            }
        }
    }
}

/**
 * Calls the same onCreateGroup callback as the top-bar create action.
 */
@Composable
private fun CreateEmptyGroupButton(onCreateGroup: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier
            .width(104.dp)
            .heightIn(min = 37.dp)
            .clip(AppShapes.pill)
            .background(MyGroupsGold)
            .clickable(interactionSource = source, indication = null, onClick = onCreateGroup)
            .testTag("my_groups_create_empty"),
        contentAlignment = Alignment.Center,
    ) {
        Text("创建群聊", color = MyGroupsText, style = AppTypography.body, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun EmptyGroupsIllustration() {
    CommonStatusIllustration(CommonStatusType.EMPTY)
}

/**
 * A full-width gold pill labelled to discover more group chats, placed inside a container of at
 * least 81 dp with large horizontal padding.
 */
@Composable
private fun JoinedGroupsFooter(onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 81.dp)
            .padding(horizontal = AppSpacing.large),
        contentAlignment = Alignment.TopCenter,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(AppShapes.pill)
                .background(MyGroupsGold)
                .clickable(interactionSource = source, indication = null, onClick = onClick)
                .testTag("my_groups_discover"),
            contentAlignment = Alignment.Center,
        ) {
            Text("发现更多群聊", color = MyGroupsText, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun MyGroupsLoadError(message: String, onRetry: () -> Unit) {
    // The status type comes from inferCommonStatusType applied to the error message; the action
    // button sends onRetry, and the message is shown as given.
    CommonStatusContent(
        type = inferCommonStatusType("", message),
        onAction = onRetry,
        modifier = Modifier.fillMaxSize(),
        description = message,
    )
}
