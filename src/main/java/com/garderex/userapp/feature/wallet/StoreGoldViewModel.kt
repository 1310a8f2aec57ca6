/*
 * Drives the store-gold screen, which has a mail tab (index 0) and a non-logistics tab. It turns
 * UI events into copies of StoreGoldState and into one-shot StoreGoldEffect toasts and navigation.
 * Load pins the session user id, prefills the mailer contact, refreshes the gold price and loads
 * the agreement, rules and notice texts. It may then force a rules popup and schedule a delayed
 * notice popup. Acknowledgements in rulesStore and noticeStore are keyed by accountUserId and the
 * exact text, so changed text must be confirmed again. Both submit paths run ordered guard checks
 * before one repository call, and the submitting flag blocks re-entry.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.platform.BarcodeScanner
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.MetalWeightEntry
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.DepositRepository
import com.garderex.userapp.domain.repository.GoldPriceRepository
import com.garderex.userapp.domain.repository.GoldQuoteRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull

/**
 * Only barcodeScanner and dispatchers have defaults, so every repository, both stores and the
 * image picker must be supplied. The base class starts from a fresh StoreGoldState.
 */
class StoreGoldViewModel(
    private val repository: DepositRepository,
    private val quoteRepository: GoldQuoteRepository,
    private val goldPriceRepository: GoldPriceRepository,
    private val settingsRepository: SettingsRepository,
    private val authRepository: AuthRepository,
    private val noticeStore: StoreGoldNoticeStore,
    private val rulesStore: StoreGoldRulesStore,
    private val imagePicker: ImagePicker,
    private val barcodeScanner: BarcodeScanner = BarcodeScanner(),
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<StoreGoldState, StoreGoldEvent, StoreGoldEffect>(
    initialState = StoreGoldState(),
    dispatchers = dispatchers,
) {
    // 当前登录账号 id，用于按账号记录规则/公告的确认状态
    private var accountUserId: Long? = null

    /**
     * Load is sent before the price collector starts. The collector has no end condition here and
     * overwrites goldPrice on every emission, whether or not loading is in progress.
     */
    init {
        sendEvent(StoreGoldEvent.Load)
        // 持续观察金价流并写入状态
        launch { goldPriceRepository.observePrice(MetalType.GOLD).collect { price -> if (price != null) updateState { it.copy(goldRecyclePrice = price.sellPrice.fen / 100.0) } } }
    }

    override fun handleEvent(event: StoreGoldEvent) {
        when (event) {
            StoreGoldEvent.Load -> onLoad()
            is StoreGoldEvent.TabChanged -> {
                // Any tab change hides the notice. Only index 0 reruns the delayed notice check,
                // and that check reads the tab again after its delay, so switching away quickly
                // keeps the notice hidden.
                updateState {
                    it.copy(
                        tab = event.index,
                        // 切换 tab 时收起公告弹窗
                        showNoticePopup = false,
                    )
                }
                // 切回邮寄 tab 时重新检查公告
                if (event.index == 0) scheduleNoticePopup()
            }

            is StoreGoldEvent.ExpressNoChanged -> updateState { it.copy(expressNo = event.value) }
            is StoreGoldEvent.AuWeightChanged -> updateState { it.copy(auWeight = sanitizeWeight(event.value)) }
            is StoreGoldEvent.KauWeightChanged -> updateState { it.copy(kauWeight = sanitizeWeight(event.value)) }
            is StoreGoldEvent.PtWeightChanged -> updateState { it.copy(ptWeight = sanitizeWeight(event.value)) }
            is StoreGoldEvent.AgWeightChanged -> updateState { it.copy(agWeight = sanitizeWeight(event.value)) }
            is StoreGoldEvent.NonLogisticsWeightChanged -> updateState { it.copy(nonLogisticsWeight = sanitizeWeight(event.value)) }
            is StoreGoldEvent.TaobaoOrderNoChanged -> updateState { it.copy(taobaoOrderNo = event.value) }
            // forMail chooses which image list is counted against MAX_IMAGES and which list
            // receives the uploaded URL.
            StoreGoldEvent.PickMailImage -> pickImage(forMail = true)
            is StoreGoldEvent.RemoveMailImage -> updateState { s ->
                s.copy(mailImages = s.mailImages.toMutableList().also { it.removeAt(event.index) })
            }

            StoreGoldEvent.PickNonLogisticsImage -> pickImage(forMail = false)
            is StoreGoldEvent.RemoveNonLogisticsImage -> updateState { s ->
                s.copy(nonLogisticsImages = s.nonLogisticsImages.toMutableList().also { it.removeAt(event.index) })
            }

            // Each toggle flips the main agreement flag and the anti-fraud flag of that tab
            // together (see toggleAgreements).
            StoreGoldEvent.ToggleMailAgreement -> toggleAgreements(forMail = true)
            StoreGoldEvent.ToggleNonLogisticsAgreement -> toggleAgreements(forMail = false)
            // 弹出对应协议全文
            StoreGoldEvent.ShowMailAgreement -> showAgreement(forMail = true)
            // The mail and save-gold popups both show text loaded under the same saveGold key.
            // Only the state field and the popup flag they set differ.
            StoreGoldEvent.ShowSaveGoldAgreement -> showAgreement(forMail = false)
            is StoreGoldEvent.ShowAntiFraudAgreement -> showAntiFraudAgreement(forMail = event.forMail)
            StoreGoldEvent.DismissMailAgreement -> updateState { it.copy(showMailAgreement = false) }
            StoreGoldEvent.DismissSaveGoldAgreement -> updateState { it.copy(showSaveGoldAgreement = false) }
            StoreGoldEvent.DismissAntiFraudAgreement -> updateState { it.copy(showAntiFraudAgreement = false) }
            StoreGoldEvent.ConfirmMailAgreement -> updateState { it.copy(mailAgreed = true, showMailAgreement = false) }
            StoreGoldEvent.ConfirmSaveGoldAgreement -> updateState { it.copy(nonLogisticsAgreed = true, showSaveGoldAgreement = false) }
            StoreGoldEvent.ConfirmAntiFraudAgreement -> updateState {
                // 确认后勾选弹窗所属 tab(邮寄/非物流)的反诈安全协议
                if (it.antiFraudAgreementForMail) {
                    it.copy(showAntiFraudAgreement = false, mailAntiFraudAgreed = true)
                } else {
                    it.copy(showAntiFraudAgreement = false, nonLogisticsAntiFraudAgreed = true)
                }
            }
            StoreGoldEvent.ShowRules -> showRules()
            StoreGoldEvent.ConfirmRules -> confirmRules()
            // While rules reading is required, dismiss is ignored, so the popup stays open until
            // ConfirmRules clears rulesReadRequired.
            StoreGoldEvent.DismissRules -> { if (!currentState.rulesReadRequired) updateState { it.copy(showRulesPopup = false) } }
            // The notice is recorded for the pinned account and its exact current text before the
            // popup closes. scheduleNoticePopup then skips it until the text changes.
            // accountUserId may be null and is passed as is.
            StoreGoldEvent.DismissNotice -> { noticeStore.acknowledge(accountUserId, currentState.noticeContent); updateState { it.copy(showNoticePopup = false) } }
            StoreGoldEvent.SubmitMail -> submitMail()
            StoreGoldEvent.SubmitNonLogistics -> submitNonLogistics()
            StoreGoldEvent.ScanExpressNo -> scanExpressNo()
        }
    }

    /**
     * scanningExpressNo prevents overlapping scans. The flag is cleared before the result is
     * handled, so it resets on both success and failure. runCatching turns anything the scanner
     * throws into a failure toast. A null or blank code leaves expressNo unchanged and shows no
     * toast.
     */
    private fun scanExpressNo() {
        if (currentState.scanningExpressNo) return
        updateState { it.copy(scanningExpressNo = true) }
        launch {
            val result = runCatching { barcodeScanner.scanOneDimensionalBarcode() }
            updateState { it.copy(scanningExpressNo = false) }
            result
                .onSuccess { code ->
                    if (!code.isNullOrBlank()) {
                        updateState { it.copy(expressNo = code) }
                        sendEffect(StoreGoldEffect.ShowToast("快递单号已识别"))
                    }
                }
                .onFailure { e -> sendEffect(StoreGoldEffect.ShowToast(e.message.toSafeUserMessage("条形码扫描失败"))) }
        }
    }

    // 复制「联系人：手机号 地址: 地址」
    fun onCopyAddress() {
        // The text is built from whatever mailer fields are in state. If the department request
        // has not succeeded, they keep their StoreGoldState initial values.
        val s = currentState
        sendEffect(StoreGoldEffect.CopyAddress("${s.mailerName}：${s.mailerPhone} 地址: ${s.mailingAddress}"))
    }

    /**
     * Public and called directly rather than through an event. It uses NavigateToMailOrders with
     * its default argument, whereas the post-submit navigation passes 0.
     */
    fun onMailOrders() = sendEffect(StoreGoldEffect.NavigateToMailOrders())

    /**
     * All steps run one after another in a single coroutine: session, department, price refresh,
     * then four text loads. loading therefore stays true until every step has finished. A failed
     * text load yields an empty string, which turns off forced rules and the notice.
     */
    private fun onLoad() {
        launch {
            updateState { it.copy(isLoading = true) }

            // 锁定当前账号 id，用于按账号隔离规则/公告的确认状态
            val sessionUserId = authRepository.observeSession().firstOrNull()?.userId
            accountUserId = sessionUserId

            // 拉取寄金部邮寄方信息，预填联系地址
            when (val deptResult = quoteRepository.getRecycleDept()) {
                is ApiResult.Success -> deptResult.data?.let { dept -> updateState {
                    // Only a Success result fills the mailer fields. Any other result leaves the
                    // earlier values in place and shows no toast.
                    it.copy(mailerName = dept.name, mailerPhone = dept.phone, mailingAddress = dept.address)
                } }
                else -> Unit // 静默:寄金部信息加载失败不阻断存金
            }

            // 刷新当前金价
            goldPriceRepository.refresh()

            // 加载协议、规则与公告正文(失败为空串)
            val saveGoldContent = loadAgreement("saveGold")
            val antiFraudContent = loadAgreement("anti_fraud")
            val saveGoldRulesContent = loadAgreement("saveGoldRules")
            val saveGoldNoticeContent = loadAgreement("saveGoldNotice")
            // 规则非空且当前账号未确认过 → 需强制阅读规则
            val rulesRequired = saveGoldRulesContent.isNotBlank() && !rulesStore.isAcknowledged(sessionUserId, saveGoldRulesContent)

            // Both mail and save-gold agreement fields get the saveGold text. showNoticePopup is
            // reset here, so the notice can only appear later through scheduleNoticePopup.
            updateState {
                it.copy(
                    isLoading = false,
                    mailAgreementContent = saveGoldContent,
                    saveGoldAgreementContent = saveGoldContent,
                    antiFraudAgreementContent = antiFraudContent,
                    rulesContent = saveGoldRulesContent,
                    noticeContent = saveGoldNoticeContent,
                    rulesReadRequired = rulesRequired,
                    showRulesPopup = rulesRequired,
                    showNoticePopup = false,
                )
            }

            // Runs after the state write so the delayed check sees the final rulesReadRequired.
            // When rules are forced, the check returns early, and confirmRules schedules it again.
            scheduleNoticePopup()
        }
    }

    // 处于邮寄 tab、规则已确认且规则弹窗未显示、公告非空、未确认过该公告内容时，延迟弹出公告。
    private fun scheduleNoticePopup() {
        // The delay runs first and every condition is read afterwards. A tab switch or a rules
        // popup opened within the 300 ms therefore suppresses the notice. Each call launches its
        // own coroutine, and nothing in this class cancels earlier ones.
        launch {
            delay(NOTICE_POPUP_DELAY_MILLIS)
            val s = currentState
            if (s.tab != 0 || s.rulesReadRequired || s.showRulesPopup) return@launch
            if (s.noticeContent.isBlank()) return@launch
            // The check uses the current noticeContent text, so an edited notice counts as
            // unacknowledged even if an older version was dismissed.
            if (noticeStore.isAcknowledged(accountUserId, s.noticeContent)) return@launch
            updateState { it.copy(showNoticePopup = true) }
        }
    }

    // 按 key 取协议正文，取数据失败 → 返回空串。
    private suspend fun loadAgreement(key: String): String {
        // Every non-Success result, error or network, becomes an empty string. Callers treat blank
        // as not loaded, and showAgreement, showAntiFraudAgreement and showRules fetch again on
        // demand.
        return when (val result = settingsRepository.getAgreement(key)) {
            is ApiResult.Success -> result.data.content
            else -> ""
        }
    }

    /**
     * The picker is passed as a lambda, so the uploading and count guard runs before the picker
     * ever opens.
     */
    private fun pickImage(forMail: Boolean) = selectAndUploadImage(forMail) { imagePicker.pickImage() }

    /**
     * State is read once before launching. A single uploading flag covers both tabs, so an upload
     * on one tab blocks picking on the other. A null pick, such as a cancelled picker, returns
     * before uploading is set.
     */
    private fun selectAndUploadImage(forMail: Boolean, selectImage: suspend () -> PickedImage?) {
        val state = currentState
        // 上传中或已达图片上限时忽略
        val currentCount = if (forMail) state.mailImages.size else state.nonLogisticsImages.size
        // With MAX_IMAGES = 3, a list of size 3 returns at once, while size 2 allows one more pick
        // and can grow to 3.
        if (state.uploading || currentCount >= MAX_IMAGES) return
        launch {
            val picked = selectImage() ?: return@launch
            updateState { it.copy(uploading = true) }
            when (val result = repository.uploadGoldImage(picked.bytes, picked.fileName, picked.mimeType)) {
                is ApiResult.Success -> {
                    // The returned URL is appended unchanged, and uploading is cleared in the same
                    // state copy that grows the list.
                    val fullUrl = result.data
                    updateState {
                        if (forMail) {
                            it.copy(uploading = false, mailImages = it.mailImages + fullUrl)
                        } else {
                            it.copy(uploading = false, nonLogisticsImages = it.nonLogisticsImages + fullUrl)
                        }
                    }
                    sendEffect(StoreGoldEffect.ShowToast("上传成功"))
                }
                is ApiResult.Error -> {
                    updateState { it.copy(uploading = false) }
                    // A blank server message falls back to the generic upload-failure text.
                    sendEffect(StoreGoldEffect.ShowToast(result.message.ifBlank { "图片上传失败，请重试" }))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(uploading = false) }
                    sendEffect(StoreGoldEffect.ShowToast(result.messageFor()))
                }
                else -> updateState { it.copy(uploading = false) }
            }
        }
    }

    // 邮寄存金提交：顺序校验，每道失败即 Toast 返回
    private fun submitMail() {
        // Validation reads one snapshot, and the launched coroutine submits values from that same
        // snapshot. Edits made after tapping submit are not sent.
        val state = currentState
        if (state.submitting) return
        // 未确认规则 → 打开规则弹窗提示
        if (!ensureRulesAcknowledged()) return
        // ① 快递图片必传
        if (state.mailImages.isEmpty()) {
            sendEffect(StoreGoldEffect.ShowToast("请上传快递图片!"))
            return
        }
        // ② 金属重量：任一有效重量即通过
        val amounts = buildMetalList(state.auWeight, state.kauWeight, state.ptWeight, state.agWeight)
        if (amounts.isEmpty()) {
            sendEffect(StoreGoldEffect.ShowToast("请至少填写一个金属重量（黄金/铂金/白银/K金）!"))
            return
        }
        // ③ 快递单号
        if (state.expressNo.isBlank()) {
            sendEffect(StoreGoldEffect.ShowToast("请填写或扫码获取快递单号!"))
            return
        }
        // ④ 协议内容必须加载成功
        if (!state.storeGoldAgreementsReady(true)) {
            sendEffect(StoreGoldEffect.ShowToast("协议内容加载失败，请稍后重试"))
            return
        }
        // ⑤ 必须阅读并同意 寄金协议 + 反诈安全协议（邮寄页）
        if (!state.storeGoldAgreementsAccepted(true)) {
            sendEffect(StoreGoldEffect.ShowToast("请阅读并同意《寄金协议》《反诈安全协议》!"))
            return
        }
        // submitting is set before the coroutine, so the earlier return on state.submitting stops a
        // second tap at once.
        updateState { it.copy(submitting = true) }
        launch {
            val result = repository.submitPostalDeposit(amounts, state.expressNo, state.mailImages)
            when (result) {
                is ApiResult.Success -> {
                    // 成功：清空表单与协议勾选 → Toast → 跳邮寄订单页
                    updateState {
                        // Success clears only the mail-tab inputs and the two mail agreement
                        // flags. Non-logistics fields, goldPrice and the loaded texts stay as they
                        // are.
                        it.copy(
                            submitting = false, expressNo = "", auWeight = "", kauWeight = "",
                            ptWeight = "", agWeight = "", mailImages = emptyList(),
                            mailAgreed = false, mailAntiFraudAgreed = false,
                        )
                    }
                    sendEffect(StoreGoldEffect.ShowToast("提交成功!"))
                    sendEffect(StoreGoldEffect.NavigateToMailOrders(0))
                }
                is ApiResult.Error -> {
                    updateState { it.copy(submitting = false) }
                    // 失败提示后端消息，为空时用默认文案
                    sendEffect(StoreGoldEffect.ShowToast(result.message.ifBlank { "提交失败，请重试" }))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(StoreGoldEffect.ShowToast(result.messageFor()))
                }
                else -> updateState { it.copy(submitting = false) }
            }
        }
    }

    // 非物流存金提交：校验 克重/单号/实物图 → 提交
    private fun submitNonLogistics() {
        // Unlike the mail path, the weight is not parsed. It is sent as the sanitized string, and
        // the only check is that it is not blank.
        val state = currentState
        if (state.submitting) return
        // 未确认规则 → 打开规则弹窗提示
        if (!ensureRulesAcknowledged()) return
        if (state.nonLogisticsWeight.isBlank()) {
            sendEffect(StoreGoldEffect.ShowToast("请输入克重"))
            return
        }
        if (state.taobaoOrderNo.isBlank()) {
            sendEffect(StoreGoldEffect.ShowToast("请输入快递单号"))
            return
        }
        // 实物图必传
        if (state.nonLogisticsImages.isEmpty()) {
            sendEffect(StoreGoldEffect.ShowToast("请上传实物图"))
            return
        }
        // 协议内容必须加载成功
        if (!state.storeGoldAgreementsReady(false)) {
            sendEffect(StoreGoldEffect.ShowToast("协议内容加载失败，请稍后重试"))
            return
        }
        // 必须阅读并同意 存金协议 + 反诈安全协议（非物流页）
        if (!state.storeGoldAgreementsAccepted(false)) {
            sendEffect(StoreGoldEffect.ShowToast("请阅读并同意《存金协议》《反诈安全协议》"))
            return
        }
        updateState { it.copy(submitting = true) }
        launch {
            // The argument order differs from submitPostalDeposit: weight, then images, then the
            // order number.
            val result = repository.submitNoLogisticsDeposit(
                state.nonLogisticsWeight,
                state.nonLogisticsImages,
                state.taobaoOrderNo,
            )
            when (result) {
                is ApiResult.Success -> {
                    // 成功：清空表单与协议勾选 → Toast → 跳存金记录
                    updateState {
                        // Success clears only the non-logistics inputs and that tab's two
                        // agreement flags.
                        it.copy(
                            submitting = false, nonLogisticsWeight = "", taobaoOrderNo = "", nonLogisticsImages = emptyList(),
                            nonLogisticsAgreed = false, nonLogisticsAntiFraudAgreed = false,
                        )
                    }
                    sendEffect(StoreGoldEffect.ShowToast("下单成功!"))
                    sendEffect(StoreGoldEffect.NavigateToStockRecords)
                }
                is ApiResult.Error -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(StoreGoldEffect.ShowToast(result.message.ifBlank { "提交失败，请重试" }))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(StoreGoldEffect.ShowToast(result.messageFor()))
                }
                else -> updateState { it.copy(submitting = false) }
            }
        }
    }

    // 弹出寄金/存金协议全文；正文为空时先加载，仍为空则提示重试。
    private fun showAgreement(forMail: Boolean) {
        // The cached text for the tab is reused when present. If it is blank, saveGold is fetched
        // again and written only into this tab's field, so the other tab's field can stay blank.
        launch {
            val current = if (forMail) currentState.mailAgreementContent else currentState.saveGoldAgreementContent
            val content = current.ifBlank { loadAgreement("saveGold") }
            if (content.isBlank()) {
                sendEffect(StoreGoldEffect.ShowToast("协议加载失败，请重试"))
                return@launch
            }
            updateState {
                if (forMail) {
                    it.copy(showMailAgreement = true, mailAgreementContent = content)
                } else {
                    it.copy(showSaveGoldAgreement = true, saveGoldAgreementContent = content)
                }
            }
        }
    }

    // 加载反诈安全协议正文并弹出反诈弹窗。
    // 若已加载过则直接复用,避免重复请求。
    private fun showAntiFraudAgreement(forMail: Boolean) {
        launch {
            // The opening tab is stored in antiFraudAgreementForMail. ConfirmAntiFraudAgreement
            // later reads it to decide which anti-fraud flag to set.
            val content = currentState.antiFraudAgreementContent.ifBlank { loadAgreement("anti_fraud") }
            if (content.isBlank()) {
                sendEffect(StoreGoldEffect.ShowToast("反诈安全协议尚未就绪"))
                return@launch
            }
            updateState { it.copy(showAntiFraudAgreement = true, antiFraudAgreementForMail = forMail, antiFraudAgreementContent = content) }
        }
    }

    /**
     * Readiness is checked against state outside the reducer, while acceptance is read inside it
     * from the state being updated. If storeGoldAgreementsAccepted returns false, both flags for
     * the tab become true; if it returns true, both become false.
     */
    private fun toggleAgreements(forMail: Boolean) {
        // 协议未就绪时阻止操作,提示重试
        if (!currentState.storeGoldAgreementsReady(forMail)) {
            sendEffect(StoreGoldEffect.ShowToast("协议尚未就绪，请稍后重试"))
            return
        }
        updateState { s ->
            val currently = s.storeGoldAgreementsAccepted(forMail)
            // 两个勾一起切换:未全部同意 → 全部勾上;已全部同意 → 全部取消
            val newChecked = !currently
            if (forMail) {
                s.copy(mailAgreed = newChecked, mailAntiFraudAgreed = newChecked)
            } else {
                s.copy(nonLogisticsAgreed = newChecked, nonLogisticsAntiFraudAgreed = newChecked)
            }
        }
    }

    // 打开存金规则弹窗，内容逐字展示；是否需强制确认按当前登录账号判断。
    private fun showRules() {
        // required is rechecked against rulesStore each time. After confirmation, reopening gives
        // a popup that DismissRules can close. The text and the flag are both passed to
        // withRulesPopup.
        launch {
            val content = currentState.rulesContent.ifBlank { loadAgreement("saveGoldRules") }
            if (content.isBlank()) {
                sendEffect(StoreGoldEffect.ShowToast("存金规则加载失败，请稍后重试"))
                return@launch
            }
            val required = !rulesStore.isAcknowledged(accountUserId, content)
            updateState {
                it.withRulesPopup(content, required)
            }
        }
    }

    // 确认当前规则并收起弹窗。
    private fun confirmRules() {
        // Acknowledges exactly the text held in rulesContent. If that text is blank, it returns
        // without touching the store or closing the popup.
        val content = currentState.rulesContent
        if (content.isBlank()) return
        rulesStore.acknowledge(accountUserId, content)
        updateState { it.copy(showRulesPopup = false, rulesReadRequired = false) }
        // 规则确认后再补弹首页公告
        scheduleNoticePopup()
    }

    // 未确认过最新规则 → 打开规则弹窗并阻断后续下单。
    // 返回是否已确认（true 表示可继续提交）。
    private fun ensureRulesAcknowledged(): Boolean {
        // Relies on the rulesReadRequired flag set by onLoad or showRules rather than asking the
        // store again. On false it also reopens the rules popup and shows a toast.
        if (!currentState.rulesReadRequired) return true
        updateState { it.copy(showRulesPopup = true) }
        sendEffect(StoreGoldEffect.ShowToast("请先阅读并确认最新存金规则"))
        return false
    }

    // 金属类型编码：1 黄金、2 铂金、3 白银、4 K金；只保留大于 0 的有效重量
    private fun buildMetalList(au: String, kau: String, pt: String, ag: String): List<MetalWeightEntry> {
        // Output follows this list order (gold, platinum, silver, K gold), not the parameter
        // order. For example, au "0", kau "1.5", pt "", ag "1.2.3" gives only type 4 with 1.5.
        // Zero fails the > 0 check, and blank and multi-dot values fail parsing.
        val parsed = listOf(
            au to 1,
            pt to 2,
            ag to 3,
            kau to 4,
        )
        return parsed.mapNotNull { (raw, type) ->
            val value = raw.trim().toDoubleOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
            MetalWeightEntry(type, value)
        }
    }

    /**
     * Keeps only digit characters and dots. "1,5g" becomes "15" and "-2.0" becomes "2.0". Several
     * dots survive, so "1.2.3" stays here and buildMetalList drops it later.
     */
    private fun sanitizeWeight(input: String): String =
        input.filter { it.isDigit() || it == '.' }

    /**
     * Each NetworkErrorType maps to a fixed message, and this when has no else branch.
     */
    private fun ApiResult.NetworkError.messageFor(): String = when (type) {
        NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
        NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
        NetworkErrorType.UNKNOWN -> "操作失败，请稍后重试"
    }

    /**
     * The delay is used by scheduleNoticePopup. The image limit applies to each tab's list
     * separately.
     */
    private companion object {
        // 首页公告弹窗延迟弹出时间(ms)
        const val NOTICE_POPUP_DELAY_MILLIS = 300L
        // 邮寄/非物流各最多上传的图片数
        const val MAX_IMAGES = 3
    }
}
