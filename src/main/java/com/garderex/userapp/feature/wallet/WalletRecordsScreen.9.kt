/*
 * Declares the wallet records screen's one-shot effects and UI state, and formats each wallet
 * activity record for display according to its tab. Amounts, weights and prices stay strings the
 * whole way through, so signs and zero checks are done by text edits and exact string matches,
 * never by numeric parsing. The record's tab picks the branch in every helper: weight tabs
 * (STORAGE, MATERIAL_DEDUCTION) show grams, and the rest show money. recordAmountText is the
 * public entry: it builds a raw signed string per tab, then sends money tabs through
 * walletRecordMoneyText. WalletRecordPrimaryInfo renders a record's status badge and info line,
 * using DetailLine and walletRecordStatusColors.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.WalletActivityRecord
import com.garderex.userapp.domain.model.WalletRecordTab

/**
 * Starts on the TRANSACTION tab at page 0 with no records, and with hasMore true so that more
 * records may be requested before any response arrives.
 */
data class WalletRecordsUiState(
    val selectedTab: WalletRecordTab = WalletRecordTab.TRANSACTION,
    val page: Int = 0,
    val records: List<WalletActivityRecord> = emptyList(),
    val refreshing: Boolean = false,
    val hasMore: Boolean = true,
    val loadError: Boolean = false
)

private val RecordsPageBackground = AppColors.pageBackground
private val RecordsOrange = AppColors.primary
private val RecordsText = AppColors.textBody
private val RecordsGray = AppColors.textSecondary
private val RecordsRed = Color(0xFFFF4D4F)
private val RecordsGreen = Color(0xFF03B750)
private val RecordsSuccess = Color(0xFF4CAF50)
private val RecordsSuccessBg = Color(0xFFF0FBF0)
private val RecordsPending = AppColors.textGold
private val RecordsPendingBg = Color(0xFFFFF7E0)
private val RecordsFailureBg = Color(0xFFFFEDED)
private val RecordsInfoStyle = AppTypography.body.copy(lineHeight = 17.sp)
private val RecordsBadgeStyle = AppTypography.assistLabel.copy(lineHeight = 13.sp)

/**
 * Gives each of the seven tabs its own fixed string; the when covers every enum value, so adding a
 * tab fails to compile until it gets a string here.
 */
private val WalletRecordTab.emptyText: String
    get() = when (this) {
        WalletRecordTab.WITHDRAW -> "\u6682\u65e0\u63d0\u73b0\u8bb0\u5f55"
        WalletRecordTab.TRANSACTION -> "\u6682\u65e0\u670d\u52a1\u8bb0\u5f55"
        WalletRecordTab.MATERIAL_DEDUCTION -> "\u6682\u65e0\u6263\u6599\u6536\u8d27\u8bb0\u5f55"
        WalletRecordTab.BUY_MATERIAL -> "\u6682\u65e0\u8d2d\u4e70\u677f\u6750\u8bb0\u5f55"
        WalletRecordTab.SELL_MATERIAL -> "\u6682\u65e0\u5356\u51fa\u677f\u6750\u8bb0\u5f55"
        WalletRecordTab.STORAGE -> "\u6682\u65e0\u868c\u572c\u5165\u5e93\u8bb0\u5f55"
        WalletRecordTab.RECHARGE -> "\u6682\u65e0\u5145\u503c\u8bb0\u5f55"
    }

/**
 * For example, a RECHARGE record with status 0 gives false, a MATERIAL_DEDUCTION record always
 * gives false, and every other tab gives true.
 */
private fun WalletActivityRecord.canViewDetail(): Boolean =
    (tab != WalletRecordTab.RECHARGE || status == 1) && tab != WalletRecordTab.MATERIAL_DEDUCTION

/**
 * STORAGE records use storageId and all other tabs use materialId, so the id is only meaningful
 * together with knowing whether the tab is STORAGE.
 */
private val WalletActivityRecord.materialDetailId: Int
    get() = if (tab == WalletRecordTab.STORAGE) storageId else materialId

/**
 * replace removes every occurrence, not only a leading one, and each tab strips different signs:
 * WITHDRAW only "-", RECHARGE only "+", the others both.
 */
private fun WalletActivityRecord.primaryInfo(): String = when (tab) {
    WalletRecordTab.WITHDRAW -> "\u91d1\u989d\uff1a${amount.replace("-", "")}"
    WalletRecordTab.TRANSACTION -> "\u91d1\u989d\uff1a${amount.replace("+", "").replace("-", "")}"
    WalletRecordTab.RECHARGE -> "\u91d1\u989d\uff1a${amount.replace("+", "")}"
    WalletRecordTab.BUY_MATERIAL -> {
        // Only the exact text "0.00" falls back to matchAmount; "0" or "0.0" are shown as they
        // are.
        val value = if (amount == "0.00") matchAmount else amount
        "\u91d1\u989d\uff1a${value.replace("+", "").replace("-", "")}"
    }
    WalletRecordTab.SELL_MATERIAL -> {
        val value = if (amount == "0.00") matchAmount else amount
        "\u91d1\u989d\uff1a${value.replace("+", "").replace("-", "")}"
    }
    WalletRecordTab.STORAGE -> "\u6536\u8d27\u5b9e\u91cd\uff1a${weight}g"
    WalletRecordTab.MATERIAL_DEDUCTION -> "\u6263\u6599\u5b9e\u91cd\uff1a${weight}g"
}

/**
 * Blank name parts are dropped before joining with single spaces, so no double spaces appear; if
 * every part is blank, the result is "--".
 */
private val WalletActivityRecord.quoteText: String
    get() = listOf(
        materialTypeName,
        materialCategoryName,
        quoteTypeName,
        materialAppearanceName,
        materialColorName,
        materialQualityName
    ).filter(String::isNotBlank)
        .joinToString(" ")
        .ifBlank { "--" }

private val WalletActivityRecord.weightAndPriceText: String
    get() = buildString {
        append("\u6536\u8d27\u5b9e\u91cd\uff1a${weight}g")
        // The price segment is appended only when realTimePrice is non-blank; otherwise only the
        // weight is shown.
        if (realTimePrice.isNotBlank()) append("  \u91d1\u4ef7\uff1a\u00a5$realTimePrice/g")
    }

private fun WalletActivityRecord.detailsText(): String = when (tab) {
    // A null paymentMethodName falls back to a fixed label and a null accountDisplayName falls
    // back to "--"; every other tab uses quoteText.
    WalletRecordTab.RECHARGE -> paymentMethodName ?: "\u73b0\u91d1"
    WalletRecordTab.WITHDRAW -> accountDisplayName ?: "--"
    else -> quoteText
}

@Composable
private fun WalletRecordPrimaryInfo(record: WalletActivityRecord) {
    // Weight tabs show two detail lines and return early, so they never get the status badge or
    // the money line below.
    if (record.tab == WalletRecordTab.STORAGE || record.tab == WalletRecordTab.MATERIAL_DEDUCTION) {
        DetailLine("\u8d35\u91d1\u5c5e\u7c7b\u578b\uff1a", record.metalTypeName)
        DetailLine("\u91d1\u91cd\uff1a", "${record.weight}g")
        return
    }
    val amount = if (record.tab == WalletRecordTab.TRANSACTION) {
        // Removes one leading "+" and then one leading "-", so "+-5" and "-5" both become "5";
        // other tabs keep their text and have signs trimmed later by walletRecordMoneyText.
        record.amount.removePrefix("+").removePrefix("-").trim()
    } else {
        record.amount
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge appears only when there is a status message; its colors come from the numeric
        // status, not from the message text.
        if (record.statusMessage.isNotBlank()) {
            val colors = walletRecordStatusColors(record.status)
            Text(
                text = record.statusMessage,
                modifier = Modifier
                    .clip(AppShapes.tag)
                    .background(colors.second)
                    .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.micro),
                color = colors.first,
                fontWeight = FontWeight.Bold,
                style = RecordsBadgeStyle
            )
        }
        // RECHARGE never shows this line, and blank, "0" and "0.00" are hidden, while "0.0" would
        // still be shown.
        if (
            record.tab != WalletRecordTab.RECHARGE &&
            amount.isNotBlank() &&
            amount != "0" &&
            amount != "0.00"
        ) {
            // weight with fill = false lets the text shrink into the space left after the badge
            // and ellipsize to one line rather than push the badge off.
            Text(
                text = buildString {
                    if (record.realTimePrice.isNotBlank()) {
                        append("\u91d1\u4ef7\uff1a\u00a5${record.realTimePrice}/g  ")
                    }
                    append("\u91d1\u989d\uff1a${walletRecordMoneyText(amount)}")
                },
                modifier = Modifier.weight(1f, fill = false),
                color = RecordsGray,
                style = RecordsInfoStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Returns text color first and background second: 1 is success, any negative value is failure, and
 * all other values (0, 2, and so on) fall to pending.
 */
private fun walletRecordStatusColors(status: Int): Pair<Color, Color> =
    when {
        status == 1 -> RecordsSuccess to RecordsSuccessBg
        status < 0 -> RecordsRed to RecordsFailureBg
        else -> RecordsPending to RecordsPendingBg
    }

@Composable
private fun DetailLine(label: String, value: String) {
    Row(
        modifier = Modifier.padding(bottom = AppSpacing.tiny),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = RecordsGray,
            style = AppTypography.hint
        )
        Text(
            text = value,
            color = RecordsText,
            fontWeight = FontWeight.Medium,
            style = AppTypography.hint
        )
    }
}

/**
 * Strips every leading "+" and "-": "-12.50" becomes "12.50"; if nothing is left, as with "--",
 * the original text is returned, so "--" stays "--".
 */
private fun walletRecordMoneyText(amount: String): String =
    amount.trimStart('+', '-').ifBlank { amount }

fun recordAmountText(record: WalletActivityRecord): String {
    val rawAmount = when (record.tab) {
        WalletRecordTab.TRANSACTION -> record.amount
        WalletRecordTab.WITHDRAW -> record.amount.trim().removePrefix("+").removePrefix("-")
            .let { if (it.isBlank()) "" else "-$it" }
        // For example, a blank amount gives "--", which walletRecordMoneyText trims to empty and
        // then restores to "--" through ifBlank.
        WalletRecordTab.RECHARGE -> record.amount.trim().let {
            when {
                it.isBlank() -> "--"
                record.isRequestedRechargeAmount || record.status != 1 -> it
                else -> "+$it"
            }
        }
        // An exact "0.00" amount gives an empty string, which walletRecordMoneyText returns
        // unchanged because it is already blank.
        WalletRecordTab.BUY_MATERIAL -> if (record.amount == "0.00") "" else "-${record.amount}"
        WalletRecordTab.SELL_MATERIAL -> if (record.amount == "0.00") "" else "+${record.amount}"
        // For example, a weight of 3.2 gives "+3.2g", which is returned as is below.
        WalletRecordTab.STORAGE -> "+${record.weight}g"
        WalletRecordTab.MATERIAL_DEDUCTION -> "-${record.weight}g"
    }
    // Weight-based tabs keep their gram text; all others are formatted as money
    return when (record.tab) {
        WalletRecordTab.STORAGE, WalletRecordTab.MATERIAL_DEDUCTION -> rawAmount
        else -> walletRecordMoneyText(rawAmount)
    }
}
