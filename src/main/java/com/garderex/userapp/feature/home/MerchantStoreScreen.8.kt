package com.garderex.userapp.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.share.AppShareContent
import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.domain.model.MerchantStoreInfo
import com.garderex.userapp.navigation.H5Routes

private fun merchantShareContent(info: MerchantStoreInfo, merchantId: Long): AppShareContent {
    val url = H5Routes.merchantStore(merchantId)
    return AppShareContent(
        info.name.ifBlank { "" },
        info.description.ifBlank { "来水贝搬运工看看这家店铺" },
        url,
        buildString {
            if (info.name.isNotBlank()) append(info.name)
            append("\n")
            append(url)
        },
        info.logoUrl,
    )
}

private fun formatMerchantWeight(weight: Double): String {
    val safe = weight
    return if (safe == safe.toLong().toDouble()) safe.toLong().toString()
    else safe.formatFixed(2).trimEnd('0').trimEnd('.')
}

private fun formatMerchantSales(sales: Long): String =
    when {
        sales >= 10000 -> "${(sales / 10000.0).formatFixed(1).trimEnd('0').trimEnd('.')}"
        sales >= 1000 -> "${(sales / 1000.0).formatFixed(1).trimEnd('0').trimEnd('.')}"
        sales > 0 -> "$sales+"
        else -> "0"
    }

// Clickable without the ripple indication.
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}
