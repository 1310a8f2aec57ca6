/*
 * Draws the group-buy spec picker as a bottom sheet: a header with image, price and current
 * choice, a grid of spec pills, and a quantity stepper. The sheet keeps no state of its own; the
 * caller owns the selected key and quantity and changes them through the onSelect, onDecrease and
 * onIncrease callbacks, after which the sheet is redrawn with the new values. The price comes from
 * calculateGroupBuyTotal for the resolved spec and quantity.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garderex.userapp.R
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.feature.order.OrderBottomSheet

// Quantity stepper button; only clickable while enabled, greyed out otherwise.
@Composable
private fun QuantityButton(
  text: String,
  enabled: Boolean,
  onClick: () -> Unit,
) {
  Box(
    modifier =
      Modifier
        .width(32.dp)
        .fillMaxHeight()
        .let { if (enabled) it.detailClick(onClick) else it },
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = text,
      color = if (enabled) groupText else Color(0xFFB8BCC4),
      style = AppTypography.pageTitle,
    )
  }
}

/**
 * Stateless sheet body; detail may be null while loading, in which case the spec grid is empty and
 * the price shows 0.00.
 */
@Composable
private fun GroupSpecSheet(
  detail: GroupBuyProductDetail?,
  selectedId: String?,
  quantity: Int,
  onSelect: (String) -> Unit,
  onDecrease: () -> Unit,
  onIncrease: () -> Unit,
  onDismiss: () -> Unit,
) {
  // The first product attribute's name labels both the header line and the section title; a
  // missing or blank name falls back to the fixed label.
  val optionLabel = detail?.productAttributes?.firstOrNull()?.name.orEmpty().ifBlank { "重量" }
  // Resolves the spec used for price and header. When selectedId is null or matches no spec key,
  // the first spec is used, while the pills below still compare against selectedId itself and so
  // may show none selected.
  val selected = detail?.specs?.find { it.getSelectionKey() == selectedId } ?: detail?.specs?.firstOrNull()
  // First slider image, falling back to the main product image.
  val imageUrl = detail?.product?.sliderImages?.firstOrNull().orEmpty().ifBlank { detail?.product?.image.orEmpty() }
  // Both a detail and a resolved spec are needed to price; otherwise a literal zero amount is
  // shown.
  val total = if (detail != null && selected != null) calculateGroupBuyTotal(detail, selected, quantity) else "0.00"
  OrderBottomSheet(onDismiss = onDismiss) {
    Column(
      modifier =
        Modifier
          .fillMaxWidth()
          .heightIn(max = 620.dp)
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
      Row(verticalAlignment = Alignment.Top) {
        Box(
          modifier =
            Modifier
              .size(100.dp)
              .offset(y = (-12).dp)
              .background(groupSurface, RoundedCornerShape(4.dp)),
        ) {
          // The default product image is used both while loading and on failure, which also covers
          // a blank URL.
          AsyncImage(model = imageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), error = painterResource(id = R.drawable.default_product_image), placeholder = painterResource(id = R.drawable.default_product_image))
        }
        Spacer(Modifier.width(12.dp))
        Column {
          Text(text = "¥$total".formatMoneyPrefix(), color = groupRed, style = AppTypography.orderSpecPrice)
          Spacer(Modifier.height(4.dp))
          Text(text = "已选 $optionLabel: ${selected?.getSelectionKey().orEmpty()}", color = groupTextSecondary, style = AppTypography.meta, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        }
        Spacer(Modifier.weight(1f))
        Box(modifier = Modifier.size(24.dp).detailClick(onDismiss), contentAlignment = Alignment.Center) {
          Icon(imageVector = Icons.Filled.Close, contentDescription = null, tint = groupText, modifier = Modifier.size(10.dp))
        }
      }
      Spacer(Modifier.height(12.dp))
      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = optionLabel, color = groupText, style = AppTypography.orderCard)
        Spacer(Modifier.width(4.dp))
        Text(text = "*", color = groupRed, style = AppTypography.orderCard)
      }
      Spacer(Modifier.height(8.dp))
      // Lays specs out three per row, each pill weighted equally. For example, 7 specs give rows
      // of 3, 3 and 1, and the lone pill in the last row stretches across the full width.
      detail
        ?.specs
        .orEmpty()
        .chunked(3)
        .forEach { rowSpecs ->
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            rowSpecs.forEach { spec ->
              RadioOptionPill(text = spec.getSelectionKey(), selected = spec.getSelectionKey() == selectedId, modifier = Modifier.weight(1f), onClick = { onSelect(spec.getSelectionKey()) })
            }
          }
          Spacer(Modifier.height(8.dp))
        }
      Spacer(Modifier.height(8.dp))
      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = "购买数量", color = groupText, style = AppTypography.orderCard)
        Spacer(Modifier.weight(1f))
        // Decrease is disabled at 1, so this stepper never asks to go below one. Increase is
        // always enabled, so any upper limit rests with the caller's onIncrease.
        val decreaseEnabled = quantity > 1
        QuantityButton(text = "-", enabled = decreaseEnabled, onClick = onDecrease)
        Text(text = quantity.toString(), modifier = Modifier.widthIn(min = 36.dp), textAlign = TextAlign.Center, color = groupText, style = AppTypography.quantity)
        QuantityButton(text = "+", enabled = true, onClick = onIncrease)
      }
      // This fixed gap extends the scrollable content 120dp past the stepper row.
      Spacer(Modifier.height(120.dp))
    }
  }
}
