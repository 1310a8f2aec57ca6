/*
 * Routes of the messages and articles area: the notice lists (system, comments, likes, follows,
 * gold alerts, audits, logistics), the customer-service list, the group pages and the content
 * articles. Their view models come from LocalSharedModule, as jobs.md lists them; the chat,
 * article detail/create and video routes join here as their screens join the build.
 */
package com.garderex.userapp.ui.navigation

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.buildImPeerId
import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.data.remote.api.ContentArticleApi
import com.garderex.userapp.domain.model.MessageNoticeType
import com.garderex.userapp.feature.article.ContentArticleScreen
import com.garderex.userapp.feature.message.ChatViewModel
import com.garderex.userapp.feature.message.CreateGroupScreen
import com.garderex.userapp.feature.message.CreateGroupViewModel
import com.garderex.userapp.feature.message.FansGroupsScreen
import com.garderex.userapp.feature.message.FansGroupsViewModel
import com.garderex.userapp.feature.message.GroupApprovalScreen
import com.garderex.userapp.feature.message.GroupApprovalViewModel
import com.garderex.userapp.feature.message.GroupSettingsScreen
import com.garderex.userapp.feature.message.JoinGroupScreen
import com.garderex.userapp.feature.message.JoinGroupViewModel
import com.garderex.userapp.feature.message.MessageAuditScreen
import com.garderex.userapp.feature.message.MessageAuditViewModel
import com.garderex.userapp.feature.message.MessageCommentScreen
import com.garderex.userapp.feature.message.MessageCustomerScreen
import com.garderex.userapp.feature.message.MessageCustomerViewModel
import com.garderex.userapp.feature.message.MessageFollowScreen
import com.garderex.userapp.feature.message.MessageGoldAlertScreen
import com.garderex.userapp.feature.message.MessageGoldAlertViewModel
import com.garderex.userapp.feature.message.MessageLikeScreen
import com.garderex.userapp.feature.message.MessageLogisticsScreen
import com.garderex.userapp.feature.message.MessageNoticeViewModel
import com.garderex.userapp.feature.message.MessageSystemScreen
import com.garderex.userapp.feature.message.MyGroupsScreen
import com.garderex.userapp.feature.message.MyGroupsViewModel
import com.garderex.userapp.feature.message.PrivateChatScreen
import com.garderex.userapp.feature.message.ShareGroupLinkScreen
import com.garderex.userapp.navigation.AppRoutes

/**
 * Builds the notice view model for one notice type from the module's repositories and its unread
 * coordinator. The comment, like and follow routes each call this with their own type.
 */
private fun SharedModule.noticeViewModel(type: MessageNoticeType) = MessageNoticeViewModel(
    type = type,
    repository = messageNoticeRepository(),
    articleRepository = articleRepository(),
    unreadCoordinator = messageUnreadCoordinator,
    authRepository = authRepository(),
)

/**
 * Builds the chat view model for one IM target. The customer-service, private and group chat
 * routes all go through here and differ only in the ImTarget they pass. Some dependencies come
 * from module functions and others from module properties.
 */
private fun SharedModule.chatViewModel(target: ImTarget) = ChatViewModel(
    target = target,
    imClient = imClient,
    userRepository = userRepository(),
    contentSafetyRepository = contentSafetyRepository,
    groupChatRepository = groupChatRepository,
    sessionCoordinator = imSessionCoordinator,
    customerServiceRepository = customerServiceRepository,
    customerBusinessRepository = customerBusinessRepository,
    legacyCustomerRepository = legacyCustomerRepository,
)

/**
 * Registers the message, group, chat and article destinations. Many moves here use navController
 * directly. Others, such as auto trade and business routes from chat, go through scope.navigate.
 */
internal fun NavGraphBuilder.socialRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    // These four callbacks are created once when the graph is built. They are shared by the
    // notice, audit, group and chat routes below.
    val openUser: (Long) -> Unit = { navController.navigate(Screen.UserPersonal.createRoute(it)) }
    val openArticle: (Long) -> Unit = { navController.navigate(Screen.ArticleDetail.createRoute(it)) }
    val openVideo: (Long) -> Unit = { navController.navigate(Screen.Video.createRoute(it)) }
    // Callers with no avatar pass an empty string. For example, the chat screen's onOpenGroup
    // always passes "".
    val openGroupChat: (String, String, String) -> Unit = { code, name, avatar ->
        navController.navigate(Screen.GroupChat.createRoute(code, name, avatar))
    }

    // The system and logistics notice screens are given only a back callback. No view model is
    // built for them here.
    composable(Screen.MessageSystem.route) { MessageSystemScreen(onBack = scope.back) }
    composable(Screen.MessageLogistics.route) { MessageLogisticsScreen(onBack = scope.back) }
    composable(Screen.MessageComment.route) {
        // Read in composable scope, because the viewModel initializer lambda below is not
        // composable and cannot read the CompositionLocal.
        val module = LocalSharedModule.current
        MessageCommentScreen(
            viewModel = viewModel { module.noticeViewModel(MessageNoticeType.COMMENT) },
            onBack = scope.back,
            onUserClick = openUser,
            onArticleClick = openArticle,
            onVideoClick = openVideo,
        )
    }
    composable(Screen.MessageLike.route) {
        val module = LocalSharedModule.current
        MessageLikeScreen(
            viewModel = viewModel { module.noticeViewModel(MessageNoticeType.LIKE) },
            onBack = scope.back,
            onUserClick = openUser,
            onArticleClick = openArticle,
            onVideoClick = openVideo,
        )
    }
    composable(Screen.MessageFollow.route) {
        val module = LocalSharedModule.current
        MessageFollowScreen(
            viewModel = viewModel { module.noticeViewModel(MessageNoticeType.FOLLOW) },
            onBack = scope.back,
            onUserClick = openUser,
        )
    }
    composable(Screen.MessageGoldAlert.route) {
        val module = LocalSharedModule.current
        // Settings goes through scope.navigate, but the trend view goes to the gold board through
        // navController directly.
        MessageGoldAlertScreen(
            viewModel = viewModel { MessageGoldAlertViewModel(module.autoTradeRepository()) },
            onBack = scope.back,
            onSettings = { scope.navigate(Screen.AutoTrade.route) },
            onViewTrend = { navController.navigate(Screen.GoldBoard.route) },
        )
    }
    composable(Screen.MessageAudit.route) {
        val module = LocalSharedModule.current
        MessageAuditScreen(
            viewModel = viewModel {
                // Reads the same messageUnreadCoordinator property that noticeViewModel passes to
                // the notice view models.
                MessageAuditViewModel(module.messageAuditRepository(), unreadCoordinator = module.messageUnreadCoordinator)
            },
            onBack = scope.back,
            onArticleClick = openArticle,
        )
    }
    composable(Screen.MessageCustomer.route) {
        val module = LocalSharedModule.current
        MessageCustomerScreen(
            viewModel = viewModel {
                // Gets the IM session state and the IM client along with the settings repository.
                // Opening a team builds the CustomerChat route from that team's code and name.
                MessageCustomerViewModel(module.settingsRepository(), module.imSessionCoordinator.state, module.imClient)
            },
            onBack = scope.back,
            onOpenChat = { team -> navController.navigate(Screen.CustomerChat.createRoute(team.code, team.name)) },
        )
    }
    composable(Screen.MyGroups.route) {
        val module = LocalSharedModule.current
        // A group's avatarUrl may be null, so it becomes an empty string before openGroupChat.
        // Discovering groups opens the article search route built with "group".
        MyGroupsScreen(
            viewModel = viewModel { MyGroupsViewModel(module.groupChatRepository(), module.userRepository()) },
            onBack = scope.back,
            onCreateGroup = { navController.navigate(Screen.CreateGroup.route) },
            onOpenGroup = { group -> openGroupChat(group.chatCode, group.name, group.avatarUrl.orEmpty()) },
            onDiscoverGroups = { navController.navigate(AppRoutes.articleSearch("group")) },
        )
    }
    composable(Screen.CreateGroup.route) {
        val module = LocalSharedModule.current
        CreateGroupScreen(
            viewModel = viewModel { CreateGroupViewModel(module.groupChatRepository(), module.userRepository(), module.imClient) },
            onBack = scope.back,
            onCreated = { target ->
                navController.navigate(Screen.GroupChat.createRoute(target.id, target.name, target.avatarUrl.orEmpty())) {
                    // popUpTo with inclusive = true removes the create page, so going back from
                    // the new group chat skips it. The created target's id is used as the group
                    // id.
                    popUpTo(Screen.CreateGroup.route) { inclusive = true }
                }
            },
        )
    }
    composable(
        Screen.JoinGroup.route,
        arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
    ) { entry ->
        val module = LocalSharedModule.current
        // The group code comes from the groupId argument and becomes empty if absent.
        val code = entry.arguments?.getString("groupId").orEmpty()
        JoinGroupScreen(viewModel = viewModel { JoinGroupViewModel(code, module.groupChatRepository()) }, onBack = scope.back)
    }
    composable(
        Screen.GroupApproval.route,
        arguments = listOf(
            navArgument("groupId") { type = NavType.StringType },
            navArgument("userId") { type = NavType.LongType; defaultValue = 0L },
            navArgument("name") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val module = LocalSharedModule.current
        // Only groupId is read from this route's arguments to build the approval view model.
        // Tapping an applicant opens their personal page.
        val code = entry.arguments?.getString("groupId").orEmpty()
        GroupApprovalScreen(
            viewModel = viewModel { GroupApprovalViewModel(code, module.groupChatRepository()) },
            onBack = scope.back,
            onApplicantClick = openUser,
        )
    }
    composable(
        Screen.FansGroups.route,
        arguments = listOf(navArgument("userId") { type = NavType.LongType }),
    ) { entry ->
        val module = LocalSharedModule.current
        // The owner id falls back to 0L when the bundle is null. Applying to a group navigates to
        // JoinGroup with that group's code.
        val ownerId = entry.arguments?.getLong("userId") ?: 0L
        FansGroupsScreen(
            viewModel = viewModel { FansGroupsViewModel(ownerId, module.groupChatRepository()) },
            onBack = scope.back,
            onOpenGroup = { group -> openGroupChat(group.chatCode, group.name, group.avatarUrl.orEmpty()) },
            onApply = { code -> navController.navigate(Screen.JoinGroup.createRoute(code)) },
        )
    }
    // One composable lambda is shared by the three chat routes below. Settings reads target.id
    // from the view model's uiState value at tap time, not when the route composes.
    val chatRoute: @androidx.compose.runtime.Composable (ChatViewModel) -> Unit = { chatViewModel ->
        PrivateChatScreen(
            viewModel = chatViewModel,
            onBack = scope.back,
            onSettings = { navController.navigate(Screen.GroupSettings.createRoute(chatViewModel.uiState.value.target.id)) },
            onOpenGroup = { id, name -> openGroupChat(id, name, "") },
            onNavigateBusiness = { route -> scope.navigate(route) },
            onUserClick = openUser,
        )
    }
    composable(
        Screen.CustomerChat.route,
        arguments = listOf(
            navArgument("teamCode") { type = NavType.StringType },
            navArgument("name") { type = NavType.StringType; defaultValue = "客服" },
        ),
    ) { entry ->
        val module = LocalSharedModule.current
        // The team code and the display name come from the route. name has a default of its own in
        // the argument list above.
        val code = entry.arguments?.getString("teamCode").orEmpty()
        val name = entry.arguments?.getString("name").orEmpty()
        // The customer-service target is built from the code, scene and name only, with no avatar.
        chatRoute(viewModel { module.chatViewModel(ImTarget(code, ImScene.CUSTOMER_SERVICE, name)) })
    }
    composable(
        Screen.PrivateChat.route,
        arguments = listOf(
            navArgument("userId") { type = NavType.LongType },
            navArgument("nickname") { type = NavType.StringType; defaultValue = "" },
            navArgument("avatar") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val module = LocalSharedModule.current
        // The numeric user id falls back to 0L before being turned into a peer id.
        val userId = entry.arguments?.getLong("userId") ?: 0L
        val nickname = entry.arguments?.getString("nickname").orEmpty()
        val avatar = entry.arguments?.getString("avatar").orEmpty()
        // buildImPeerId converts the numeric user id into the target id. A blank avatar becomes
        // null through ifBlank, so both "" and "  " give null.
        chatRoute(viewModel { module.chatViewModel(ImTarget(buildImPeerId(userId), ImScene.PRIVATE, nickname, avatar.ifBlank { null })) })
    }
    composable(
        Screen.GroupChat.route,
        arguments = listOf(
            navArgument("groupId") { type = NavType.StringType },
            navArgument("name") { type = NavType.StringType; defaultValue = "群聊" },
            navArgument("avatar") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val module = LocalSharedModule.current
        val groupId = entry.arguments?.getString("groupId").orEmpty()
        val name = entry.arguments?.getString("name").orEmpty()
        val avatar = entry.arguments?.getString("avatar").orEmpty()
        // The group id is used as the target id unchanged. Unlike the private route, there is no
        // buildImPeerId step. A blank avatar becomes null here as well.
        chatRoute(viewModel { module.chatViewModel(ImTarget(groupId, ImScene.GROUP, name, avatar.ifBlank { null })) })
    }
    composable(
        Screen.GroupSettings.route,
        arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
    ) { entry ->
        val module = LocalSharedModule.current
        val code = entry.arguments?.getString("groupId").orEmpty()
        // With no session, the user id falls back to 0L and the nickname to an empty string.
        // Leaving the group calls scope.returnToMain.
        val session = scope.currentSession.value
        GroupSettingsScreen(
            chatCode = code,
            currentUserId = session?.userId ?: 0L,
            currentNickname = session?.nickName.orEmpty(),
            repository = module.groupChatRepository(),
            articleRepository = module.articleRepository(),
            imClient = module.imClient,
            onBack = scope.back,
            onShareLink = { navController.navigate(Screen.ShareGroupLink.createRoute(it)) },
            onApproval = { navController.navigate(Screen.GroupApproval.createRoute(it)) },
            onExited = scope::returnToMain,
        )
    }
    composable(
        Screen.ShareGroupLink.route,
        arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
    ) { entry ->
        val module = LocalSharedModule.current
        // The share page reads the group code straight from the argument and gets the group chat
        // repository.
        ShareGroupLinkScreen(
            chatCode = entry.arguments?.getString("groupId").orEmpty(),
            repository = module.groupChatRepository(),
            onBack = scope.back,
        )
    }
    composable(
        "content_article/{id}",
        arguments = listOf(navArgument("id") { type = NavType.LongType }),
    ) { entry ->
        val module = LocalSharedModule.current
        // This route is registered with a literal pattern, not a Screen entry. A new
        // ContentArticleApi is built on the module's httpClient each time this content runs,
        // because the construction is not remembered.
        ContentArticleScreen(
            id = entry.arguments?.getLong("id") ?: 0L,
            api = ContentArticleApi(module.httpClient),
            onBack = scope.back,
        )
    }
}
