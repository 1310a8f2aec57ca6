/*
 * Declares every user action the merchant settlement screen can send to its MVI handler. These
 * cover the initial load, picking a type and categories, per-field text edits, image picks by
 * slot, sending a code, editing again and submitting.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiEvent

/**
 * Because the interface is sealed, a `when` expression over these events must handle every case,
 * so adding an event forces each handler to deal with it.
 */
sealed interface MerchantSettleEvent : UiEvent {
    data object Load : MerchantSettleEvent
    data class SelectType(val type: Int) : MerchantSettleEvent
    data class ToggleCategory(val id: Long) : MerchantSettleEvent
    data class NameChanged(val v: String) : MerchantSettleEvent
    data class PhoneChanged(val v: String) : MerchantSettleEvent
    data class CodeChanged(val v: String) : MerchantSettleEvent
    data class BankNameChanged(val v: String) : MerchantSettleEvent
    data class BankCodeChanged(val v: String) : MerchantSettleEvent
    data class BankCardChanged(val v: String) : MerchantSettleEvent
    data class IdNumberChanged(val v: String) : MerchantSettleEvent
    data class LicenseCodeChanged(val v: String) : MerchantSettleEvent
    data class RemarkChanged(val v: String) : MerchantSettleEvent
    data object EditAgain : MerchantSettleEvent
    data object Submit : MerchantSettleEvent
    data object SendCode : MerchantSettleEvent
    /**
     * The slot says which image field the picked image fills.
     */
    data class PickImage(val slot: MerchantImageSlot) : MerchantSettleEvent
}
