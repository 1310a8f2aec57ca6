/*
 * Collects UserPersonalEffect values one at a time and turns each into UI work. It either shows a
 * snackbar message or writes a PersonalSafetyResult into a MutableState owned by the caller.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Shows toasts as snackbars and records the outcome of report/block actions.
internal class UserPersonalEffectCollector(
    private val snackbarHostState: SnackbarHostState,
    private val safetyResult: MutableState<PersonalSafetyResult?>,
) : FlowCollector<UserPersonalEffect> {
    override suspend fun emit(effect: UserPersonalEffect) {
        when (effect) {
            is UserPersonalEffect.ShowToast -> snackbarHostState.showSnackbar(effect.message)
            // Each safety effect overwrites any earlier result, so a later BLOCKED replaces
            // REPORTED.
            UserPersonalEffect.ReportSubmitted -> safetyResult.value = PersonalSafetyResult.REPORTED
            UserPersonalEffect.UserBlocked -> safetyResult.value = PersonalSafetyResult.BLOCKED
        }
    }
}
