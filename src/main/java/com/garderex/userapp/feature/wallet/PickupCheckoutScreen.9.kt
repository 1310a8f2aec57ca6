/*
 * Renders the address picker used during pickup checkout, plus small helpers that turn raw order
 * fields into display text and icons. The dialog is stateless. It shows the addresses passed in,
 * highlights the one matching selectedId, and reports taps through callbacks, so the caller owns
 * both the selection and whether the dialog stays open.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Address
import org.jetbrains.compose.resources.DrawableResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_truck_vector
import userapp.shared.generated.resources.pickup_sf_air
import userapp.shared.generated.resources.pickup_sf_collect
import userapp.shared.generated.resources.pickup_sf_land

/**
 * Background for the dialog's cancel button only.
 */
private val PickupBackButton = Color(0xFFFFFAED)

// Address picker: lists the available addresses (or a hint when there are none) and a cancel button.
@Composable
private fun PickupAddressDialog(list: List<Address>, selectedId: Long?, onCancel: () -> Unit, onSelect: (Long) -> Unit) {
    Column(Modifier.fillMaxWidth().clip(AppShapes.dialog).background(wCardBg).padding(AppSpacing.large)) {
        Text("选择收货地址", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
        Spacer(Modifier.height(AppSpacing.medium))
        // An empty list shows a hint instead of the list. The list is capped at 360dp so long
        // lists scroll inside the dialog. Items are keyed by id, so ids must be unique in the
        // list.
        if (list.isEmpty()) Text("暂无可用地址，请先在地址管理中添加", Modifier.padding(vertical = AppSpacing.section), color = wTextGray, style = AppTypography.body) else LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) { items(list, key = { it.id }) { address ->
            val active = address.id == selectedId
            // Tapping a row only reports its id. The dialog does not close or change its highlight
            // until the caller passes a new selectedId.
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).noRippleClickable { onSelect(address.id) }.padding(vertical = AppSpacing.section)) {
                SelectionIcon(active)
                Spacer(Modifier.width(AppSpacing.section))
                Column(Modifier.weight(1f)) {
                    Row {
                        Text(address.name, color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.body)
                        Spacer(Modifier.width(AppSpacing.medium))
                        Text(address.phone, color = wTextGray, style = AppTypography.body)
                    }
                    // Both full-width and ASCII commas are stripped from region before detail is
                    // appended, e.g. region "A,B" with detail "C" gives "ABC". This matches
                    // pickupAddressText.
                    Text(address.region.replace("，", "").replace(",", "") + address.detail, color = wTextGray, maxLines = 2, overflow = TextOverflow.Ellipsis, style = AppTypography.listSubtitle)
                }
            }
        } }
        Spacer(Modifier.height(AppSpacing.medium))
        // The cancel box has a 44dp minimum height so it stays tappable.
        Box(Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(AppShapes.card).background(PickupBackButton).noRippleClickable(onCancel), contentAlignment = Alignment.Center) { Text("取消", color = wTextDark, style = AppTypography.button) }
    }
}

/**
 * Codes 1 to 3 get fixed labels, and any other code falls back to a generic label.
 */
private fun metalName(type: Int): String = when (type) { 1 -> "黄金"; 2 -> "铂金"; 3 -> "白银"; else -> "未知金属" }
/**
 * Unparseable input is returned unchanged, e.g. "abc" stays "abc". Only numeric strings go through
 * fmt3.
 */
private fun formatPickupWeight(value: String): String = value.toDoubleOrNull()?.let { fmt3(it) } ?: value
private fun pickupAddressText(address: Address): String = address.region.replace("，", "").replace(",", "") + address.detail
/**
 * Only codes 2, 3 and 4 get dedicated icons, and every other code, including 1, uses the truck
 * vector.
 */
private fun pickupCourierIcon(type: Int): DrawableResource = when (type) { 2 -> Res.drawable.pickup_sf_land; 3 -> Res.drawable.pickup_sf_air; 4 -> Res.drawable.pickup_sf_collect; else -> Res.drawable.figma_order_truck_vector }
