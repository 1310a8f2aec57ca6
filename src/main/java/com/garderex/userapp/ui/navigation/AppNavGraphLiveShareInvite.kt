/*
 * The live share invitation over the whole graph: each time the app comes to the foreground, a
 * live share code on the clipboard (as a room's 复制口令 copies it) invites a signed-in user who is
 * not in a live room into its room, or to the live list, as LiveShareInviteViewModel's effects
 * say. A code that cannot be resolved is reported on the live-share snackbar.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.feature.live.LiveShareClipboardInviteHost
import kotlinx.coroutines.launch

@Composable
internal fun AppNavGraphLiveShareInvite(navController: NavHostController, status: State<SessionStatus>) {
    val module = LocalSharedModule.current
    val entry by navController.currentBackStackEntryAsState()
    val liveShareSnackbar = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    LiveShareClipboardInviteHost(
        enabled = true,
        isAuthenticated = status.value == SessionStatus.Authenticated,
        isOnLiveRoom = entry?.destination?.route == Screen.LiveRoom.route,
        repository = module.liveRoomRepository,
        onOpenLiveRoom = { share ->
            navController.navigate(Screen.LiveRoom.createRoute(share.roomId, share.currentSessionId, share.code))
        },
        onOpenLiveList = { navController.navigate(Screen.LiveList.route) },
        onError = { message -> coroutineScope.launch { LiveShareSnackbarMessage(liveShareSnackbar, message)(this) } },
    )
    Box(Modifier.fillMaxSize()) {
        SnackbarHost(liveShareSnackbar, Modifier.align(Alignment.BottomCenter))
    }
}
