package com.garderex.userapp.account

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.model.VipLevelBenefit
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.feature.membership.membershipAgreementErrorMessage
import com.garderex.userapp.feature.membership.vipLevelBenefitGroups
import com.garderex.userapp.feature.mine.PasswordEditTab
import com.garderex.userapp.feature.mine.SettingsAccountEffect
import com.garderex.userapp.feature.mine.SettingsAccountEvent
import com.garderex.userapp.feature.mine.SettingsAccountViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.lang.reflect.Proxy

/** The password rules of account settings and the membership level grouping they show. */
@OptIn(ExperimentalCoroutinesApi::class)
class AccountRulesTest {
    private val calls = mutableListOf<String>()

    @Before fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun tearDown() = Dispatchers.resetMain()

    @Test
    fun loginPasswordNeedsDigitsAndLettersAndReachesTheServerOnlyWhenValid() = runBlocking {
        val viewModel = settings()
        viewModel.sendEvent(SettingsAccountEvent.CaptchaChanged("123456"))
        viewModel.sendEvent(SettingsAccountEvent.LoginPasswordChanged("123456"))
        viewModel.sendEvent(SettingsAccountEvent.LoginPasswordRepeatChanged("123456"))
        viewModel.sendEvent(SettingsAccountEvent.SubmitPassword)
        assertEquals(SettingsAccountEffect.ShowToast("密码必须同时包含数字和字母"), viewModel.nextEffect())

        viewModel.sendEvent(SettingsAccountEvent.LoginPasswordChanged("abc123"))
        viewModel.sendEvent(SettingsAccountEvent.SubmitPassword)
        assertEquals(SettingsAccountEffect.ShowToast("两次密码不一致"), viewModel.nextEffect())
        assertTrue(calls.none { it.startsWith("resetLoginPassword") })

        viewModel.sendEvent(SettingsAccountEvent.LoginPasswordRepeatChanged("abc123"))
        viewModel.sendEvent(SettingsAccountEvent.SubmitPassword)
        assertEquals(SettingsAccountEffect.ShowToast("修改成功"), viewModel.nextEffect())
        assertEquals(SettingsAccountEffect.PasswordUpdated, viewModel.nextEffect())
        assertEquals("resetLoginPassword[13812345678, abc123, 123456]", calls.single { it.startsWith("resetLoginPassword") })
    }

    @Test
    fun payPasswordIsCutToSixAndMustBeExactlySix() = runBlocking {
        val viewModel = settings()
        viewModel.sendEvent(SettingsAccountEvent.SelectPasswordTab(PasswordEditTab.PAY))
        viewModel.sendEvent(SettingsAccountEvent.PayPasswordChanged("12345"))
        viewModel.sendEvent(SettingsAccountEvent.PayPasswordRepeatChanged("12345"))
        viewModel.sendEvent(SettingsAccountEvent.SubmitPassword)
        assertEquals(SettingsAccountEffect.ShowToast("密码长度必须为6位"), viewModel.nextEffect())

        viewModel.sendEvent(SettingsAccountEvent.PayPasswordChanged("1234567"))
        viewModel.sendEvent(SettingsAccountEvent.PayPasswordRepeatChanged("123456"))
        viewModel.sendEvent(SettingsAccountEvent.SubmitPassword)
        assertEquals(SettingsAccountEffect.ShowToast("修改成功"), viewModel.nextEffect())
        assertEquals("updatePayPassword[13812345678, 123456]", calls.single { it.startsWith("updatePayPassword") })
    }

    @Test
    fun vipLevelsGroupIntoFiveOnlyWhenTheyRunFromOneWithoutGaps() {
        val twelve = (1..12).map(::level)
        assertEquals(listOf(2, 2, 2, 2, 4), vipLevelBenefitGroups(twelve.shuffled() + level(0) + level(3)).map { it.size })
        assertEquals(listOf(9, 10, 11, 12), vipLevelBenefitGroups(twelve).last().map { it.level })
        assertEquals(emptyList<List<VipLevelBenefit>>(), vipLevelBenefitGroups(twelve - level(5)))
        assertEquals(listOf(listOf(1, 2, 3)), vipLevelBenefitGroups((1..3).map(::level)).map { g -> g.map { it.level } })
        assertEquals("协议加载失败", membershipAgreementErrorMessage(" 操作成功 ", "协议加载失败"))
        assertEquals("协议不存在", membershipAgreementErrorMessage(" 协议不存在 ", "协议加载失败"))
    }

    private fun level(n: Int) = VipLevelBenefit(n, null, "$n", "", "", "")

    private suspend fun SettingsAccountViewModel.nextEffect() = withTimeout(2_000) { effect.first() }

    private fun settings(): SettingsAccountViewModel {
        val user = User(1, "u", null, Gender.UNKNOWN, "13812345678", 1, 0, 0, VerifyStatus.VERIFIED)
        return SettingsAccountViewModel(
            settingsRepository = recording(SettingsRepository::class.java) { ApiResult.Success(Unit) },
            userRepository = recording(UserRepository::class.java) { ApiResult.Success(user) },
            authRepository = recording(AuthRepository::class.java) { ApiResult.Success(Unit) },
        )
    }

    /** An interface whose calls are recorded and answered with [answer] (suspend calls return at once). */
    private fun <T> recording(type: Class<T>, answer: () -> Any): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val plain = args.orEmpty().filterNot { it is kotlin.coroutines.Continuation<*> }
            calls += "${method.name}$plain"
            answer()
        })
}
