/*
 * Fixed dp sizes for the store-gold screen's tabs, content areas, footers, cards, fields and
 * upload boxes; mail and non-logistics modes have separate content and footer heights.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.ui.unit.dp

internal object StoreGoldLayout {
    val DesignWidth = 390.dp
    val TabBarHeight = 64.dp
    val TabItemHeight = 48.dp
    val TabItemVerticalPadding = 10.dp
    val MailContentHeight = 594.dp
    val NonLogisticsContentHeight = 343.dp
    val FooterHeight = 98.dp
    val NonLogisticsFooterHeight = 110.dp
    val ReceiverCardHeight = 79.dp
    val ExpressCardHeight = 216.dp
    val MetalsCardHeight = 280.dp
    val FieldHeight = 42.dp
    val UploadHeight = 80.dp
    val NonLogisticsUploadCardHeight = 140.dp
}
