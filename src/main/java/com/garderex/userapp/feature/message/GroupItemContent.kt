/*
 * Renders the group at the given index as a MyGroupCard with the shared onOpenGroup callback. The
 * item scope argument is not used.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garderex.userapp.domain.model.GroupChat

private class GroupItemContent(
    private val items: List<GroupChat>,
    private val onOpenGroup: (GroupChat) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        MyGroupCard(items[index], onOpenGroup)
    }
}
