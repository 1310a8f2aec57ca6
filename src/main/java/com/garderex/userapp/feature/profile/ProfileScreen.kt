/*
 * The profile-edit page in its plainest form: the avatar (taken from the gallery or the camera,
 * cropped and uploaded by ProfileViewModel's avatar flow), and the nickname, signature and age
 * fields saved with one UpdateProfile event. The fields start from the loaded user; effects are
 * shown through ProfileEffectCollector's snackbars.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.platform.AvatarImageSource
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.core.ui.AppPrimaryButton
import com.garderex.userapp.core.ui.AppTextField
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * 个人资料: 头像、昵称、签名与年龄。
 */
@Composable
fun ProfileScreen(viewModel: ProfileViewModel, onBack: () -> Unit) {
    // Recomposes on every ProfileViewModel state change; the text fields below keep their own
    // local copies.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope is tied to the composition and handed to the effect collector; anything launched
    // in it is cancelled when the page leaves.
    val scope = rememberCoroutineScope()
    // A MutableState holder rather than a plain value: the collector is built once inside
    // LaunchedEffect, so it needs a holder to see the current id. The next line refreshes that id
    // on every recomposition.
    val userId = remember { mutableStateOf<Long?>(null) }
    userId.value = state.user?.id
    // Like the two holders below, this exists only to be handed to ProfileEffectCollector; the
    // page itself never reads it. onProfileSaved stays null on this page.
    val savedBackgroundBytes = remember { mutableStateOf<ByteArray?>(null) }
    val pendingBackgroundImage = remember { mutableStateOf<PickedImage?>(null) }
    val onProfileSaved = remember { mutableStateOf<(() -> Unit)?>(null) }

    // Keyed on viewModel, so the profile loads once per view model instance, separately from the
    // effect collection started next.
    LaunchedEffect(viewModel) { viewModel.sendEvent(ProfileEvent.LoadProfile) }
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(
            ProfileEffectCollector(
                snackbarHostState, null, scope, userId, savedBackgroundBytes, pendingBackgroundImage, onProfileSaved,
            )
        )
    }

    val user = state.user
    // The fields are filled once the user has loaded, and again for another user.
    var nickname by rememberSaveable(user?.id) { mutableStateOf(user?.nickname.orEmpty()) }
    // Edits stay local until Save. Because the key is the user id, reloading the same user with
    // changed data does not refresh these fields.
    var signature by rememberSaveable(user?.id) { mutableStateOf(user?.signature.orEmpty()) }
    var age by rememberSaveable(user?.id) { mutableStateOf(initialProfileAge(user?.age)) }

    // The status bar padding is applied here because ProfileNavBar leaves it out. The Box lets the
    // snackbar host overlay the scrolling content.
    Box(Modifier.fillMaxSize().background(AppColors.surfaceMuted).statusBarsPadding()) {
        // The nav bar is inside the scrolling column, so it scrolls away with the form.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            ProfileNavBar("个人资料", "profile", onBack)
            Column(
                Modifier.fillMaxWidth().padding(AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Showing pendingAvatarBytes first lets the just-picked image appear during
                    // upload, before avatarUrl changes. Crop fills the circle.
                    AsyncImage(
                        model = state.pendingAvatarBytes ?: user?.avatarUrl,
                        contentDescription = "头像",
                        modifier = Modifier.size(64.dp).clip(AppShapes.circle).background(AppColors.surface),
                        contentScale = ContentScale.Crop,
                    )
                    Column(Modifier.weight(1f).padding(start = AppSpacing.medium)) {
                        Text("头像", style = AppTypography.body, color = AppColors.textPrimary)
                        if (state.isAvatarUploading) {
                            Text("上传中…", style = AppTypography.hint, color = AppColors.textSecondary)
                        }
                    }
                    // Both avatar sources are disabled during an upload, so a second pick cannot
                    // start while one is in flight.
                    TextButton(
                        onClick = { viewModel.sendEvent(ProfileEvent.ChangeAvatar(AvatarImageSource.GALLERY)) },
                        enabled = !state.isAvatarUploading,
                        modifier = Modifier.testTag("profile_avatar_gallery"),
                    ) { Text("相册", color = AppColors.actionGold) }
                    TextButton(
                        onClick = { viewModel.sendEvent(ProfileEvent.ChangeAvatar(AvatarImageSource.CAMERA)) },
                        enabled = !state.isAvatarUploading,
                        modifier = Modifier.testTag("profile_avatar_camera"),
                    ) { Text("拍照", color = AppColors.actionGold) }
                }
                Text("昵称", style = AppTypography.body, color = AppColors.textPrimary)
                AppTextField(
                    value = nickname,
                    onValueChange = { nickname = it },
                    modifier = Modifier.fillMaxWidth().testTag("profile_nickname"),
                    placeholder = "请输入昵称",
                    singleLine = true,
                )
                Text("个性签名", style = AppTypography.body, color = AppColors.textPrimary)
                AppTextField(
                    value = signature,
                    onValueChange = { signature = it },
                    modifier = Modifier.fillMaxWidth().testTag("profile_signature"),
                    placeholder = "介绍一下自己",
                )
                Text("年龄", style = AppTypography.body, color = AppColors.textPrimary)
                // Every edit passes through normalizeProfileAgeInput before it is stored, so the
                // field only ever holds the normalized text.
                AppTextField(
                    value = age,
                    onValueChange = { age = normalizeProfileAgeInput(it) },
                    modifier = Modifier.fillMaxWidth().testTag("profile_age"),
                    singleLine = true,
                )
                // The nickname is trimmed but the signature is sent as typed. Gender (as its enum
                // name) and address pass through from the loaded user unchanged. Age text that
                // doesn't parse as Int falls back to initialProfileAge(null). Saving needs a
                // loaded user, a non-blank nickname, and no save or upload in progress.
                AppPrimaryButton(
                    text = if (state.isLoading) "保存中…" else "保存",
                    onClick = {
                        viewModel.sendEvent(
                            ProfileEvent.UpdateProfile(
                                nickname = nickname.trim(),
                                gender = user?.gender?.name,
                                signature = signature,
                                address = user?.address,
                                age = age.toIntOrNull() ?: initialProfileAge(null).toInt(),
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = user != null && nickname.isNotBlank() && !state.isLoading && !state.isAvatarUploading,
                    testTag = "profile_save",
                )
            }
        }
        // Placed outside the scrolling column, so snackbars stay pinned to the bottom while the
        // form scrolls.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}
