/*
 * Collects one address (recipient, phone, region, detail, default flag) in local Compose state and
 * hands it to the caller as an AddressCrudUseCase.Form when the top-bar save text is tapped. Input
 * is limited as it is typed, trimmed at submit time, and the region field hands off to a picker
 * through onRegionClick instead of taking text.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.usecase.AddressCrudUseCase

@Composable
fun AddressFormScreen(
    onBack: () -> Unit,
    onRegionClick: () -> Unit,
    onSubmit: (AddressCrudUseCase.Form) -> Unit,
) {
    // Both handles are used to drop focus and hide the soft keyboard before submitting or opening
    // the region picker.
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Plain remember keeps these values across recompositions only, so a configuration change
    // resets the form.
    var recipient by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var region by remember { mutableStateOf("") }
    var addressId by remember { mutableStateOf<Long?>(null) }
    var detail by remember { mutableStateOf("") }
    var isDefault by remember { mutableStateOf(false) }
    var showRegionPicker by remember { mutableStateOf(false) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBarBox(title = "添加地址", onBack = onBack,
                action = { Text("保存", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(horizontal = AppSpacing.small).clickable(interactionSource = null, indication = null) {
                    // Focus and keyboard are dismissed before onSubmit; every text field is
                    // trimmed, so "  Li " becomes "Li", and Form takes its values in this exact
                    // positional order.
                    focusManager.clearFocus(true); keyboard?.hide(); onSubmit(AddressCrudUseCase.Form(recipient.trim(), phone.trim(), region.trim(), detail.trim(), isDefault, addressId))
                }) })
        },
    ) {
        Column(Modifier.fillMaxSize().padding(start = AppSpacing.small, top = AppSpacing.medium, end = AppSpacing.small), verticalArrangement = Arrangement.spacedBy(AppSpacing.medium), horizontalAlignment = Alignment.Start) {
            // The lambdas are positional and must match AddressFormCard's parameter order; phone
            // keeps digits only, so "138-0013-8000x" becomes "13800138000", capped at 11.
            AddressFormCard(recipient, phone, region, detail,
                { recipient = it.take(20) }, { phone = it.filter(Char::isDigit).take(11) },
                // Region is chosen from a picker, not typed
                { focusManager.clearFocus(true); keyboard?.hide(); onRegionClick(); showRegionPicker = true },
                { detail = it.take(100) })
            // Each tap flips the current value, so two taps restore it.
            AddressDefaultCard(isDefault, { isDefault = !isDefault })
        }
    }
}
