/*
 * Builds the membership screen's top bar by setting up the shared AppTopBar with the
 * MembershipHeader brush, a transparent container, and a white title and icons. An optional help
 * callback becomes a clickable icon in the actions slot; when it is null, no actions are passed.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_svip_help_vector

// The help icon is only shown when a help action is supplied.
@Composable
private fun MembershipTopBar(
    title: String,
    onBack: () -> Unit,
    onHelp: (() -> Unit)?,
) {
    // The bar is 48 dp high, and its container is transparent rather than a solid color, while the
    // brush argument supplies the header background.
    AppTopBar(
        title,
        "membership",
        brush = MembershipHeader,
        height = 48.dp,
        colors = AppTopBarDefaults.colors(
            containerColor = Color.Transparent,
            titleColor = Color.White,
            iconColor = Color.White,
        ),
        onBack = onBack,
        actions = onHelp?.let {
            {
                // The white tint matches the bar's iconColor, and the 20 dp icon calls the same
                // non-null onHelp when clicked.
                Image(
                    painter = painterResource(Res.drawable.figma_svip_help_vector),
                    contentDescription = "帮助",
                    modifier = Modifier.size(20.dp).membershipClickable(onHelp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        },
    )
}
