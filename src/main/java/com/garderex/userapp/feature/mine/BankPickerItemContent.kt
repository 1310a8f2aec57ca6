/*
 * Renders one row of a lazy list of string options, followed by a full-width divider line. The
 * option text fills the row's width, and the row is made clickable to report its string through
 * onSelect. The item is read from items by position, so the index must lie within the list or the
 * lookup throws.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

private class BankPickerItemContent(
    private val items: List<String>,
    private val onSelect: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Both the test tag and the click lambda capture this value. A tap on the row for "X"
        // calls onSelect with "X", and that row's tag reads settings_card_bank_option_X.
        val _content = item
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("settings_card_bank_option_$_content")
                .cardNoRippleClickable(onClick = { onSelect(_content) })
                .padding(horizontal = AppSpacing.large),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item,
                modifier = Modifier.weight(1f),
                style = AppTypography.body,
                color = BankCardAddTextDark,
            )
        }
        // The divider sits outside the Row, so it is not part of the clickable row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(BankCardAddDivider),
        )
    }
}
