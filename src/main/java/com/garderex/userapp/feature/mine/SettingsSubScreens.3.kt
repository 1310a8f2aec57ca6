/*
 * Builds a customer service team screen: a navigation bar, a 180 dp hero banner with white text
 * over a darkening gradient, then a pull-to-refresh area that fills the remaining height, with a
 * toast overlay drawn on top. On first composition it asks the view model to load the teams, then
 * collects the view model's one-off effects. Toast effects become local state, and team effects
 * are passed to onTeamClick. The refresh indicator follows uiState.refreshingCustomerTeams, and a
 * pull gesture sends RefreshCustomerTeams back to the same view model.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.CustomerServiceTeam
import com.garderex.userapp.feature.profile.ProfileNavBar
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_customer_hero

/**
 * This color is applied after statusBarsPadding, so the status bar area keeps the surface color
 * and only the area below it gets this one.
 */
private val PageBg = AppColors.background

@Composable
fun CustomerServiceScreen(
    viewModel: SettingsAccountViewModel,
    onBack: () -> Unit = {},
    onTeamClick: (CustomerServiceTeam) -> Unit = {},
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Null means no toast is shown; otherwise it holds the message to display.
    var toast by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the load is sent once each time the screen enters composition. The load is
    // sent before collecting because collect suspends for as long as the effect is active, so any
    // code placed after it in this block would never run.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(SettingsAccountEvent.LoadCustomerTeams)
        // Effect types other than these two are ignored on this screen.
        viewModel.effect.collect { effect ->
            when (effect) {
                is SettingsAccountEffect.ShowToast -> toast = effect.message
                is SettingsAccountEffect.OpenCustomerService -> onTeamClick(effect.team)
                else -> Unit
            }
        }
    }
    // Hide the toast again after a short delay
    LaunchedEffect(toast) {
        // This effect restarts whenever toast changes, so a new message cancels the pending delay
        // and starts a fresh 1800 ms countdown. Setting the value back to null restarts the effect
        // too, but this check makes that run do nothing.
        if (toast != null) {
            delay(1800)
            toast = null
        }
    }

    // A Box is used so the toast can stack over the column instead of taking up layout space.
    Box(
            modifier = Modifier
                .fillMaxSize()
                .background(AppColors.surface)
                .statusBarsPadding()
                .background(PageBg)
                .testTag("settings_customer_service_screen"),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                ProfileNavBar(
                    title = "客服列表",
                    testTag = "customer_service",
                    onBack = onBack,
                )
                // hero banner
                Box(
                    modifier = Modifier.fillMaxWidth().height(180.dp),
                ) {
                    Image(
                        painter = painterResource(Res.drawable.figma_customer_hero),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // The gradient is darkest at the left edge, much lighter at 70% of the width
                    // and transparent at the right. This keeps the white text at the left legible
                    // over the image.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.horizontalGradient(
                                    0.0f to Color(0x8C000000),
                                    0.7f to Color(0x1A000000),
                                    1.0f to Color.Transparent,
                                )
                            ),
                    )
                    Column(
                        modifier = Modifier.padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
                    ) {
                        Text(
                            "专业客服团队 为您保驾护航",
                            style = AppTypography.keyData,
                            fontWeight = FontWeight.Bold,
                            color = Color.White,
                        )
                        Spacer(Modifier.height(AppSpacing.small))
                        Text(
                            "业务咨询与售后服务",
                            style = AppTypography.body,
                            color = Color.White.copy(alpha = 0.9f),
                        )
                    }
                }
                // Because of weight(1f), this area takes all the height left after the navigation
                // bar and the fixed 180 dp banner.
                PullToRefreshBox(
                    isRefreshing = uiState.refreshingCustomerTeams,
                    onRefresh = { viewModel.sendEvent(SettingsAccountEvent.RefreshCustomerTeams) },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) {
                    // This receives the same state snapshot that drives the refresh indicator.
                    CustomerServiceContent(
                        model = viewModel,
                        state = uiState,
                        scope = this,
                    )
                }
            }
            // Declared last in the Box, so it draws on top of the column.
            ToastOverlay(
                scope = this,
                toast = toast,
            )
        }
}
