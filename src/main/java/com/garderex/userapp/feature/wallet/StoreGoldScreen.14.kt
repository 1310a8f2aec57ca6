/*
 * Builds the consent row for the store-gold wallet flow, plus a modifier helper that attaches a
 * click handler only when it is enabled.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText

@Composable
private fun AgreementCheckRow(
    agreed: Boolean,
    businessLabel: String,
    onToggle: () -> Unit,
    onShowBusiness: () -> Unit,
    onShowAntiFraud: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The row uses three segments in a fixed order: a plain lead-in, the caller's business label
    // and the anti-fraud agreement. Only the last two are clickable. The test tag is appended to
    // the caller's modifier.
    AppAgreementRow(
        agreed = agreed,
        onToggle = onToggle,
        segments = listOf(
            AppAgreementText("阅读并同意"),
            AppAgreementText(businessLabel, onClick = onShowBusiness),
            AppAgreementText("《反诈安全协议》", onClick = onShowAntiFraud)
        ),
        modifier = modifier.testTag("store_gold_agreement")
    )
}

// Adds a ripple-free click handler only while enabled; otherwise the modifier is returned unchanged.
@Composable
private fun Modifier.clickableWhen(enabled: Boolean, onClick: () -> Unit): Modifier {
    return if (enabled) noRippleClickable(onClick = onClick) else this
}
