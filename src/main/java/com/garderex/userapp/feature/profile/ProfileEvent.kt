/*
 * Defines the closed set of actions the profile screen can send: loading the profile and
 * addresses, editing profile fields, changing the avatar, managing addresses and submitting
 * real-name details. Because ProfileEvent is sealed, a when over it can be exhaustive without an
 * else branch.
 */
package com.garderex.userapp.feature.profile

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.core.platform.AvatarImageSource
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.usecase.AddressCrudUseCase

sealed interface ProfileEvent : UiEvent {
    data object Load : ProfileEvent
    data object LoadProfile : ProfileEvent // 仅加载资料
    data object RefreshAddresses : ProfileEvent
    /**
     * Every field defaults to null, so a caller passes only the fields it sets and the rest stay
     * null.
     */
    data class UpdateProfile(
        val nickname: String? = null,
        val avatarUrl: String? = null,
        val gender: String? = null,
        val signature: String? = null,
        val address: String? = null,
        val age: Int? = null,
        val avatarSizeBytes: Long? = null,
        val backgroundImage: PickedImage? = null,
    ) : ProfileEvent
    data class ChangeAvatar(val source: AvatarImageSource) : ProfileEvent

    data object LoadAddressRegions : ProfileEvent
    data class AddAddress(val form: AddressCrudUseCase.Form) : ProfileEvent
    /**
     * Carries the id of the address being edited next to the new form, where AddAddress has only a
     * form.
     */
    data class UpdateAddress(
        val id: Long,
        val form: AddressCrudUseCase.Form,
    ) : ProfileEvent
    data class DeleteAddress(val id: Long) : ProfileEvent
    /**
     * Takes a whole Address rather than the id that DeleteAddress uses.
     */
    data class SetDefaultAddress(val address: Address) : ProfileEvent
    data class SubmitRealName(
        val name: String,
        val idNumber: String,
        val photoUrl: String,
    ) : ProfileEvent
}
