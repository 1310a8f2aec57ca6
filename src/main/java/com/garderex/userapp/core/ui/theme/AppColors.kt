/*
 * Holds the app palette as opaque ARGB colors (alpha byte FF), each named by its role on screen.
 * AppDialogStyles and AppFormStyles take their colors from here, so a change here reaches those
 * styles as well.
 */
package com.garderex.userapp.core.ui.theme

import androidx.compose.ui.graphics.Color

object AppColors {
    val imagePreviewFooter = Color(0xFF606060)
    val webHomeAction = Color(0xFFE84C3D)
    val textPrimary = Color(0xFF1A1A1A)
    val textBody = Color(0xFF333333)
    val textSecondary = Color(0xFF666666)
    val textHint = Color(0xFF999999)
    val textDisabled = Color(0xFFCCCCCC)

    /**
     * background and surfaceMuted have the same value but are separate tokens, so one can change
     * without the other.
     */
    val background = Color(0xFFF5F5F5)
    val imageOverlay = Color.Black
    val textOnImage = Color.White
    val surface = Color.White
    val permissionNoticeBackground = Color(0xFFFFE8A3)
    val permissionNoticeBorder = Color(0xFFD4A017)
    val surfaceMuted = Color(0xFFF5F5F5)
    val marketChartBackground = Color(0xFFF8F9FC)
    val marketPeriodTrack = Color(0xFFEAEDF2)
    val marketChartLabel = Color(0xFF7E849A)
    val dialogSecondaryBackground = Color(0xFFF8F8F8)
    val surfaceDisabled = Color(0xFFEEEEEE)
    /**
     * divider, border and surfaceDisabled share one grey, and borderStrong is slightly darker.
     */
    val divider = Color(0xFFEEEEEE)
    val rechargeAccountDivider = Color(0xFF999999)
    val border = Color(0xFFEEEEEE)
    val borderStrong = Color(0xFFE5E5E5)
    val brandAvatarBorder = Color(0xFFEFEBE7)
    val outline = Color(0xFFD9D9D9)

    /**
     * actionGold fills primary form buttons, dialog confirm buttons and the checked agreement box.
     */
    val actionGold = Color(0xFFF8D459)
    val textGold = Color(0xFFC89B00)
    val shareWeightBackground = Color(0xFFFFF8E1)
    val agreementLink = Color(0xFF1890FF)
    val agreementText = Color(0xFF999999)
    val agreementUnchecked = Color(0xFFC8C8C8)
    val submitDisabledBackground = Color(0xFF999999)
    val officialAccount = Color(0xFF1890FF)
    val themePrimary = Color(0xFFF8C20F)
    val themeGold = Color(0xFFFFE079)
    val tabSelected = Color(0xFFCD9933)

    /**
     * likes, prices, countdowns, errors and the web home action all use the same red, but each
     * token can be retinted on its own.
     */
    val likeActive = Color(0xFFE84C3D)
    val price = Color(0xFFE84C3D)
    val countdown = Color(0xFFE84C3D)
    val error = Color(0xFFE84C3D)
    val success = Color(0xFF27AE60)
}
