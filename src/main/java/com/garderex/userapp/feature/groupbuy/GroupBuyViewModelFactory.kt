/*
 * Builds GroupBuyV1ViewModel from a SharedModule, taking the module's repositories and a
 * GroupBuyIntentStore over its keyValueStorage; some come from properties and others from function
 * calls.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.di.SharedModule

internal fun SharedModule.createGroupBuyV1ViewModel(): GroupBuyV1ViewModel = GroupBuyV1ViewModel(
    repository = groupBuyV1Repository,
    authRepository = authRepository(),
    paymentRepository = yikePaymentRepository,
    paymentSceneRepository = paymentSceneRepository,
    walletRepository = walletRepository,
    userRepository = userRepository(),
    settingsRepository = settingsRepository(),
    userCenterMiniProgramRepository = miniProgramConfigApi(),
    eSignRepository = eSignRepository(),
    intentStore = GroupBuyIntentStore(keyValueStorage)
)
