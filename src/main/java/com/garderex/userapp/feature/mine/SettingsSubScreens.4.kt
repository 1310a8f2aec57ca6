/*
 * Draws the body of the customer service settings screen from the SettingsAccountState it is
 * given, choosing one of four views each time that state changes. Taps go back to
 * SettingsAccountViewModel: retry sends a load event, and tapping a team goes through
 * openCustomerTeam. The file-level colours below give the spinner, titles and card the same
 * palette.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.CustomerServiceTeam

private val Gold = AppColors.actionGold
private val TextDark = AppColors.textPrimary
private val CardBg = Color.White

// Pull-to-refresh content of the customer service screen: loading, load error,
// empty hint, or the team list followed by the working-hours card.
@Composable
private fun BoxScope.customerServiceContent(model: SettingsAccountViewModel, state: State<SettingsAccountState>) {
    // Branch order matters: loading is checked first, so the spinner replaces the list during any
    // load, even when teams are already present.
    when {
        customerServiceState(state).loadingCustomerTeams -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Gold)
            }
        }
        // An error shows only while the list is empty, so a failed reload with teams still present
        // falls through to the list.
        customerServiceState(state).customerTeams.isEmpty() && customerServiceState(state).customerTeamsError != null -> {
            CustomerLoadError(customerServiceState(state).customerTeamsError) {
                // Retry sends LoadCustomerTeams to the model rather than loading here, so the
                // model's state drives the loading branch above.
                model.sendEvent(SettingsAccountEvent.LoadCustomerTeams)
            }
        }
        // With no teams and no error, this shows a fixed empty hint.
        customerServiceState(state).customerTeams.isEmpty() -> EmptyHint("暂无数据")
        else -> {
            // This scroll state is remembered inside this branch only, so the scroll position is
            // lost whenever loading or an empty state takes over.
            val scrollState = rememberScrollState()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
            ) {
                customerServiceState(state).customerTeams.forEach { team ->
                    CustomerTeamRow(team) {
                        // Each row passes its own team, so a tap opens exactly that team.
                        openCustomerTeam(model, team)
                    }
                }

                // The working-hours card sits inside the same scrolling column, so it always comes
                // after the last team and scrolls with the list.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppShapes.largeCard)
                        .background(CardBg)
                        .padding(AppSpacing.large),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
                ) {
                    // SpaceBetween keeps the title at the start of the row and the hours text at
                    // the end.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(text = "工作时间", color = TextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
                        Text(text = "周一至周日 09:00-19:00", color = TextDark, fontWeight = FontWeight.Bold, style = AppTypography.body)
                    }
                }
            }
        }
    }
}
