/*
 * Draws one selectable member row in a lazy picker list. It looks up the member at the index,
 * treats it as checked when its id is in selectedIds, and shows a matching selected or unselected
 * icon, an avatar and the name. Tapping anywhere on the row runs a remembered
 * GroupPickerToggleAction, which applies the maxSelection limit before calling onToggle. The class
 * holds no selection state itself, so the caller must pass a new selectedIds for the icon to
 * change.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupMember
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_select
import userapp.shared.generated.resources.group_select_active

private class GroupPickerItemContent(
    private val items: List<GroupMember>,
    private val selectedIds: Set<Long>,
    private val maxSelection: Int,
    private val onToggle: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        val checked = selectedIds.contains(user.userId)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .manageClick(
                    remember(checked, selectedIds, maxSelection, onToggle, user) {
                        GroupPickerToggleAction(checked, selectedIds, maxSelection, onToggle, user)
                    }
                )
                .padding(horizontal = 0.dp, vertical = AppSpacing.small),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(if (checked) Res.drawable.group_select_active else Res.drawable.group_select),
                contentDescription = if (checked) "已选择" else "未选择",
                modifier = Modifier.size(AppSizes.iconMedium)
            )
            Spacer(Modifier.width(AppSpacing.medium))
            PickerMemberAvatar(user)
            Spacer(Modifier.width(AppSpacing.small))
            Text(
                user.nickname.ifBlank { "用户 ${user.userId}" },
                modifier = Modifier.weight(1f),
                color = ManageText,
                style = AppTypography.body
            )
        }
    }
}
