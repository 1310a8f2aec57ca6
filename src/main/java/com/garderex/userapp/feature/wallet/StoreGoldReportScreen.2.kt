/*
 * Draws a report flow's progress as a card of numbered steps. ReportStepCard walks
 * postalReportStepTitles once, emitting a circle with a title under it for each step and a short
 * bar between neighbours. The single stepIndex argument decides every colour, so the card shows
 * which steps are reached and which one is current.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// Reads the current value of a string state.
private fun currentStateValue(state: MutableState<String>): String = state.value

/**
 * stepIndex is zero-based: steps at or before it count as reached. With four titles and stepIndex
 * 1, circles 1 and 2 are gold, only the second title is gold, and only the first bar is gold. A
 * negative value leaves everything grey, and a value past the last index turns every circle gold
 * while no title is gold.
 */
@Composable
private fun ReportStepCard(stepIndex: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg)
            .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each step's column takes an equal weight, so the steps share the row width evenly
            // while each bar keeps its fixed 10dp.
            postalReportStepTitles.forEachIndexed { index, title ->
                val isActive = index <= stepIndex
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(AppShapes.circle)
                            .background(if (isActive) wGold else Color(0xFFE5E5E5)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The index is shown one-based, so the first step reads 1.
                        Text(
                            text = (index + 1).toString(),
                            color = if (isActive) wTextDark else wTextHint,
                            style = AppTypography.assistLabel,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(modifier = Modifier.height(AppSpacing.compact))
                    // Only the exact current step gets a gold title. maxLines 1 stops long titles
                    // from wrapping inside the narrow weighted columns.
                    Text(
                        text = title,
                        style = AppTypography.hint,
                        color = if (index == stepIndex) wGold else wTextDark,
                        maxLines = 1,
                        textAlign = TextAlign.Center,
                    )
                }
                // A bar is drawn only between two steps, never after the last one. It turns gold
                // only when the step on its right is also reached, which is why it uses a strict
                // less-than.
                if (index < postalReportStepTitles.lastIndex) {
                    Box(
                        modifier = Modifier
                            .padding(top = AppSpacing.small)
                            .width(10.dp)
                            .height(2.dp)
                            .background(if (index < stepIndex) wGold else Color(0xFFE5E5E5)),
                    )
                }
            }
        }
    }
}
