/*
 * Drives BankCardViewModel with faked user and wallet repositories, then checks its state, the
 * effects it emits and the wallet calls it records. Each test fills `answers` with the wallet
 * results it needs before the view model is built. The user repository answers every call with one
 * verified user, and each test chooses that user's real name. Assertions read state right after
 * each event and take the next effect within two seconds, so a missing effect fails the test by
 * timeout.
 */
package com.garderex.userapp.account

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.feature.mine.BankCardEffect
import com.garderex.userapp.feature.mine.BankCardEvent
import com.garderex.userapp.feature.mine.BankCardViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The withdrawal-account rules of BankCardViewModel: the editor's checks, the type switch, default and delete outcomes. */
class BankCardRulesTest : RulesTest() {
    /**
     * Wallet results keyed by method name. JUnit builds a fresh test instance for each test, so
     * these entries never carry over between tests.
     */
    private val answers = mutableMapOf<String, Any>()

    @Test
    fun aBankCardIsSavedOnlyWhenTheHolderIsTheVerifiedOwnerAndEveryBankFieldIsSet() = runBlocking {
        // The editor opens without an account id, so a successful submit in this test is reported
        // as an add.
        val viewModel = editor()
        viewModel.sendEvent(BankCardEvent.HolderNameChanged("李四"))
        viewModel.sendEvent(BankCardEvent.Submit)
        // The holder name is checked against the verified real name before any other field, so
        // this submit stops with the mismatch message.
        assertEquals(BankCardEffect.ShowMessage("姓名与实名不一致，提现账户需为本人账户"), viewModel.nextEffect())

        // The padded name passes, so the comparison ignores surrounding spaces; the recorded save
        // below carries the name without them.
        viewModel.sendEvent(BankCardEvent.HolderNameChanged(" 张三 "))
        viewModel.sendEvent(BankCardEvent.BankNameChanged("招商银行"))
        // Spaces and dashes are dropped as typed; 15 digits are still too few.
        viewModel.sendEvent(BankCardEvent.AccountNumberChanged("6222 0212-3456 789"))
        assertEquals("622202123456789", viewModel.currentState.accountNumber)
        viewModel.sendEvent(BankCardEvent.Submit)
        assertEquals(BankCardEffect.ShowMessage("请输入正确的银行卡号"), viewModel.nextEffect())

        viewModel.sendEvent(BankCardEvent.AccountNumberChanged("6222021234567890"))
        viewModel.sendEvent(BankCardEvent.Submit)
        // Name and a 16-digit number are now accepted, so the next check is the province. The
        // branch is only asked for once both province and city are set.
        assertEquals(BankCardEffect.ShowMessage("请选择开户省份"), viewModel.nextEffect())
        viewModel.sendEvent(BankCardEvent.ProvinceChanged("广东省"))
        viewModel.sendEvent(BankCardEvent.CityChanged("深圳市"))
        viewModel.sendEvent(BankCardEvent.Submit)
        assertEquals(BankCardEffect.ShowMessage("请输入支行/网点名称"), viewModel.nextEffect())
        // Another province clears the city picked under the first one.
        viewModel.sendEvent(BankCardEvent.ProvinceChanged("北京市"))
        assertEquals("", viewModel.currentState.bankCity)
        viewModel.sendEvent(BankCardEvent.CityChanged("北京市"))
        viewModel.sendEvent(BankCardEvent.BranchChanged("朝阳支行"))
        // None of the refused submits reached the wallet.
        assertTrue(calls.none { it.startsWith("saveAccount") })

        viewModel.sendEvent(BankCardEvent.Submit)
        assertEquals(BankCardEffect.Saved("添加成功"), viewModel.nextEffect())
        // The null in sixth place is where an edited account's id goes, as the edit test below
        // shows with 9.
        assertEquals(
            "saveAccount[bank, 张三, 6222021234567890, 招商银行, false, null, 北京市, 北京市, 朝阳支行]",
            calls.single { it.startsWith("saveAccount") },
        )
    }

    @Test
    fun withoutARealNameNothingCanBeSaved() = runBlocking {
        // With no real name on the user, the verification message comes before any comparison of
        // the holder name.
        val viewModel = editor(realName = null)
        viewModel.sendEvent(BankCardEvent.HolderNameChanged("张三"))
        viewModel.sendEvent(BankCardEvent.Submit)
        assertEquals(BankCardEffect.ShowMessage("请先完成实名认证"), viewModel.nextEffect())
        assertTrue(calls.none { it.startsWith("saveAccount") })
    }

    @Test
    fun anAlipayAccountNeedsAPhoneOrMailAndSendsNoBankFields() = runBlocking {
        val viewModel = editor()
        viewModel.sendEvent(BankCardEvent.HolderNameChanged("张三"))
        // Switching the type empties the form.
        viewModel.sendEvent(BankCardEvent.AccountTypeChanged("alipay"))
        assertEquals("", viewModel.currentState.holderName)
        viewModel.sendEvent(BankCardEvent.HolderNameChanged("张三"))
        viewModel.sendEvent(BankCardEvent.AccountNumberChanged("12812345678"))
        viewModel.sendEvent(BankCardEvent.Submit)
        // An Alipay number is checked as a phone number or mail address; eleven digits starting
        // with 12 are refused.
        assertEquals(BankCardEffect.ShowMessage("请输入正确的手机号或邮箱"), viewModel.nextEffect())

        viewModel.sendEvent(BankCardEvent.AccountNumberChanged("zhang@example.com"))
        viewModel.sendEvent(BankCardEvent.Submit)
        assertEquals(BankCardEffect.Saved("添加成功"), viewModel.nextEffect())
        // For an Alipay account the bank name is sent empty, and province, city and branch are
        // sent as null.
        assertEquals(
            "saveAccount[alipay, 张三, zhang@example.com, , false, null, null, null, null]",
            calls.single { it.startsWith("saveAccount") },
        )
    }

    @Test
    fun anEditedAccountThatIsGoneIsReportedAndStillSavedUnderItsId() = runBlocking {
        answers["getAccounts"] = ApiResult.Success(listOf(card(7)))
        val viewModel = editor(accountId = 9)
        // The editor loads the account list, finds no id 9 among [7] and reports it, yet keeps
        // editing under id 9.
        assertEquals(BankCardEffect.ShowMessage("账户不存在或已删除"), viewModel.nextEffect())
        assertEquals(9L, viewModel.currentState.editAccountId)
        viewModel.sendEvent(BankCardEvent.AccountTypeChanged("alipay"))
        viewModel.sendEvent(BankCardEvent.HolderNameChanged("张三"))
        viewModel.sendEvent(BankCardEvent.AccountNumberChanged("13812345678"))
        viewModel.sendEvent(BankCardEvent.Submit)
        // An edit that carries an id is reported as a save rather than an add, and the id appears
        // among the recorded arguments.
        assertEquals(BankCardEffect.Saved("保存成功"), viewModel.nextEffect())
        assertTrue(calls.single { it.startsWith("saveAccount") }.contains(", 9, "))
    }

    @Test
    fun theDefaultMovesToTheChosenAccountOnlyWhenTheServerTakesIt() = runBlocking {
        answers["getAccounts"] = ApiResult.Success(listOf(card(1, isDefault = true), card(2)))
        val viewModel = BankCardViewModel(wallet(), users("张三"))
        viewModel.sendEvent(BankCardEvent.LoadAccounts)

        // A refused default change leaves account 1 as the default, because the marks do not move
        // ahead of the server's answer. The busy flag is cleared even so.
        answers["setDefaultAccount"] = ApiResult.Error(500, "设置失败")
        viewModel.sendEvent(BankCardEvent.SetDefault(2))
        assertEquals(BankCardEffect.ShowMessage("设置失败"), viewModel.nextEffect())
        assertEquals(listOf(true, false), viewModel.currentState.accounts.map { it.isDefault })
        assertFalse(viewModel.currentState.operationInProgress)

        answers["setDefaultAccount"] = ApiResult.Success(Unit)
        viewModel.sendEvent(BankCardEvent.SetDefault(2))
        // On success the mark moves from account 1 to account 2, so exactly one account is still
        // the default.
        assertEquals(BankCardEffect.ShowMessage("已设为默认"), viewModel.nextEffect())
        assertEquals(listOf(false, true), viewModel.currentState.accounts.map { it.isDefault })
    }

    @Test
    fun aDeleteClosesTheConfirmationWhateverItsOutcome() = runBlocking {
        answers["getAccounts"] = ApiResult.Success(listOf(card(1), card(2)))
        val viewModel = BankCardViewModel(wallet(), users("张三"))
        viewModel.sendEvent(BankCardEvent.LoadAccounts)
        // Without a target the confirmation does nothing.
        viewModel.sendEvent(BankCardEvent.ConfirmDelete)
        assertTrue(calls.none { it.startsWith("deleteAccount") })

        // A network failure still clears the delete target and keeps both accounts listed.
        answers["deleteAccount"] = ApiResult.NetworkError(NetworkErrorType.NO_CONNECTION, null)
        viewModel.sendEvent(BankCardEvent.RequestDelete(card(2)))
        viewModel.sendEvent(BankCardEvent.ConfirmDelete)
        assertEquals(BankCardEffect.ShowMessage("删除失败，请稍后重试"), viewModel.nextEffect())
        assertNull(viewModel.currentState.deleteTarget)
        assertEquals(listOf(1L, 2L), viewModel.currentState.accounts.map { it.id })

        answers["deleteAccount"] = ApiResult.Success(Unit)
        viewModel.sendEvent(BankCardEvent.RequestDelete(card(2)))
        viewModel.sendEvent(BankCardEvent.ConfirmDelete)
        // Only a successful delete removes the account locally, leaving [1].
        assertEquals(BankCardEffect.AccountDeleted("删除成功"), viewModel.nextEffect())
        assertNull(viewModel.currentState.deleteTarget)
        assertEquals(listOf(1L), viewModel.currentState.accounts.map { it.id })
    }

    /**
     * Accounts of the verified holder. The id is appended to a 15-digit stem, so card(7) gives a
     * 16-digit number.
     */
    private fun card(id: Long, isDefault: Boolean = false) =
        UserAccount(id, "bank", "张三", "622202123456789$id", "招商银行", isDefault, "广东省", "深圳市", "南山支行")

    /**
     * Waits for the next emitted effect; two seconds without one fails the test with a timeout.
     */
    private suspend fun BankCardViewModel.nextEffect() = withTimeout(2_000) { effect.first() }

    /**
     * Builds the view model and sends LoadEditor straight away, so each test starts from an opened
     * editor.
     */
    private fun editor(realName: String? = "张三", accountId: Long? = null) =
        BankCardViewModel(wallet(), users(realName)).apply { sendEvent(BankCardEvent.LoadEditor(accountId)) }

    private fun users(realName: String?): UserRepository {
        val user = User(1, "u", null, Gender.UNKNOWN, "13812345678", 1, 0, 0, VerifyStatus.VERIFIED, realName = realName)
        return fake(UserRepository::class.java) { ApiResult.Success(user) }
    }

    /**
     * A test's own answer wins. Otherwise getAccounts returns an empty list and every other wallet
     * call succeeds with Unit.
     */
    private fun wallet(): WalletRepository = fake(WalletRepository::class.java) { name ->
        answers[name] ?: if (name == "getAccounts") ApiResult.Success(emptyList<UserAccount>()) else ApiResult.Success(Unit)
    }
}
