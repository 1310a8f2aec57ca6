/*
 * Turns each screen event of the gold-bar payment order flow into a state change, a one-shot
 * effect or a call to a private handler. Plain field edits become copies of the current state
 * through updateState, while toasts and navigation go out through sendEffect and leave state
 * untouched. Integral deduction is handed to a separate controller, which receives integral
 * actions unchanged and is also notified when the delivery address changes.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.feature.order.IntegralDeductionController

class GoldBarPayOrderViewModel : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>() {

    /**
     * Receives every Integral action as is, and is told through contextChanged with forceRetry
     * whenever a new address is selected.
     */
    private val integralController: IntegralDeductionController

    override fun handleEvent(event: GoldBarPayOrderEvent) {
        when (event) {
            GoldBarPayOrderEvent.Load -> load()
            is GoldBarPayOrderEvent.SetDeliveryType -> setDeliveryType(event.type)
            GoldBarPayOrderEvent.NextStep -> goNextStep()
            GoldBarPayOrderEvent.PrevStep -> goPrevStep()
            is GoldBarPayOrderEvent.SetCourierIndex -> setCourierIndex(event.index)
            is GoldBarPayOrderEvent.ReceiverNameChanged -> updateState { it.copy(receiverName = event.value) }
            is GoldBarPayOrderEvent.ReceiverPhoneChanged -> updateState { it.copy(receiverPhone = event.value) }
            is GoldBarPayOrderEvent.PickupDateChanged -> updateState { it.copy(pickupDate = event.value) }
            GoldBarPayOrderEvent.OpenPickupCalendar -> loadPickupAvailableDates()
            // Only a toast is sent; state stays the same, so the chosen pickup date is not
            // cleared.
            GoldBarPayOrderEvent.PickupUnavailableDateClicked -> sendEffect(GoldBarPayOrderEffect.ShowToast("该日期不可预约"))
            is GoldBarPayOrderEvent.AddressSelected -> {
                updateState { it.copy(address = event.address) }
                // The address is written before the controller is notified, so any state it reads
                // already holds the new address.
                integralController.contextChanged(forceRetry = true)
            }
            GoldBarPayOrderEvent.OpenAddress -> sendEffect(GoldBarPayOrderEffect.NavigateAddressList)
            is GoldBarPayOrderEvent.SetPayType -> setPayType(event.key)
            is GoldBarPayOrderEvent.SwitchTransferType -> switchType(event.isBank)
            is GoldBarPayOrderEvent.TransferOrderNoChanged -> updateState { it.copy(transferOrderNo = event.value) }
            GoldBarPayOrderEvent.PickVoucher -> pickVoucher()
            is GoldBarPayOrderEvent.RemoveVoucher -> updateState {
                // Drops just the image at event.index, so images a, b, c with index 1 become a, c;
                // an index outside the list leaves it unchanged.
                it.copy(voucherImages = it.voucherImages.filterIndexed { index, _ -> index != event.index })
            }
            GoldBarPayOrderEvent.ToggleAgreement -> toggleAgreement()
            GoldBarPayOrderEvent.ShowAgreement -> openAgreement()
            GoldBarPayOrderEvent.DismissAgreement -> updateState { it.copy(showAgreementDialog = false) }
            GoldBarPayOrderEvent.ConfirmAgreement -> {
                // Local confirmation only applies when no e-sign agreement is in use
                if (currentState.eSignAgreementId == null) {
                    // Agreement and dialog visibility change in one copy; when an e-sign id
                    // exists, nothing changes and the dialog stays open.
                    updateState { it.copy(agreedConfirmed = true, showAgreementDialog = false) }
                }
            }
            GoldBarPayOrderEvent.OpenAntiFraudAgreement -> openAntiFraudAgreement()
            GoldBarPayOrderEvent.DismissAntiFraudAgreement -> updateState { it.copy(showAntiFraudAgreementDialog = false) }
            GoldBarPayOrderEvent.OpenSubmitGuide -> openSubmitGuide()
            GoldBarPayOrderEvent.DismissSubmitGuide -> updateState { it.copy(showSubmitGuideDialog = false) }
            // The amount text is read from the current state when the event arrives.
            GoldBarPayOrderEvent.CopyAmount -> sendEffect(GoldBarPayOrderEffect.ShowToast("金额已复制：${currentState.transferPayAmountText}"))
            GoldBarPayOrderEvent.CopyAccount -> {
                // orEmpty sends a missing account or missing current account down the same branch
                // as a blank one, so all three give the no-account toast.
                val account = currentState.currentAccount?.account.orEmpty()
                if (account.isBlank()) sendEffect(GoldBarPayOrderEffect.ShowToast("暂无可复制账号"))
                else sendEffect(GoldBarPayOrderEffect.ShowToast("已复制：$account"))
            }
            is GoldBarPayOrderEvent.Submit -> submit(event.agreed)
            is GoldBarPayOrderEvent.Integral -> integralController.handle(event.action)
            GoldBarPayOrderEvent.DismissBalanceInsufficientDialog -> updateState { it.copy(showBalanceInsufficientDialog = false) }
            GoldBarPayOrderEvent.RequestRecharge -> {
                // The dialog flag is cleared before the navigation effect, so the state no longer
                // asks for the dialog when the screen comes back.
                updateState { it.copy(showBalanceInsufficientDialog = false) }
                sendEffect(GoldBarPayOrderEffect.NavigateRecharge)
            }
            GoldBarPayOrderEvent.DismissPayPasswordSheet -> updateState { it.copy(showPayPasswordSheet = false) }
            is GoldBarPayOrderEvent.PayPasswordSubmitted -> submitBalanceOrder(event.password)
            is GoldBarPayOrderEvent.YikeCashierLaunchResult -> handleYikeCashierLaunch(event.opened)
            // Runs inside launch, so handleEvent returns before the policy load finishes.
            GoldBarPayOrderEvent.RetryPaymentPolicy -> launch { loadPaymentPolicy() }
        }
    }

}
