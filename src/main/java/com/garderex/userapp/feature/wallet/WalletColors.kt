/*
 * Colour tokens shared by the wallet pages (store gold, exchange, pickup checkout, sell): aliases
 * of the app theme colours under the wallet's own names.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.ui.theme.AppColors

internal val wPageBg = AppColors.background
internal val wCardBg = AppColors.surface
internal val wTextDark = AppColors.textPrimary
internal val wInk2 = AppColors.textBody
internal val wTextGray = AppColors.textSecondary
internal val wTextHint = AppColors.textHint
internal val wGold = AppColors.textGold
internal val wPrimary = AppColors.themePrimary
internal val wPrimaryLight = AppColors.shareWeightBackground
internal val wDivider = AppColors.divider
internal val wInputBg = AppColors.surfaceMuted
internal val wRedTip = AppColors.error
internal val wRedPrice = AppColors.price
