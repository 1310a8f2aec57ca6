/*
 * Lays out an empty-state block that fills the maximum constraints. Every child is centred
 * horizontally, and each child is separated from the next by the section spacing. Two children are
 * required, and the third is optional.
 */
package com.garderex.userapp.feature.message

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

import com.garderex.userapp.core.ui.theme.AppSpacing

// Centres the first child vertically and stacks the second and the optional third below it.
private object MyGroupsEmptyPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Dropping the minimums lets each child keep its own size instead of being stretched to
        // the parent's minimum.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val icon = measurables[0].measure(loose)
        val text = measurables[1].measure(loose)
        val action = measurables.getOrNull(2)?.measure(loose)
        val gap = AppSpacing.section.roundToPx()
        return layout(constraints.maxWidth, constraints.maxHeight) {
            // The icon starts one gap above true centre, clamped to 0. For example, maxHeight 800,
            // an icon of 100 and a gap of 24 give y = 326.
            var y = ((constraints.maxHeight - icon.height) / 2 - gap).coerceAtLeast(0)
            icon.placeRelative((constraints.maxWidth - icon.width) / 2, y)
            y += icon.height + gap
            text.placeRelative((constraints.maxWidth - text.width) / 2, y)
            if (action != null) {
                action.placeRelative((constraints.maxWidth - action.width) / 2, y + text.height + gap)
            }
        }
    }
}
