/*
 * Renders the About page: a status-bar-padded column holding a titled navigation bar whose back
 * action calls onBack, above a vertically scrolling area showing one tall bundled image. The
 * image's height comes from the screen width and the fixed ratio below, so the whole picture
 * scrolls rather than being cropped.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag

import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.feature.profile.ProfileNavBar

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.about

/**
 * Pixel size of the bundled image, used only as a ratio: 1080 / 10603 ≈ 0.102, so on a 360dp-wide
 * screen the image lays out about 3534dp tall.
 */
private const val ABOUT_IMAGE_WIDTH = 1080f
private const val ABOUT_IMAGE_HEIGHT = 10603f

@Composable
fun AboutScreen(
    onBack: () -> Unit
) {
    // The background is applied before statusBarsPadding, so the muted colour also fills the area
    // behind the status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("settings_about_screen")
            .background(AppColors.surfaceMuted)
            .statusBarsPadding()
    ) {
        ProfileNavBar(title = "关于我们", testTag = "about", onBack = onBack)

        // navigationBarsPadding sits before verticalScroll, so the inset is kept outside the
        // scrolling content and the white surface still reaches the screen edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppColors.surface)
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
        ) {
            // Inside a vertical scroll the height is unbounded, so aspectRatio after fillMaxWidth
            // is what gives the image a definite height.
            Image(
                painter = painterResource(Res.drawable.about),
                contentDescription = "关于我们",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(ABOUT_IMAGE_WIDTH / ABOUT_IMAGE_HEIGHT)
                    .testTag("settings_about_image"),
                contentScale = ContentScale.FillWidth
            )
        }
    }
}
