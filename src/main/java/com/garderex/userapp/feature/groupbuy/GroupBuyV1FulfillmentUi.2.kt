/*
 * Builds the fulfillment section of the group-buy screen: small handlers turn user input into
 * events, and composables lay out the pickup form and a card frame. Each handler copies the
 * current GroupBuyV1Selection with one field changed and sends the whole copy through onEvent as
 * GroupBuyV1Event.Select. The selection is owned by whoever handles those events, and this UI only
 * proposes replacements. PickupDetails wires its name and phone inputs to these handlers and
 * leaves date picking to the caller through onPickDate. GroupBuyFulfillmentCard gives these
 * sections a shadowed, rounded surface with an optional title.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyV1Selection
import com.garderex.userapp.domain.model.GroupBuyV1ShippingOption
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.row_arrow

// Pickup/shipping selection handlers, the pickup details section and the
// fulfillment card container of the group-buy fulfillment UI.
private fun selectFulfillmentType(
    onEvent: (GroupBuyV1Event) -> Unit,
    selection: GroupBuyV1Selection,
    type: Int,
) {
    // The copy keeps every other field, so the event carries a full selection, not a diff. A stale
    // selection argument would therefore overwrite newer values.
    onEvent(
        GroupBuyV1Event.Select(
            selection.copy(
                fulfillmentType = type,
            ),
        ),
    )
}

// Choosing a shipping option also requests a fresh order preview.
private fun selectShippingOption(
    onEvent: (GroupBuyV1Event) -> Unit,
    selection: GroupBuyV1Selection,
    option: GroupBuyV1ShippingOption,
) {
    // Select is sent before Preview, so if events are handled in order, the preview is requested
    // after the new expressType has been proposed.
    onEvent(
        GroupBuyV1Event.Select(
            selection.copy(
                expressType = option.expressType,
            ),
        ),
    )
    onEvent(GroupBuyV1Event.Preview)
}

private fun selectPickupName(
    onEvent: (GroupBuyV1Event) -> Unit,
    selection: GroupBuyV1Selection,
    value: String,
) {
    // take(64) keeps at most the first 64 Chars: a 70-character paste is cut to 64, and shorter
    // input passes unchanged.
    onEvent(
        GroupBuyV1Event.Select(
            selection.copy(
                name = value.take(64),
            ),
        ),
    )
}

private fun selectPickupPhone(
    onEvent: (GroupBuyV1Event) -> Unit,
    selection: GroupBuyV1Selection,
    value: String,
) {
    // Unlike the name, the phone is stored exactly as typed, with no length cap or trimming here.
    onEvent(
        GroupBuyV1Event.Select(
            selection.copy(
                phone = value,
            ),
        ),
    )
}

/**
 * enabled gates both text inputs and the date row's click together. The ColumnScope receiver means
 * this can only be called inside a Column.
 */
@Composable
private fun ColumnScope.PickupDetails(
    selection: GroupBuyV1Selection,
    enabled: Boolean,
    onEvent: (GroupBuyV1Event) -> Unit,
    onPickDate: () -> Unit,
) {
    // The lambda is remembered with selection as a key, so it is rebuilt whenever the selection
    // changes. Each keystroke then copies the latest selection; keying on onEvent alone would keep
    // the first selection and undo later edits to other fields.
    GroupBuyPickupInput(
        "提货人姓名",
        selection.name,
        "请输入提货人真实姓名",
        enabled,
        onValueChange = remember(onEvent, selection) {
            { value ->
                selectPickupName(
                    onEvent,
                    selection,
                    value,
                )
            }
        },
    )
    GroupBuyPickupInput(
        "提货人手机号",
        selection.phone,
        "请输入提货人手机号",
        enabled,
        numeric = true,
        onValueChange = remember(onEvent, selection) {
            { value ->
                selectPickupPhone(
                    onEvent,
                    selection,
                    value,
                )
            }
        },
    )
    // clip comes before background and clickable so both the fill and the press feedback stay
    // inside the rounded corners. The inner padding comes after heightIn, so it sits within the
    // 41dp minimum height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 9.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(Color(0xFFF6F7F8))
            .clickable(enabled = enabled, onClick = onPickDate)
            .heightIn(min = 41.dp)
            .padding(horizontal = 9.dp, vertical = AppSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GroupBuyRequiredLabel("预约自提日期")
        // A blank or whitespace-only date shows the grey placeholder. The text and the colour use
        // the same blank test, so they always change together.
        Text(
            text = selection.date.ifBlank { "请选择日期" },
            modifier = Modifier.weight(1f),
            style = AppTypography.hint.copy(fontSize = 12.5.sp),
            color = if (selection.date.isBlank()) Color(0xFFAAAAAA) else AppColors.textBody,
            textAlign = TextAlign.End,
        )
        Image(
            painter = painterResource(Res.drawable.row_arrow),
            contentDescription = null,
            modifier = Modifier.size(AppSizes.iconSmall),
        )
    }
}

@Composable
fun GroupBuyFulfillmentCard(
    title: String = "",
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is applied after clip and background and before the inner padding. It
    // therefore cannot replace the outer padding or the shadow, and anything it adds acts inside
    // the card frame.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.tiny)
            .shadow(
                AppElevation.low,
                AppShapes.card,
                ambientColor = Color(0xFF5B4612).copy(alpha = 0.06f),
                spotColor = Color(0xFF5B4612).copy(alpha = 0.06f),
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .then(modifier)
            .padding(13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With the default empty title, both the title and its 9dp spacer are skipped, so the
        // content starts at the top edge of the padding.
        if (title.isNotBlank()) {
            Text(
                title,
                style = AppTypography.sectionTitle.copy(fontSize = 15.sp),
                color = Color(0xFF2F2F2F),
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(9.dp))
        }
        content()
    }
}
