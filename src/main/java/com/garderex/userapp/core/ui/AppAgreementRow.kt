/*
 * Draws an agreement consent row made of a square checkbox that paints its own checkmark, followed
 * by wrapping text segments. AppAgreementRow shows either a progress spinner or
 * AppAgreementCheckbox, then a small gap, then the parts in a FlowRow that takes the remaining
 * width. The caller owns the checked state. The checkbox and, if toggleOnRowClick is set, the
 * whole row both call the same onToggle. Loading hides the checkbox and turns off row and link
 * clicks.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppFormStyles
import com.garderex.userapp.core.ui.theme.AppSpacing

@Composable
fun AppAgreementCheckbox(
    checked: Boolean,
    onToggle: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    checkmarkModifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so it wraps everything after it. Clip comes before
    // background so the fill follows agreementShape.
    val semanticModifier =
        modifier
            .size(AppFormStyles.agreementSize)
            .clip(AppFormStyles.agreementShape)
            .background(if (checked) AppFormStyles.agreementChecked else Color.Transparent)
            .border(
                width = AppFormStyles.agreementBorderWidth,
                color = if (checked) AppFormStyles.agreementChecked else AppFormStyles.agreementUnchecked,
                shape = AppFormStyles.agreementShape,
            )
            .semantics(mergeDescendants = false) {
                // ToggleableState(checked) maps true to On and false to Off, so accessibility
                // services report the state even when the box is not clickable.
                toggleableState = ToggleableState(checked)
                // With a null onToggle the box is display-only. Marking it disabled stops screen
                // readers from offering an action that does nothing.
                if (!enabled || onToggle == null) disabled()
            }
            .then(
                if (onToggle != null) {
                    // When enabled is false, this clickable stays attached but ignores taps.
                    Modifier.clickable(
                        enabled = enabled,
                        role = Role.Checkbox,
                        onClick = onToggle,
                    )
                } else {
                    Modifier
                },
            )

    Box(modifier = semanticModifier, contentAlignment = Alignment.Center) {
        if (checked) {
            // checkmarkModifier is applied before size, so a size set by the caller takes
            // precedence over agreementCheckSize.
            Canvas(modifier = checkmarkModifier.size(AppFormStyles.agreementCheckSize)) {
                val stroke = AppFormStyles.agreementCheckStroke.toPx()
                // The short stroke runs in fractions of the canvas from (0.08, 0.52) down to the
                // elbow at (0.38, 0.82). On a 20 px canvas that is (1.6, 10.4) to (7.6, 16.4).
                drawLine(
                    color = AppFormStyles.agreementCheckColor,
                    start = Offset(size.width * 0.08f, size.height * 0.52f),
                    end = Offset(size.width * 0.38f, size.height * 0.82f),
                    strokeWidth = stroke,
                )
                // The long stroke starts at the same elbow so the two lines join, then rises to
                // (0.92, 0.18).
                drawLine(
                    color = AppFormStyles.agreementCheckColor,
                    start = Offset(size.width * 0.38f, size.height * 0.82f),
                    end = Offset(size.width * 0.92f, size.height * 0.18f),
                    strokeWidth = stroke,
                )
            }
        }
    }
}

@Composable
fun AppAgreementRow(
    checked: Boolean,
    onToggle: (() -> Unit)?,
    parts: List<AppAgreementText>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    checkboxModifier: Modifier = Modifier,
    checkmarkModifier: Modifier = Modifier,
    /** 点击整行是否切换勾选。 */
    toggleOnRowClick: Boolean = true,
    loading: Boolean = false,
) {
    val rowModifier =
        modifier
            .fillMaxWidth()
            .then(
                if (toggleOnRowClick && onToggle != null) {
                    // Row clicks are off while loading. A tap on the checkbox is consumed by its
                    // own clickable, so it toggles once rather than twice.
                    Modifier.clickable(enabled = enabled && !loading, onClick = onToggle)
                } else {
                    Modifier
                },
            )

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes the checkbox's size so the text does not shift. While it shows, the
        // checkbox and its click handler are absent.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(AppFormStyles.agreementSize),
                color = AppFormStyles.agreementChecked,
                strokeWidth = AppBorders.progress,
            )
        } else {
            AppAgreementCheckbox(
                checked = checked,
                onToggle = onToggle,
                modifier = checkboxModifier,
                enabled = enabled,
                checkmarkModifier = checkmarkModifier,
            )
        }

        Spacer(Modifier.width(AppSpacing.small))

        // weight(1f) gives the text all the width left after the checkbox and spacer, so FlowRow
        // wraps segments onto new lines.
        FlowRow(modifier = Modifier.weight(1f)) {
            for (part in parts) {
                // A part counts as a link exactly when it has an onClick, and that choice picks
                // both its color and its style.
                val isLink = part.onClick != null
                Text(
                    text = part.text,
                    modifier =
                        part.modifier.then(
                            if (part.onClick != null) {
                                // A link's own clickable consumes the tap, so pressing a link does
                                // not also toggle the row. Links ignore taps while disabled or
                                // loading.
                                Modifier.clickable(enabled = enabled && !loading, onClick = part.onClick)
                            } else {
                                Modifier
                            },
                        ),
                    color = if (isLink) AppFormStyles.agreementLinkColor else AppFormStyles.agreementTextColor,
                    style = if (isLink) AppFormStyles.agreementLink else AppFormStyles.agreementText,
                )
            }
        }
    }
}
