/*
 * Turns a wallet record's amount and remark into display strings, and shows a scrollable dialog
 * with a withdrawal record's photos (or a no-photo note) and, when the status is -1, its failure
 * reason.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.AppDialog
import com.garderex.userapp.domain.model.WalletActivityRecord
import com.garderex.userapp.domain.model.WalletRecordTab

/**
 * Trimmed blank or "--" amounts come back as they are; otherwise a yuan sign goes after any
 * leading sign, so " +12.50 " gives "+¥12.50" and "8" gives "¥8".
 */
private fun walletRecordMoneyText(amount: String) = when {
    amount.trim().isEmpty() || amount.trim() == "--" -> amount.trim()
    amount.trim().startsWith('+') || amount.trim().startsWith('-') -> "${amount.trim().first()}¥${amount.trim().drop(1).trim()}"
    else -> "¥${amount.trim()}"
}
/**
 * STORAGE and MATERIAL_DEDUCTION records always get an empty remark.
 */
private fun walletRecordRemark(record: WalletActivityRecord) = if (record.tab == WalletRecordTab.STORAGE || record.tab == WalletRecordTab.MATERIAL_DEDUCTION) {
    ""
} else {
    // The fail message is added only for WITHDRAW records with status -1; blank parts are dropped
    // and duplicates removed, so a remark equal to the fail message appears once, and two
    // different parts are joined with a full-width semicolon.
    listOf(record.remark, record.failMessage.takeIf { record.tab == WalletRecordTab.WITHDRAW && record.status == -1 }.orEmpty())
        .map(String::trim)
        .filter(String::isNotBlank)
        .distinct()
        .joinToString("；")
}

@Composable
private fun WithdrawDetailDialog(record: WalletActivityRecord, onDismiss: () -> Unit, onPreview: (String) -> Unit) = AppDialog(
    onDismiss = onDismiss,
    content = {

        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
        ) {

            Row(
                modifier = Modifier
                    .padding(bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                if (record.photoFiles.isNotEmpty()) {

                    WithdrawPhotoList(
                        photoFiles = record.photoFiles,
                        onPreview = onPreview
                    )

                } else {
                    Text(
                        text = "平台打款无照片",
                        color = Grey6,
                        fontSize = 13.sp
                    )
                }

                // The weighted spacer takes the free width so the failure text sits at the right
                // edge; when that text is shown, both have weight 1f and split the leftover width
                // evenly.
                Spacer(
                    modifier = Modifier
                        .weight(1f)
                )

                // This checks the same status as the remark helper but not the tab, and the text
                // is cut to two lines with an ellipsis.
                if (record.status == -1 && record.failMessage.isNotBlank()) {
                    Text(
                        text = "失败原因：${record.failMessage}",
                        color = ErrorRed,
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.End,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

        }
    }
)
