/*
 * One-off results the profile feature sends to its UI: plain messages, errors, and a finished
 * profile update.
 */
package com.garderex.userapp.feature.profile

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.core.platform.PickedImage

sealed interface ProfileEffect : UiEffect {
    data class ShowMessage(val message: String, val closeAddressForm: Boolean = false) : ProfileEffect
    data class ShowError(val message: String) : ProfileEffect
    /**
     * backgroundImage is nullable, so an update may carry no picked image.
     */
    data class ProfileUpdated(val userId: Long, val backgroundImage: PickedImage?) : ProfileEffect
}
