/*
 * Opens the mail or save agreement dialog. It reuses the agreement text already in state and loads
 * the text only when that is blank.
 */
package com.garderex.userapp.feature.wallet

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun StoreGoldViewModel.showAgreement(forMail: Boolean) {
    viewModelScope.launch {
        if (forMail) {
            val content = currentState.mailAgreementContent.ifBlank {
                loadAgreement("saveGold")
            }
            // If loading still gives blank text, a toast is shown and the dialog stays closed.
            if (content.isBlank()) {
                sendEffect(StoreGoldEffect.ShowToast("寄金协议尚未就绪"))
                return@launch
            }
            // The loaded text is stored in state together with the flag, so later opens skip the
            // load.
            updateState { copy(showMailPermission = true, mailAgreementContent = content) }
        } else {
            val content = currentState.saveGoldAgreementContent.ifBlank {
                loadAgreement("saveGold")
            }
            if (content.isBlank()) {
                sendEffect(StoreGoldEffect.ShowToast("存金协议尚未就绪"))
                return@launch
            }
            updateState { copy(showSavePermission = true, saveGoldAgreementContent = content) }
        }
    }
}
