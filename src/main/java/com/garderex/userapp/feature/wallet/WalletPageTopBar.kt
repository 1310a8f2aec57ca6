/*
 * Renders the top bars for wallet screens. WalletPageTopBar is a light bar that wraps AppTopBar
 * with the package's card and dark text colors. FinancialBalanceHeader stacks a transparent
 * AppTopBar over a balance row on a dark vertical gradient, with an optional gold wallet badge on
 * the right. Both pass title, pagePath and onBack straight to AppTopBar and add no state of their
 * own.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_login_wallet_vector

/**
 * onBack is nullable here, with a default of null, and is forwarded unchanged to AppTopBar.
 */
@Composable
fun WalletPageTopBar(
    title: String,
    pagePath: String,
    onBack: (() -> Unit)? = null,
) {
    AppTopBar(
        title = title,
        pagePath = pagePath,
        onBack = onBack,
        leftContent = walletPageTopBarBackIcon.takeIf { onBack != null },
        colors =
            AppTopBarDefaults.colors(
                containerColor = wCardBg,
                navigationIconColor = wTextDark,
                titleColor = wTextDark,
            ),
        rightContent = {
            Spacer(modifier = Modifier.size(1.dp))
        },
    )
}

/**
 * Unlike WalletPageTopBar, this header requires a non-null onBack.
 */
@Composable
fun FinancialBalanceHeader(
    title: String,
    pagePath: String,
    label: String,
    balance: String,
    onBack: () -> Unit,
    showWalletIcon: Boolean = false,
) {
    // The gradient sits on the outer Column, so one background spans both the top bar and the
    // balance row beneath it.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(listOf(Color(0xFF17130F), Color(0xFF392F28))),
                ),
    ) {
        AppTopBar(
            title = title,
            pagePath = pagePath,
            onBack = onBack,
            colors =
                AppTopBarDefaults.colors(
                    containerColor = Color.Transparent,
                    navigationIconColor = Color.White,
                    titleColor = Color.White,
                ),
        )

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = AppSpacing.large,
                        top = AppSpacing.medium,
                        end = AppSpacing.section,
                        bottom = AppSpacing.small,
                    ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the icon leaves, which pushes the
            // badge to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = wGold, style = AppTypography.body)
                Spacer(Modifier.height(AppSpacing.small))
                // The balance is shown exactly as passed, with only a yen sign and a space in
                // front, so "12.50" becomes "¥ 12.50". Any number formatting must happen before
                // this call.
                Text(
                    "¥ $balance",
                    color = Color.White,
                    style = AppTypography.largeAmount,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The badge appears only when showWalletIcon is true, and it defaults to false.
            if (showWalletIcon) {
                Box(
                    modifier =
                        Modifier
                            .size(52.dp)
                            .clip(AppShapes.circle)
                            .background(wGold),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is decorative and has no content description. It is a 30dp
                    // dark-tinted image centered in the 52dp gold circle.
                    Image(
                        painterResource(Res.drawable.figma_login_wallet_vector),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        colorFilter = ColorFilter.tint(wTextDark),
                    )
                }
            }
        }
    }
}
