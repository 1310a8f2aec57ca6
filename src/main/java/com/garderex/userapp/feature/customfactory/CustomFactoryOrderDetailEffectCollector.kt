/*
 * Acts only on ShowMessage effects by showing a snackbar, suspending until the snackbar is
 * dismissed. Every other effect is ignored.
 */
package com.garderex.userapp.feature.customfactory

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class CustomFactoryOrderDetailEffectCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<CustomFactoryOrderEffect> {
    override suspend fun emit(value: CustomFactoryOrderEffect) {
        when (value) {
            is CustomFactoryOrderEffect.ShowMessage -> snackbar.showSnackbar(value.message)
            else -> Unit
        }
    }
}
