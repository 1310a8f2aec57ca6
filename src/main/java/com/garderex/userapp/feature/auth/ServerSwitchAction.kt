/*
 * Switches the business server to the selected environment, then dismisses on success or flags the
 * custom address on failure.
 */
package com.garderex.userapp.feature.auth

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.network.ApiEnvironment
import java.util.concurrent.CancellationException

internal suspend fun applyServerSwitch(
    module: SharedModule,
    onDismiss: () -> Unit,
    selectedEnv: MutableState<ApiEnvironment>,
    customDraft: MutableState<String>,
    customSelected: MutableState<Boolean>,
    customAddressError: MutableState<Boolean>,
    switching: MutableState<Boolean>,
) {
    try {
        val environment = selectedEnv.value
        // The custom address is only passed on when the custom option is selected.
        val customAddress = customDraft.value.trim().takeIf { customSelected.value }
        module.switchBusinessServer(
            environment,
            customAddress
        )
        // Reached only when switchBusinessServer returns without throwing.
        onDismiss()
    } catch (exception: CancellationException) {
        // Rethrowing lets cancellation stop the coroutine instead of being reported as a bad
        // custom address.
        throw exception
    } catch (exception: Exception) {
        // Any other failure flags the custom address and leaves the dialog open.
        customAddressError.value = true
    } finally {
        // Runs on success, failure and cancellation, so the switching flag is always cleared.
        switching.value = false
    }
}
