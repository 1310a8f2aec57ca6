/*
 * Routes profile effects to the address-list screen: errors become snackbars, while messages may
 * close the address form and set a short-lived success text in shared Compose state.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AddressListEffectCollector(
    private val snackbarHostState: SnackbarHostState,
    private val scope: CoroutineScope,
    private val showForm: MutableState<Boolean>,
    private val successMessage: MutableState<String?>
) : FlowCollector<ProfileEffect> {
    override suspend fun emit(value: ProfileEffect) {
        // ShowError suspends until the snackbar is dismissed, which holds back later effects;
        // ShowMessage returns at once because its timer runs in scope.
        when (value) {
            is ProfileEffect.ShowError -> snackbarHostState.showSnackbar(value.message)
            is ProfileEffect.ShowMessage -> {
                if (value.closeAddressForm) {
                    showForm.value = false
                }
                // Show the success message briefly, then clear it.
                scope.launch {
                    successMessage.value = value.message
                    // The message stays set for 1500 ms.
                    delay(1500)
                    successMessage.value = null
                }
            }
            is ProfileEffect.ProfileUpdated -> Unit
        }
    }
}
