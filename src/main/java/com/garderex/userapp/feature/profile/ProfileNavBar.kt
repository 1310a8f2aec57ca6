/*
 * The title bar of the profile and settings pages: the shared top bar with a back button, tagged
 * for tests. The pages pad the status bar themselves, so the bar doesn't.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors

@Composable
fun ProfileNavBar(title: String, testTag: String, onBack: () -> Unit) {
    AppTopBar(
        title = title,
        pagePath = testTag,
        modifier = Modifier.testTag("${testTag}_nav_bar"),
        onBack = onBack,
        colors = AppTopBarDefaults.colors(AppColors.surface, AppColors.textPrimary),
        includeStatusBarPadding = false,
        layout = AppTopBarDefaults.standard44(),
    )
}
