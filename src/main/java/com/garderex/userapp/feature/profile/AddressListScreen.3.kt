/*
 * Renders one saved address as a stateless card in Compose. The Address model feeds three stacked
 * rows: the merged address line, the recipient and phone, and a bottom row with the default marker
 * and two action buttons. Every interaction is passed out through the callback lambdas, so the
 * caller decides what select, edit, delete and set-default do. The only remembered value is the
 * set-default wrapper. It is keyed on the address and its callback, so it is rebuilt whenever
 * either changes. Test tags embed address.id, so each tag points to one card only while ids are
 * unique.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Address
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_address_check_vector

/**
 * File-private aliases for the theme colours that the card reuses.
 */
private val CardBg = AppColors.surface
private val Gold = AppColors.actionGold
private val TextDark = AppColors.textPrimary
private val TextHint = AppColors.textHint

// One saved address: full address line, contact line, default toggle and edit/delete actions.
// The whole card is clickable only in select mode.
@Composable
fun AddressCard(
    address: Address,
    selectMode: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSetDefault: () -> Unit
) {
    // Modifier order matters here. The clip comes before the background so the fill follows the
    // card shape. The click comes before the padding so the padded area also responds. The minimum
    // height keeps short cards at a uniform size.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AddressManagementLayout.cardHeight)
            .testTag("address_card_${address.id}")
            .clip(AppShapes.card)
            .background(CardBg)
            .then(if (selectMode) Modifier.noRippleClickable(onClick) else Modifier)
            .padding(AppSpacing.large)
    ) {
        // Region and detail joined into one line, with full-width and ASCII commas removed.
        val fullAddress = "${address.region}${address.detail}".replace("，", "").replace(",", "")
        // The text is limited to one unwrapped line with an ellipsis, so a long address is cut at
        // the card edge instead of pushing the rows below it down.
        Text(
            text = fullAddress,
            color = TextDark,
            style = AppTypography.sectionTitle,
            fontWeight = FontWeight.Bold,
            lineHeight = AppTypography.sectionTitle.lineHeight,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 21.dp)
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 17.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No overflow mode is set, so a very long recipient name is clipped rather than
            // ellipsized.
            Text(text = address.recipient, color = TextHint, style = AppTypography.body, maxLines = 1, softWrap = false)
            Spacer(
                modifier = Modifier.width(AppSpacing.medium)
            )
            // The phone is also single-line and sits directly after the name and the spacer, so a
            // long name can push it out of view.
            Text(text = address.phone, color = TextHint, style = AppTypography.body, maxLines = 1, softWrap = false)
        }
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        // SpaceBetween puts the default toggle at the left edge and the action group at the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Setting the default is a no-op when this address already is the default.
            val setDefaultClick = remember(address, onSetDefault) { { if (!address.isDefault) onSetDefault() } }
            // The whole icon-and-label row is the tap target for setting the default, and taps go
            // through the guarded wrapper above.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                modifier = Modifier
                    .heightIn(min = 16.dp)
                    .testTag("address_set_default_${address.id}")
                    .noRippleClickable(setDefaultClick)
            ) {
                // The default state shows the check image. Otherwise the row shows an empty
                // bordered circle of the same 14dp size, so the label never shifts between states.
                if (address.isDefault) {
                    Image(
                        painter = painterResource(Res.drawable.figma_address_check_vector),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .border(AppBorders.standard, TextHint, AppShapes.circle)
                    )
                }
                // The label turns gold only for the default address and stays in the hint colour
                // otherwise.
                Text(text = "设为默认", color = if (address.isDefault) AppColors.textGold else TextHint, style = AppTypography.body, fontWeight = FontWeight.Bold)
            }
            // The action group has a fixed width of 136dp, so the buttons sit in the same place on
            // every card whatever the address text.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                modifier = Modifier.width(136.dp)
            ) {
                // The edit button uses gold colours and carries the per-address tag used to find
                // it in tests.
                AddressActionButton("编辑", Gold, AppColors.textGold, "address_edit_${address.id}", onClick = onEdit)
                // The delete button uses the hint and dark text colours, and it forwards to
                // onDelete directly with no confirmation step in this composable.
                AddressActionButton("删除", TextHint, TextDark, "address_delete_${address.id}", onClick = onDelete)
            }
        }
    }
}
