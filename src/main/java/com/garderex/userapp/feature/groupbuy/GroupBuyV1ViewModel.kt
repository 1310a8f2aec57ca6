/*
 * Drives the newer group-buy flow on one screen whose state.page names what is shown: the activity
 * list ("activities"), one activity ("activity"), the order list ("orders"), one order ("order"),
 * its payment ("checkout") and its fulfillment choice ("fulfillment"). Going to a page keeps the
 * page left behind, so Back returns to it, and Back on the first page leaves the screen. List pages
 * load through loadListPage, where a newer request supersedes an older one by its revision. One
 * action (join, pay, exit, fulfill…) runs at a time while busy; repeatable actions carry an
 * idempotency id from the intent store, which is cleared once the action succeeded.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Selection
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.ESignRepository
import com.garderex.userapp.domain.repository.GroupBuyV1Repository
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

/**
 * Every page load and user action runs in a coroutine started by launch and writes its result back
 * through updateState. Navigation is shared between handleEvent, go, back, paid and execute
 * through the page field in state and the private backStack. Only the constructor parameters kept
 * as properties are used below.
 */
class GroupBuyV1ViewModel(
    internal val repository: GroupBuyV1Repository,
    authRepository: AuthRepository,
    paymentRepository: YikePaymentRepository,
    paymentSceneRepository: PaymentSceneRepository,
    private val walletRepository: WalletRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository,
    userCenterMiniProgramRepository: MiniProgramConfigApi,
    eSignRepository: ESignRepository,
    private val intentStore: GroupBuyIntentStore,
) : MviViewModel<GroupBuyV1State, GroupBuyV1Event, GroupBuyV1Effect>(GroupBuyV1State()) {

    /**
     * userId reads the first session this repository emits; a null session means the user is
     * signed out.
     */
    internal val auth = authRepository

    /** Bumped by every list load; loadListPage applies only the answer of the latest one. */
    internal var listRevision = 0L
    /**
     * Holds the running list load so that loadList can cancel it before starting the next one.
     */
    private var listJob: Job? = null

    /** Bumped by every fulfillment preview; only the answer of the latest one is applied. */
    private var previewRevision = 0L

    /** Pages left behind, newest last. */
    private val backStack = ArrayDeque<String>()

    /**
     * Several branches call go before loading, because the loaders and loadList read currentState
     * and its page must already be the new one.
     */
    override fun handleEvent(event: GroupBuyV1Event) {
        when (event) {
            is GroupBuyV1Event.Open -> open(event)
            is GroupBuyV1Event.ActivityTab -> if (event.tab != currentState.activityTab) {
                // Clearing activities keeps the old tab's entries from showing while the new tab
                // loads; loadList then reads the new tab from state.
                updateState { copy(activityTab = event.tab, activities = emptyList()) }
                // Only reached when the tab actually changed, so tapping the current tab loads
                // nothing.
                loadList(more = false, refresh = false)
            }
            is GroupBuyV1Event.Activity -> {
                go("activity")
                loadActivity(event.id)
            }
            is GroupBuyV1Event.Orders -> {
                // The status is set after go but before loadList, which captures state and so
                // requests the list for the new status.
                go("orders")
                updateState { copy(status = event.status) }
                loadList(more = false, refresh = false)
            }
            is GroupBuyV1Event.Order -> {
                go("order")
                loadOrder(event.no, event.checkout)
            }
            // A plain refresh sets listLoading on list pages, while a pull refresh sets
            // listRefreshing instead.
            GroupBuyV1Event.Refresh -> refresh(pull = false)
            GroupBuyV1Event.PullRefresh -> refresh(pull = true)
            GroupBuyV1Event.More -> currentState.let {
                // No extra page is asked for while any list load runs, because loadList takes
                // listPage from state and two overlapping requests would fetch the same next page.
                if (it.hasMore && !it.listLoading && !it.listRefreshing && !it.listLoadingMore) loadList(more = true, refresh = false)
            }
            // Back from a payment app or another screen: a pending payment is asked for first.
            GroupBuyV1Event.Foreground -> if (currentState.pending.isNotBlank()) query(close = false) else refresh(pull = false)
            GroupBuyV1Event.PrepareJoin -> prepareJoin()
            is GroupBuyV1Event.Quantity ->
                updateState { copy(quantity = event.value.coerceIn(1, quantityLimit.coerceAtLeast(1))) }
            GroupBuyV1Event.Join -> join()
            is GroupBuyV1Event.IdentityPrompt -> {
                // The prompt is hidden whichever answer was given; only a positive answer leads to
                // verification.
                updateState { copy(showIdentityPrompt = false) }
                if (event.navigate) sendEffect(GroupBuyV1Effect.IdentityVerification)
            }
            GroupBuyV1Event.Checkout -> checkout()
            is GroupBuyV1Event.Select -> {
                updateState { copy(selection = event.value) }
                // While a payment is pending, the price that came with the order stays and no new
                // preview is asked for.
                if (currentState.page == "checkout" && currentState.pending.isBlank()) preview()
            }
            is GroupBuyV1Event.SelectAddress -> {
                updateState { copy(selection = selection.copy(addressId = event.id)) }
                // A step above 1 is where the price is shown, so only then does a new address need
                // pricing.
                if (currentState.page == "fulfillment" && currentState.fulfillmentStep > 1) previewFulfillment()
            }
            GroupBuyV1Event.Preview -> if (currentState.page == "fulfillment") previewFulfillment() else preview()
            // The agreements must be accepted first; the wallet balance is paid with the pay password,
            // other methods go to their payment app.
            GroupBuyV1Event.PreparePay -> when {
                // The agreement check comes first, so neither the password nor the payment app is
                // offered before acceptance.
                !currentState.transactionAccepted -> sendEffect(GroupBuyV1Effect.Message("请先阅读并同意相关协议"))
                currentState.selection.method == "BALANCE" -> sendEffect(GroupBuyV1Effect.RequestPayPassword)
                else -> sendEffect(GroupBuyV1Effect.SubmitPayment)
            }
            is GroupBuyV1Event.Pay -> pay(event.password)
            is GroupBuyV1Event.Query -> query(event.close)
            GroupBuyV1Event.ResumePayment -> resumePayment()
            is GroupBuyV1Event.Confirm ->
                updateState { copy(confirm = event.action, exitText = "", exitSeconds = if (event.action == "EXIT") 3 else 0) }
            // Floored at 0, so extra ticks after the countdown ends keep it at 0.
            GroupBuyV1Event.ExitTick -> updateState { copy(exitSeconds = (exitSeconds - 1).coerceAtLeast(0)) }
            is GroupBuyV1Event.ExitText -> updateState { copy(exitText = event.value) }
            is GroupBuyV1Event.ChangeQuantity -> updateState { copy(pendingQuantity = event.value, confirm = "QUANTITY") }
            GroupBuyV1Event.Execute -> execute()
            GroupBuyV1Event.Fulfillment, GroupBuyV1Event.EditFulfillment -> {
                go("fulfillment")
                // Both events start at step 1 with no price, beginning from the order's saved
                // fulfillment choice or an empty selection.
                updateState { copy(fulfillmentStep = 1, price = null, selection = order?.fulfillmentSelection ?: GroupBuyV1Selection()) }
                // The addresses may also fill in the default address when none is chosen yet.
                loadAddresses()
            }
            GroupBuyV1Event.NextStep -> nextStep()
            // Going back never falls below step 1.
            GroupBuyV1Event.PreviousStep -> updateState { copy(fulfillmentStep = (fulfillmentStep - 1).coerceAtLeast(1)) }
            GroupBuyV1Event.LoadPickupDates -> loadPickupDates()
            GroupBuyV1Event.LoadShippingOptions -> loadShippingOptions()
            GroupBuyV1Event.OpenTracking -> openTracking()
            GroupBuyV1Event.CloseTracking -> updateState { copy(trackingInfo = null) }
            is GroupBuyV1Event.OpenAgreement -> {
                // A blank kind closes the sheet; any earlier load error is cleared.
                updateState { copy(agreementSheet = event.kind, agreementError = "") }
                if (event.kind.isNotBlank()) loadAgreement(event.kind)
            }
            // Accepting marks the agreement as signed, accepts the transaction terms and closes
            // the sheet in one step.
            GroupBuyV1Event.AcceptAgreement -> updateState { copy(agreementSigned = true, transactionAccepted = true, agreementSheet = "") }
            GroupBuyV1Event.ToggleAgreement -> updateState { copy(transactionAccepted = !transactionAccepted) }
            GroupBuyV1Event.Back -> back()
            // Ignored here.
            GroupBuyV1Event.StartSign -> Unit
        }
    }

    /** Keeps the page left behind, so Back returns to it. */
    private fun go(page: String) {
        // Going to the page already shown pushes nothing, so Back never lands on the same page
        // twice.
        if (page == currentState.page) return
        backStack.addLast(currentState.page)
        // The page left behind was pushed first; a stale error or open confirmation does not
        // follow onto the new page.
        updateState { copy(page = page, error = "", confirm = "") }
    }

    private fun back() {
        // Navigation waits while a load or action runs, because their results may change the page
        // themselves.
        if (currentState.busy) return
        // With nothing left behind, the screen itself is left.
        val previous = backStack.removeLastOrNull() ?: return sendEffect(GroupBuyV1Effect.Back)
        // A pending payment is not carried back from checkout.
        updateState { copy(page = previous, error = "", confirm = "", pending = "") }
        // A list left behind is loaded again, as the order may have changed it.
        if (previous in listOf("activities", "orders")) loadList(more = false, refresh = false)
        else currentState.order?.takeIf { previous == "order" }?.let { loadOrder(it.no, checkout = false) }
    }

    /**
     * Opening resets the history, so the page chosen here is the first and Back from it leaves the
     * screen. An order number wins over an activity id, and with neither, a list is shown.
     */
    private fun open(event: GroupBuyV1Event.Open) {
        backStack.clear()
        when {
            event.orderNo != null -> {
                updateState { copy(page = "order") }
                loadOrder(event.orderNo, event.checkout)
            }
            event.activityId != null -> {
                updateState { copy(page = "activity") }
                loadActivity(event.activityId)
            }
            else -> {
                updateState { copy(page = if (event.showOrders) "orders" else "activities") }
                loadList(more = false, refresh = false)
            }
        }
    }

    /**
     * Every page other than the lists and the activity (order, checkout, fulfillment) reloads the
     * current order without reopening checkout.
     */
    private fun refresh(pull: Boolean) {
        when (currentState.page) {
            "activities", "orders" -> loadList(more = false, refresh = pull)
            "activity" -> currentState.activity?.let { loadActivity(it.id) }
            else -> currentState.order?.let { loadOrder(it.no, checkout = false) }
        }
    }

    /**
     * State is captured before the loading flags change, so the request uses the page, status, tab
     * and listPage seen at call time. For example, more=true turns on only listLoadingMore and
     * asks for listPage+1, while refresh=true asks for page 1 with listRefreshing on.
     */
    private fun loadList(more: Boolean, refresh: Boolean) {
        val state = currentState
        // The previous job is cancelled as well, but the revision still guards against an answer
        // that arrives before the cancellation takes effect.
        listRevision += 1
        val revision = listRevision
        listJob?.cancel()
        updateState {
            copy(
                listLoading = !more && !refresh, listRefreshing = refresh, listLoadingMore = more,
                listLoadMoreError = "", error = if (more) error else "",
            )
        }
        listJob = launch {
            loadListPage(state.page, if (more) state.listPage + 1 else 1, state.status, revision, state.activityTab, more)
        }
    }

    /**
     * A request is current only while its revision is the latest and the page is unchanged, and
     * for orders the status, or for activities the tab, must also be unchanged. For example, if
     * revision 4 loads orders and the status is changed, loadList moves to revision 5 and the
     * answer for 4 is rejected.
     */
    internal fun isCurrentListRequest(revision: Long, pageType: String, status: String, activityTab: String): Boolean =
        revision == listRevision && currentState.page == pageType &&
            (pageType != "orders" || currentState.status == status) &&
            (pageType != "activities" || currentState.activityTab == activityTab)

    /** The server clock minus this device's, so countdowns follow the server. */
    internal fun syncServerTime(serverTime: String) {
        // A time that groupBuyTime cannot read leaves the previous offset in place.
        val server = groupBuyTime(serverTime) ?: return
        // For example, a server time of 1,000,500 ms on a device reading 1,000,000 ms gives an
        // offset of 500.
        updateState { copy(serverOffsetMillis = server - currentTimeMillis()) }
    }

    /**
     * Any result other than Success throws with the result's message or the fallback text; load
     * and action catch the exception and show that text.
     */
    internal fun <T> require(result: ApiResult<T>): T = when (result) {
        is ApiResult.Success -> result.data
        else -> throw IllegalStateException(result.messageOr("加载失败，请重试"))
    }

    /**
     * The rules are fetched only while none are loaded, so moving between activities does not
     * fetch them again.
     */
    private fun loadActivity(id: Long) = load {
        val activity = require(repository.activity(id))
        syncServerTime(activity.serverTime)
        // The limit is floored at 1, which keeps the range valid in the Quantity handler.
        updateState { copy(activity = activity, quantityLimit = activity.limit.coerceAtLeast(1)) }
        if (currentState.rules.isBlank()) loadRules()
    }

    /**
     * With checkout=true, the checkout page opens once the order has arrived.
     */
    private fun loadOrder(no: String, checkout: Boolean) = load {
        val order = require(repository.order(no))
        syncServerTime(order.serverTime)
        updateState { copy(order = order) }
        if (checkout) showCheckout(order)
    }

    /** A page load: the error stays on the page with a retry. */
    private fun load(block: suspend () -> Unit) {
        // Unlike action, a load starts even while busy is set, and it clears the page error first.
        updateState { copy(busy = true, error = "") }
        launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled load is not shown as a failure.
                throw error
            } catch (error: Exception) {
                updateState { copy(error = error.message.toSafeUserMessage("加载失败，请重试")) }
            } finally {
                // Runs on success, failure and cancellation alike, so busy is always cleared.
                updateState { copy(busy = false) }
            }
        }
    }

    /** A user action: one at a time, and a failure is told in a message. */
    private fun action(block: suspend () -> Unit) {
        // A tap while anything is busy is dropped, not queued.
        if (currentState.busy) return
        updateState { copy(busy = true) }
        launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The failure goes out as a one-off message, and the page error is left untouched.
                sendEffect(GroupBuyV1Effect.Message(error.message.toSafeUserMessage("操作失败，请重试")))
            } finally {
                updateState { copy(busy = false) }
            }
        }
    }

    private suspend fun userId(): Long? = auth.observeSession().first()?.userId

    /** Joining needs a session and a verified real name; then the quantity is asked for. */
    private fun prepareJoin() {
        // The activity is read before launching, so the join uses the activity shown when the user
        // tapped.
        val activity = currentState.activity ?: return
        action {
            // The session is checked first, and the profile is fetched only for a signed-in user.
            if (userId() == null) return@action sendEffect(GroupBuyV1Effect.Login)
            val profile = require(userRepository.getProfile())
            if (profile.realNameStatus != VerifyStatus.VERIFIED) {
                updateState { copy(showIdentityPrompt = true) }
                return@action
            }
            // Every new join starts from a quantity of 1.
            updateState { copy(quantity = 1, quantityLimit = activity.limit.coerceAtLeast(1)) }
            sendEffect(GroupBuyV1Effect.ShowQuantity)
        }
    }

    private fun join() {
        val activity = currentState.activity ?: return
        // The quantity is read at tap time and becomes the last part of the request id, so a
        // different quantity is a different intent.
        val quantity = currentState.quantity
        action {
            val user = userId() ?: return@action sendEffect(GroupBuyV1Effect.Login)
            val resource = "activity-${activity.id}"
            val requestId = intentStore.id(user, "JOIN", resource, quantity.toString())
            val order = require(repository.join(activity.id, quantity, requestId))
            // Reached only when join succeeded; a failed join leaves the id stored for the next
            // attempt.
            intentStore.clear(user, "JOIN", resource)
            // The activity page is pushed, so Back from the new order returns to it.
            go("order")
            updateState { copy(order = order) }
            sendEffect(GroupBuyV1Effect.Message("参团成功，请支付定金"))
        }
    }

    private fun checkout() {
        val order = currentState.order ?: return
        action { showCheckout(order) }
    }

    /** The order's own pending payment is continued; otherwise the wallet balance is offered. */
    private suspend fun showCheckout(order: GroupBuyV1Order) {
        // The checkout page is pushed before the balance is fetched, so Back returns to the page
        // the user came from.
        go("checkout")
        // A failed balance request leaves the wallet empty instead of failing the checkout.
        val balance = (walletRepository.getBalance() as? ApiResult.Success)?.data
        updateState {
            copy(
                methods = listOf("BALANCE"), paymentMethodsReady = true, wallet = balance,
                availableBalance = balance?.cashBalance?.formatYuan(),
                selection = order.pendingSelection ?: (order.fulfillmentSelection ?: GroupBuyV1Selection()).copy(method = "BALANCE"),
                pending = order.pendingPayment, price = order.pendingPrice,
            )
        }
        // A pending payment keeps the price the order carried; only a fresh checkout is priced.
        if (order.pendingPayment.isBlank()) {
            val price = require(repository.preview(order.no, currentState.selection, intent("PREVIEW", order), order.version))
            updateState { copy(price = price) }
        }
    }

    private fun preview() {
        val order = currentState.order ?: return
        action {
            val price = require(repository.preview(order.no, currentState.selection, intent("PREVIEW", order), order.version))
            updateState { copy(price = price) }
        }
    }

    /**
     * The last key part is method and version, for example "BALANCE:7", so changing either asks
     * for another id; a signed-out user is keyed as 0.
     */
    private suspend fun intent(action: String, order: GroupBuyV1Order): String =
        intentStore.id(userId() ?: 0L, action, order.no, "${currentState.selection.method}:${order.version}")

    private fun pay(password: String) {
        val order = currentState.order ?: return
        // While a payment is pending, it is queried or resumed instead of a new payment being
        // started.
        if (currentState.pending.isNotBlank()) return
        action {
            val user = userId() ?: 0L
            val requestId = intent("PAY", order)
            // The password goes only into the request's copy of the selection and is never kept in
            // state.
            val payment = require(repository.pay(order.no, currentState.selection.copy(password = password), requestId, order.version))
            intentStore.clear(user, "PAY", order.no)
            // A payment that is not yet paid is remembered as pending; the Foreground event then
            // queries it when the user returns from the payment app.
            if (payment.status == "PAID") paid(order.no) else {
                updateState { copy(pending = payment.no) }
                sendEffect(GroupBuyV1Effect.OpenPayment(payment))
            }
        }
    }

    /**
     * The order is reloaded so its new status shows.
     */
    private suspend fun paid(no: String) {
        val order = require(repository.order(no))
        // On the checkout page, the page left behind is restored without being reloaded.
        if (currentState.page == "checkout") backStack.removeLastOrNull()?.let { previous -> updateState { copy(page = previous) } }
        updateState { copy(order = order, pending = "", price = null) }
        sendEffect(GroupBuyV1Effect.Message("支付成功"))
    }

    /** Asks the server for the pending payment; close gives it up so another can start. */
    private fun query(close: Boolean) {
        // A query needs both an order and a pending payment.
        val order = currentState.order ?: return
        if (currentState.pending.isBlank()) return
        action {
            val payment = require(repository.payment(order.no, close))
            // A payment still open without close changes nothing, and pending stays for the next
            // query.
            when {
                payment.status == "PAID" -> paid(order.no)
                close || payment.status in listOf("CLOSED", "FAILED") -> {
                    // After a close, or a closed or failed payment, the order is reloaded and
                    // pending is cleared so that pay may run again.
                    val reloaded = require(repository.order(order.no))
                    updateState { copy(pending = "", order = reloaded) }
                }
            }
        }
    }

    private fun resumePayment() {
        // A blank pending value returns from resumePayment without starting anything.
        val pending = currentState.pending.ifBlank { return }
        action {
            val payment = require(repository.resumePayment(pending))
            // If the resumed payment is already paid, it is finished as paid; otherwise the
            // payment app opens again.
            if (payment.status == "PAID") currentState.order?.let { paid(it.no) } else sendEffect(GroupBuyV1Effect.OpenPayment(payment))
        }
    }

    private fun execute() {
        // The confirm kind is captured before launching, since the state's confirm is cleared once
        // the action succeeds.
        val order = currentState.order ?: return
        val confirm = currentState.confirm
        if (confirm == "EXIT" && !canConfirmGroupBuyExit(currentState.exitSeconds, currentState.exitText)) return
        action {
            val user = userId() ?: 0L
            // Only exit and fulfill carry intent ids; a quantity change falls back to the order's
            // own quantity, and any other confirm value calls receive.
            val updated = when (confirm) {
                "EXIT" -> require(repository.exit(order.no, intentStore.id(user, "EXIT", order.no, order.version.toString())))
                    .also { intentStore.clear(user, "EXIT", order.no) }
                "QUANTITY" -> require(repository.changeQuantity(order.no, currentState.pendingQuantity ?: order.quantity, order.version))
                "FULFILLMENT" -> require(repository.fulfill(order.no, currentState.selection, order.version, intent("FULFILL", order)))
                    .also { intentStore.clear(user, "FULFILL", order.no) }
                else -> require(repository.receive(order.no, order.version))
            }
            // Closing the confirmation and dropping the pending quantity happen only after
            // success; a failure keeps both in place for another try.
            updateState { copy(order = updated, confirm = "", pendingQuantity = null) }
            // After fulfilling, the fulfillment page is popped without being kept. If shipping
            // must still be paid, checkout opens and pushes the restored page.
            if (confirm == "FULFILLMENT") {
                backStack.removeLastOrNull()?.let { previous -> updateState { copy(page = previous) } }
                if (updated.status == "SHIPPING_PAYMENT_PENDING") showCheckout(updated)
            }
        }
    }

    /** Step 1 picks the way; step 2 fills it in and prices it; confirming it asks once more. */
    private fun nextStep() {
        // Step 1 moves to step 2 without checks: delivery 1 loads shipping options, delivery 2
        // loads pickup dates, and the choice is priced.
        if (currentState.fulfillmentStep == 1) {
            updateState { copy(fulfillmentStep = 2) }
            when (currentState.selection.delivery) {
                1 -> loadShippingOptions()
                2 -> loadPickupDates()
            }
            previewFulfillment()
            return
        }
        val selection = currentState.selection
        // Step 2 checks the chosen way. For example, delivery 2 with a blank phone shows the
        // pickup message, while any delivery other than 1 or 2 goes straight to the confirmation.
        val missing = when (selection.delivery) {
            1 -> "请选择收货地址".takeIf { selection.addressId == null }
            2 -> "请填写自提人姓名、电话和自提日期".takeIf { selection.name.isBlank() || selection.phone.isBlank() || selection.date.isBlank() }
            else -> null
        }
        if (missing != null) sendEffect(GroupBuyV1Effect.Message(missing)) else updateState { copy(confirm = "FULFILLMENT") }
    }

    /**
     * Runs outside action, so pricing neither sets busy nor waits for it; the revision decides
     * which answer shows.
     */
    private fun previewFulfillment() {
        val order = currentState.order ?: return
        previewRevision += 1
        val revision = previewRevision
        launch {
            val result = repository.previewFulfillment(order.no, currentState.selection, order.version, intent("FULFILL", order))
            // An answer overtaken by a newer preview is dropped, whether it succeeded or failed.
            if (revision != previewRevision) return@launch
            when (result) {
                is ApiResult.Success -> updateState { copy(price = result.data) }
                else -> {
                    // A failed preview clears the price so that no stale amount is shown.
                    updateState { copy(price = null) }
                    sendEffect(GroupBuyV1Effect.Message(result.messageOr("价格计算失败，请重试")))
                }
            }
        }
    }

    private fun loadAddresses() {
        launch {
            // A failed address load is silent and keeps the earlier list.
            val addresses = (repository.addresses() as? ApiResult.Success)?.data ?: return@launch
            updateState {
                // A chosen address is kept; otherwise the first default address is picked, or none
                // if no address is marked as default.
                copy(addresses = addresses, selection = if (selection.addressId != null) selection else selection.copy(addressId = addresses.firstOrNull { it.isDefault }?.id))
            }
        }
    }

    private fun loadShippingOptions() {
        val order = currentState.order ?: return
        // The loading flag and error are set before launching, so the page can show both before
        // any answer arrives.
        updateState { copy(shippingOptionsLoading = true, shippingOptionsError = "") }
        launch {
            when (val result = repository.shippingOptions(order.no)) {
                is ApiResult.Success -> updateState { copy(shippingOptions = result.data, shippingOptionsLoading = false) }
                else -> updateState { copy(shippingOptionsError = result.messageOr("快递方式加载失败"), shippingOptionsLoading = false) }
            }
        }
    }

    private fun loadPickupDates() {
        val order = currentState.order ?: return
        updateState { copy(pickupDatesLoading = true, pickupDatesError = "") }
        launch {
            when (val result = repository.pickupDates(order.no)) {
                is ApiResult.Success -> updateState { copy(pickupDates = result.data.dates, pickupDatesLoading = false) }
                else -> updateState { copy(pickupDatesError = result.messageOr("自提日期加载失败"), pickupDatesLoading = false) }
            }
        }
    }

    private fun openTracking() {
        val order = currentState.order ?: return
        action {
            // Fetched as an action, so a failure arrives as a message; the CloseTracking event
            // clears it again.
            val tracking = require(repository.tracking(order.no))
            updateState { copy(trackingInfo = tracking) }
        }
    }

    /** The anti-fraud agreement, or the business (cloud processing) agreement with its title. */
    private fun loadAgreement(kind: String) {
        // Any kind other than ANTI_FRAUD loads the business agreement. The anti-fraud agreement
        // keeps only its content, while the business agreement also sets the title.
        val antiFraud = kind == "ANTI_FRAUD"
        launch {
            when (val result = settingsRepository.getAgreement(if (antiFraud) "anti_fraud" else "cloudProcAgree")) {
                is ApiResult.Success -> updateState {
                    if (antiFraud) copy(antiFraudHtml = result.data.content)
                    else copy(agreementTitle = result.data.name, agreementHtml = result.data.content)
                }
                else -> updateState { copy(agreementError = result.messageOr("协议加载失败")) }
            }
        }
    }

    /**
     * A successful load clears any earlier rules error.
     */
    private fun loadRules() {
        launch {
            when (val result = repository.activityRules()) {
                is ApiResult.Success -> updateState { copy(rules = result.data, rulesError = "") }
                else -> updateState { copy(rulesError = result.messageOr("规则加载失败")) }
            }
        }
    }
}
