/*
 * Shows the membership tasks as a scrolling column of cards, each with an icon, a title, an action
 * button and a reward line. When the screen is active, it fetches the user profile from
 * UserRepository and turns it into one flag that says whether the profile is complete. That flag
 * only affects the task whose route is "profile": once the profile is complete, that task's button
 * is disabled and shows its finished label. Button taps go back to the caller, with the "main"
 * route sent to onOpenShopping and every other route sent to onNavigate.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.feature.membership.membershipProfileCompleted
import com.garderex.userapp.feature.membership.membershipTasks

/**
 * isActive lets a caller keep this screen composed without loading. While it is false, no profile
 * request is made, but the cards still render from whatever flag value is held.
 */
@Composable
fun BeiMallTasksScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    onOpenShopping: () -> Unit,
    userRepository: UserRepository,
    isActive: Boolean = true,
) {
    // Starts as false, so the profile task stays enabled until a successful load proves otherwise.
    // Because userRepository is the remember key, passing a different repository resets the flag
    // to false.
    var profileCompleted by remember(userRepository) { mutableStateOf(false) }

    // The effect restarts whenever userRepository or isActive changes. Switching isActive from
    // false back to true therefore fetches the profile again, and a pending request is cancelled
    // if either key changes.
    LaunchedEffect(userRepository, isActive) {
        // Bail out before the network call, so an inactive screen neither loads nor changes the
        // flag.
        if (!isActive) return@LaunchedEffect
        val result = userRepository.getProfile()
        // Any non-success result leaves the flag untouched, so a failed refresh keeps the last
        // known completion state rather than clearing it.
        if (result is ApiResult.Success) {
            profileCompleted = membershipProfileCompleted(result.data)
        }
    }

    AppPageScaffold(
        title = "更多任务",
        pagePath = "bei_mall_tasks",
        onBack = onBack,
        containerColor = AppColors.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(
                horizontal = AppSpacing.pageHorizontal,
                vertical = AppSpacing.cardGap,
            ),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.cardGap),
        ) {
            // Routes serve as LazyColumn keys, so each route in membershipTasks must be unique; a
            // duplicate key makes the list throw.
            items(membershipTasks, key = { it.route }) { task ->
                val completed = task.route == "profile" && profileCompleted
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppShapes.card)
                        .background(AppColors.surface)
                        .padding(AppSpacing.cardContent),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            painter = painterResource(task.icon),
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            contentScale = ContentScale.Fit,
                        )
                        Spacer(Modifier.width(AppSpacing.medium))
                        // weight(1f) gives the title all the width left over, which pushes the
                        // button to the row's end edge.
                        Text(
                            text = task.title,
                            modifier = Modifier.weight(1f),
                            color = AppColors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = AppTypography.body,
                        )
                        Spacer(Modifier.width(AppSpacing.small))
                        // "main" is the one route that is not passed to onNavigate: it opens
                        // shopping instead. For example, a task with route "profile" calls
                        // onNavigate("profile").
                        Button(
                            onClick = {
                                if (task.route == "main") onOpenShopping() else onNavigate(task.route)
                            },
                            modifier = Modifier.defaultMinSize(minHeight = 28.dp),
                            enabled = !completed,
                            shape = AppShapes.pill,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppColors.actionGold,
                                contentColor = AppColors.textPrimary,
                            ),
                            contentPadding = PaddingValues(
                                horizontal = AppSpacing.medium,
                                vertical = AppSpacing.tiny,
                            ),
                        ) {
                            // softWrap is off and maxLines is 1, so the label stays on one line
                            // inside the pill-shaped button instead of wrapping when the title is
                            // long.
                            Text(
                                text = if (completed) "已完善" else "立即前往",
                                softWrap = false,
                                maxLines = 1,
                                style = AppTypography.compactAction,
                            )
                        }
                    }
                    // The reward text sits under the icon-and-title row and spans the full card
                    // width.
                    Text(
                        text = task.reward,
                        modifier = Modifier.fillMaxWidth(),
                        color = AppColors.textSecondary,
                        style = AppTypography.hint,
                    )
                }
            }
        }
    }
}
