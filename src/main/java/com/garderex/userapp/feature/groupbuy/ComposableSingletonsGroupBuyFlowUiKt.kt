/*
 * Holds one shared composable lambda that shows a snackbar's message text through AppTip; it
 * captures no state, so one instance serves every use.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

import com.garderex.userapp.core.ui.AppTip

internal object `ComposableSingletons$GroupBuyFlowUiKt` {
    // Snackbar content: shows the snackbar message as an app tip.
    internal val `lambda$_52897709`: @Composable (SnackbarData) -> Unit = { data ->
        AppTip(data.visuals.message)
    }
}
