/*
 * Draws one row of a team list inside a lazy list. The index picks a team from items, and the row
 * shows that team's name across the full width. Tapping the row launches a select call for that
 * team on the controller. The click callback is cached per scope, controller and team.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.CustomerServiceTeam
import kotlinx.coroutines.CoroutineScope

class TeamItemContent(
    private val items: List<*>,
    private val scope: CoroutineScope,
    private val controller: CustomerArchiveController,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int): Unit {
        // The cast throws if the item at index is not a CustomerServiceTeam, and index must lie
        // within items.
        val team = items[index] as CustomerServiceTeam
        // Keyed remember keeps one callback across recompositions until an input changes, so
        // clickable gets a stable lambda.
        val selectTeam = remember(scope, controller, team) { SelectTeamAction(scope, controller, team) }
        Text(
            text = team.name,
            style = AppTypography.body,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = selectTeam)
                .padding(vertical = AppSpacing.medium),
        )
    }
}
