/*
 * Agreement sheet shown before a checkout goes on: the agreement's HTML in a scrolling body, a
 * spinner while it loads, and one "agree" button that is enabled once text is there.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent

/**
 * Stateless: loading and html come from the caller, and the only outputs are onConfirm and
 * onDismiss.
 */
@Composable
fun CloudProcAgreementSheet(
    loading: Boolean,
    html: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing the sheet only calls onDismiss. Agreeing has to come from the button below.
    OrderBottomSheet(onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            Text(
                "服务协议",
                color = AppColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            // The body keeps at least 120dp so the spinner has room. It stops at 420dp, so a long
            // agreement scrolls inside the box instead of pushing the button out of view.
            Box(Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 420.dp), contentAlignment = Alignment.TopStart) {
                if (loading) {
                    // While loading, only the spinner is drawn, centred in the box, and the html
                    // is not composed.
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.actionGold)
                } else {
                    // The scroll state is remembered inside this branch. It starts again at the
                    // top whenever loading turns true and then false.
                    Column(Modifier.verticalScroll(rememberScrollState())) { HtmlContent(html) }
                }
            }
            // Enabled only when loading is done and html has non-whitespace text. An empty result
            // leaves the button disabled, so the user can only dismiss the sheet.
            Button(
                onClick = onConfirm,
                enabled = !loading && html.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.actionGold),
                modifier = Modifier.fillMaxWidth().testTag("agreement_confirm"),
            ) { Text("我已阅读并同意", color = Color.White) }
        }
    }
}
