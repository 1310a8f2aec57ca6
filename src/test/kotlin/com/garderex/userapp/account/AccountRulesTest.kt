/*
 * Drives the account view models and policy objects directly, without the running app, and checks
 * the rules they apply before anything reaches a repository. Each view model is built over fakes
 * from the base class whose answers the test chooses, usually a successful result. Assertions read
 * either the next effect from the view model's flow, waiting at most two seconds, or the `calls`
 * entries that start with a repository method's name. The server switch test changes ApiConfig's
 * global state and restores it in a finally block, so later tests see the mode they started with.
 */
package com.garderex.userapp.account

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AvatarImageSource
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.core.privacy.PrivacyConsentStore
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.domain.model.AddressRegion
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.model.VipLevelBenefit
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.IdentityVerificationRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.usecase.AddressCrudUseCase
import com.garderex.userapp.domain.usecase.RealNameVerifyUseCase
import com.garderex.userapp.domain.usecase.UpdateProfileUseCase
import com.garderex.userapp.feature.membership.membershipAgreementErrorMessage
import com.garderex.userapp.feature.membership.vipLevelBenefitGroups
import com.garderex.userapp.feature.mine.PasswordEditTab
import com.garderex.userapp.feature.mine.SettingsAccountEffect
import com.garderex.userapp.feature.mine.SettingsAccountEvent
import com.garderex.userapp.feature.mine.SettingsAccountViewModel
import com.garderex.userapp.feature.profile.IdentityVerificationEffect
import com.garderex.userapp.feature.profile.IdentityVerificationEvent
import com.garderex.userapp.feature.profile.IdentityVerificationViewModel
import com.garderex.userapp.feature.profile.ProfileEffect
import com.garderex.userapp.feature.profile.ProfileEvent
import com.garderex.userapp.feature.profile.ProfileViewModel
import com.garderex.userapp.feature.profile.resolveAddressRegionIndices
import com.garderex.userapp.navigation.AppRoutes
import com.garderex.userapp.navigation.AuthRoutePolicy
import com.garderex.userapp.navigation.SessionExpiryRoutePolicy
import com.garderex.userapp.ui.navigation.Screen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The password rules of account settings, the profile's avatar and address checks, the membership level grouping,
 * the routes kept behind login or through an expired session, and the real-name form's upload gate.
 */
class AccountRulesTest : RulesTest() {
    @Test
    fun loginPasswordNeedsDigitsAndLettersAndReachesTheServerOnlyWhenValid() = runBlocking {
        val viewModel = settings()
        // The captcha is set once and kept across all three submits; only the password fields
        // change, so each toast names the single rule that fails at that step.
        viewModel.sendEvent(SettingsAccountEvent.CaptchaChanged("123456"))
        viewModel.sendEvent(SettingsAccountEvent.LoginPasswordChanged("123456"))
        viewModel.sendEvent(SettingsAccountEvent.LoginPasswordRepeatChanged("123456"))
        viewModel.sendEvent(SettingsAccountEvent.SubmitPassword)
        // "123456" is all digits, so the digit-and-letter rule fails before the two entries are
        // even compared.
        assertEquals(SettingsAccountEffect.ShowToast("密码必须同时包含数字和字母"), viewModel.nextEffect())

        // "abc123" now passes the mix rule, but the repeat field still holds "123456", so the
        // mismatch toast follows and no reset has been sent yet.
        viewModel.sendEvent(SettingsAccountEvent.LoginPasswordChanged("abc123"))
        viewModel.sendEvent(SettingsAccountEvent.SubmitPassword)
        assertEquals(SettingsAccountEffect.ShowToast("两次密码不一致"), viewModel.nextEffect())
        assertTrue(calls.none { it.startsWith("resetLoginPassword") })

        viewModel.sendEvent(SettingsAccountEvent.LoginPasswordRepeatChanged("abc123"))
        viewModel.sendEvent(SettingsAccountEvent.SubmitPassword)
        // A valid pair yields two effects in this order: the success toast, then PasswordUpdated.
        assertEquals(SettingsAccountEffect.ShowToast("修改成功"), viewModel.nextEffect())
        assertEquals(SettingsAccountEffect.PasswordUpdated, viewModel.nextEffect())
        // The recorded call shows the argument order: the fake user's phone, the new password,
        // then the captcha set at the start.
        assertEquals("resetLoginPassword[13812345678, abc123, 123456]", calls.single { it.startsWith("resetLoginPassword") })
    }

    @Test
    fun aSecondTapWhileTheCodeIsStillBeingSentSendsNoSecondCode() {
        // Answering with COROUTINE_SUSPENDED leaves the sendCode call suspended with nothing to
        // resume it, so the first send is still in flight when the second tap arrives.
        val viewModel = settings(auth = { COROUTINE_SUSPENDED })
        viewModel.sendEvent(SettingsAccountEvent.SendCode)
        viewModel.sendEvent(SettingsAccountEvent.SendCode)
        // Only one sendCode entry exists, so the second event was dropped while the first send was
        // pending.
        assertEquals(1, calls.count { it.startsWith("sendCode") })
    }

    @Test
    fun payPasswordIsCutToSixAndMustBeExactlySix() = runBlocking {
        val viewModel = settings()
        // With the pay tab selected, submit checks the pay fields rather than the login ones.
        viewModel.sendEvent(SettingsAccountEvent.SelectPasswordTab(PasswordEditTab.PAY))
        viewModel.sendEvent(SettingsAccountEvent.PayPasswordChanged("12345"))
        viewModel.sendEvent(SettingsAccountEvent.PayPasswordRepeatChanged("12345"))
        viewModel.sendEvent(SettingsAccountEvent.SubmitPassword)
        // Five digits fails the exact-length rule.
        assertEquals(SettingsAccountEffect.ShowToast("密码长度必须为6位"), viewModel.nextEffect())

        // The seven-digit entry is cut to its first six, "123456", which then matches the repeat;
        // the recorded call carries the cut value.
        viewModel.sendEvent(SettingsAccountEvent.PayPasswordChanged("1234567"))
        viewModel.sendEvent(SettingsAccountEvent.PayPasswordRepeatChanged("123456"))
        viewModel.sendEvent(SettingsAccountEvent.SubmitPassword)
        assertEquals(SettingsAccountEffect.ShowToast("修改成功"), viewModel.nextEffect())
        assertEquals("updatePayPassword[13812345678, 123456]", calls.single { it.startsWith("updatePayPassword") })
    }

    @Test
    fun vipLevelsGroupIntoFiveOnlyWhenTheyRunFromOneWithoutGaps() {
        val twelve = (1..12).map(::level)
        // Twelve shuffled levels plus a stray 0 and a second 3 still give sizes 2, 2, 2, 2, 4,
        // which sum to 12, so order is ignored and the two extras are left out.
        assertEquals(listOf(2, 2, 2, 2, 4), vipLevelBenefitGroups(twelve.shuffled() + level(0) + level(3)).map { it.size })
        // The last group holds levels 9 through 12.
        assertEquals(listOf(9, 10, 11, 12), vipLevelBenefitGroups(twelve).last().map { it.level })
        // Without level 5 the run has a gap, and the result is no groups at all.
        assertEquals(emptyList<List<VipLevelBenefit>>(), vipLevelBenefitGroups(twelve - level(5)))
        // Three levels come back unsplit, as one group.
        assertEquals(listOf(listOf(1, 2, 3)), vipLevelBenefitGroups((1..3).map(::level)).map { g -> g.map { it.level } })
        // The server text is trimmed; a trimmed "操作成功" falls back to the given default, while
        // "协议不存在" is shown as the message.
        assertEquals("协议加载失败", membershipAgreementErrorMessage(" 操作成功 ", "协议加载失败"))
        assertEquals("协议不存在", membershipAgreementErrorMessage(" 协议不存在 ", "协议加载失败"))
    }

    @Test
    fun avatarOverFiveMegabytesOrWithABlankUploadUrlIsNeverSaved() = runBlocking {
        val uploads = mutableListOf<Int>()
        // One byte over 5 MB: 5 × 1024 × 1024 + 1 = 5,242,881 bytes.
        var picked = PickedImage(ByteArray(5 * 1024 * 1024 + 1), "a.jpg", "image/jpeg")
        // The upload records each size it receives and answers with a blank URL.
        val viewModel = profile(pick = { picked }, upload = { uploads += it.bytes.size; ApiResult.Success(" ") })
        viewModel.sendEvent(ProfileEvent.ChangeAvatar(AvatarImageSource.GALLERY))
        // The size check comes before the upload, so this image never reaches it.
        assertEquals(ProfileEffect.ShowError("头像不能超过 5MB"), viewModel.nextProfileEffect())
        assertTrue(uploads.isEmpty())

        // Exactly 5,242,880 bytes passes the size check and is uploaded; the blank URL then fails
        // as an upload error.
        picked = PickedImage(ByteArray(5 * 1024 * 1024), "a.jpg", "image/jpeg")
        viewModel.sendEvent(ProfileEvent.ChangeAvatar(AvatarImageSource.GALLERY))
        assertEquals(ProfileEffect.ShowError("头像上传失败，请重试"), viewModel.nextProfileEffect())
        assertEquals(listOf(5 * 1024 * 1024), uploads)
        // A failed upload leaves the profile unchanged and clears the uploading flag.
        assertTrue(calls.none { it.startsWith("updateProfile") })
        assertEquals(false, viewModel.uiState.value.isAvatarUploading)
    }

    @Test
    fun addressWithABadPhoneStopsBeforeTheServerAndAPickedRegionReadsBack() = runBlocking {
        val viewModel = profile()
        // "1390000" has seven digits, short of the eleven required, so the form stops before
        // addAddress.
        viewModel.sendEvent(ProfileEvent.AddAddress(AddressCrudUseCase.Form("赵六", "1390000", "广东省 深圳市 南山区", "科技园1号")))
        assertEquals(ProfileEffect.ShowError("手机号格式不正确，应为 11 位手机号"), viewModel.nextProfileEffect())
        assertTrue(calls.none { it.startsWith("addAddress") })

        // The region sheet writes "province city district"; opening it again selects the same three.
        val regions = listOf(
            AddressRegion("北京市", 1, listOf(AddressRegion("北京市", 2, listOf(AddressRegion("朝阳区", 3))))),
            AddressRegion("广东省", 4, listOf(AddressRegion("广州市", 5), AddressRegion("深圳市", 6, listOf(AddressRegion("罗湖区", 7), AddressRegion("南山区", 8))))),
        )
        // Each index is a position within its level's list: 广东省 is second among provinces, 深圳市
        // second among its cities, 南山区 second among its districts.
        assertEquals(Triple(1, 1, 1), resolveAddressRegionIndices(regions, "广东省 深圳市 南山区"))
    }

    @Test
    fun privatePagesWaitForLoginAndOnlyPublicPagesOutliveAnExpiredSession() {
        assertTrue(AuthRoutePolicy.requiresAuthentication(Screen.Settings.route))
        // The merchant centre is a web route yet still needs login, unlike the banner web page
        // below.
        assertTrue(AuthRoutePolicy.requiresAuthentication(AppRoutes.webCenter("商家中心", "http://127.0.0.1:3001/merchant")))
        assertEquals(false, AuthRoutePolicy.requiresAuthentication(AppRoutes.bannerWeb("活动", "http://127.0.0.1:3001/a?b=1")))
        assertEquals(false, AuthRoutePolicy.requiresAuthentication("main?tab=4"))
        // An expired session leaves the main screen and product pages open, and closes the account pages.
        assertTrue(SessionExpiryRoutePolicy.canStay("main?tab=4"))
        assertTrue(SessionExpiryRoutePolicy.canStay("product_detail/1"))
        assertEquals(false, SessionExpiryRoutePolicy.canStay(Screen.Settings.route))
        // With no current route there is nothing to keep, so the answer is false.
        assertEquals(false, SessionExpiryRoutePolicy.canStay(null))
    }

    @Test
    fun realNameDataWithoutBothCardPhotosNeverReachesTheServer() = runBlocking {
        // An unverified user, the state in which the real-name form is used.
        val user = User(1, "u", null, Gender.UNKNOWN, "13812345678", 1, 0, 0, VerifyStatus.UNVERIFIED)
        val viewModel = IdentityVerificationViewModel(
            fake(IdentityVerificationRepository::class.java) { ApiResult.Success(null) },
            fake(UserRepository::class.java) { ApiResult.Success(user) },
            ImagePicker(),
        )
        viewModel.sendEvent(IdentityVerificationEvent.RealNameChanged("李四"))
        // A lowercase check letter is stored upper-cased, as the next assertion reads.
        viewModel.sendEvent(IdentityVerificationEvent.IdCardChanged("44030119900101123x"))
        assertEquals("44030119900101123X", viewModel.uiState.value.idCard)
        viewModel.sendEvent(IdentityVerificationEvent.Submit)
        // Without both card photos the submit stops at a toast.
        assertEquals(IdentityVerificationEffect.Toast("请先上传身份证正反面照片"), withTimeout(2_000) { viewModel.effect.first() })
        assertTrue(calls.none { it.startsWith("submit") })
    }

    /**
     * Waits up to two seconds for the next profile effect, so a missing effect fails with a
     * timeout instead of hanging the test.
     */
    private suspend fun ProfileViewModel.nextProfileEffect() = withTimeout(2_000) { effect.first() }

    private fun profile(
        pick: suspend (AvatarImageSource) -> PickedImage? = { null },
        upload: suspend (PickedImage) -> ApiResult<String> = { ApiResult.Success("") },
    ): ProfileViewModel {
        // One fake repository serves all three use cases and the view model, each call answering
        // with this verified user.
        val user = User(1, "u", null, Gender.UNKNOWN, "13812345678", 1, 0, 0, VerifyStatus.VERIFIED)
        val repository = fake(UserRepository::class.java) { ApiResult.Success(user) }
        return ProfileViewModel(
            UpdateProfileUseCase(repository),
            AddressCrudUseCase(repository),
            RealNameVerifyUseCase(repository),
            repository,
            pickAvatar = pick,
            uploadAvatar = upload,
        )
    }

    // Consent is kept by version: one given to an older policy (below 2) asks again, accepting stores the current one.
    @Test
    fun privacyConsentOfAnOlderVersionIsAskedAgain() {
        // Holds what the store writes through the three overridden methods, and lets the test set
        // a value directly.
        val values = mutableMapOf<String, Any>()
        // Methods not overridden here go to the fake.
        val storage = fake(KeyValueStorage::class.java) { Unit }.let { calls ->
            object : KeyValueStorage by calls {
                override fun getLong(key: String) = values[key] as Long?
                override fun putLong(key: String, value: Long) { values[key] = value }
                override fun remove(key: String) { values.remove(key) }
            }
        }
        // The clock always reads 42, so the acceptance time can be checked exactly.
        val store = PrivacyConsentStore(storage, nowMillis = { 42L })
        assertFalse(store.isAccepted())
        // A stored version of 1 is older than the current one, so consent is asked again.
        values["privacy_consent_version"] = 1L
        assertFalse(store.isAccepted())
        store.accept()
        assertTrue(store.isAccepted())
        // Accepting writes CURRENT_VERSION under the same key the test set by hand.
        assertEquals(PrivacyConsentStore.CURRENT_VERSION, values["privacy_consent_version"])
        assertEquals(42L, store.acceptedAtMillis())
        // Clearing removes the key, so consent is asked again.
        store.clearConsent()
        assertFalse(store.isAccepted())
    }

    // A production build locks the server switch, which also keeps the internal debug entry of settings shut.
    @Test
    fun aProductionBuildLocksTheServerSwitch() {
        // ApiConfig is global and outlives this test, so its three values are saved before the
        // mode changes.
        val allowed = ApiConfig.runtimeSwitchAllowed.value
        val environment = ApiConfig.environment.value
        val custom = ApiConfig.customDomain.value
        try {
            // In prod both the environment choice and a custom domain are refused, and the custom
            // domain stays null.
            ApiConfig.configureForBuildMode("prod")
            assertFalse(ApiConfig.runtimeSwitchAllowed.value)
            assertFalse(ApiConfig.selectEnvironment(ApiEnvironment.TEST))
            assertFalse(ApiConfig.setCustomDomain("http://127.0.0.1:1"))
            assertEquals(null, ApiConfig.customDomain.value)
            // Switching to dev lets the environment be chosen again.
            ApiConfig.configureForBuildMode("dev")
            assertTrue(ApiConfig.selectEnvironment(ApiEnvironment.TEST))
            assertEquals(ApiEnvironment.TEST, ApiConfig.environment.value)
        } finally {
            // The mode comes back from the saved flag; environment and domain are set back only
            // when switching was allowed, since prod would refuse them.
            ApiConfig.configureForBuildMode(if (allowed) "dev" else "prod")
            if (allowed) {
                ApiConfig.selectEnvironment(environment)
                ApiConfig.setCustomDomain(custom.orEmpty())
            }
        }
    }

    /**
     * A benefit whose level is n and whose name is the number as text.
     */
    private fun level(n: Int) = VipLevelBenefit(n, null, "$n", "", "", "")

    /**
     * Same two-second wait as for the profile, on the settings view model's effects.
     */
    private suspend fun SettingsAccountViewModel.nextEffect() = withTimeout(2_000) { effect.first() }

    /**
     * Only AuthRepository's answers can be replaced; the other two fakes always answer with
     * success.
     */
    private fun settings(auth: (String) -> Any = { ApiResult.Success(Unit) }): SettingsAccountViewModel {
        // This phone is the first argument in the recorded password calls above.
        val user = User(1, "u", null, Gender.UNKNOWN, "13812345678", 1, 0, 0, VerifyStatus.VERIFIED)
        return SettingsAccountViewModel(
            settingsRepository = fake(SettingsRepository::class.java) { ApiResult.Success(Unit) },
            userRepository = fake(UserRepository::class.java) { ApiResult.Success(user) },
            authRepository = fake(AuthRepository::class.java, auth),
        )
    }
}
