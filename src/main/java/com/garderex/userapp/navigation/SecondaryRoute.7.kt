/*
 * Lists the secondary navigation destinations as a sealed interface, so a `when` over a route can
 * be exhaustive; objects need no arguments, data classes carry them and compare equal when their
 * values match.
 */
package com.garderex.userapp.navigation

import com.garderex.userapp.domain.model.WalletRecordTab

sealed interface SecondaryRoute {

    data object StoreGoldOrder : SecondaryRoute

    data object StoreGoldReport : SecondaryRoute

    data object TalentApply : SecondaryRoute

    data object Withdraw : SecondaryRoute

    data object TransferGold : SecondaryRoute

    data class UserPersonal(val userId: Long) : SecondaryRoute

    /** [tab] 粉丝列表初始标签。 */
    data class UserFansList(val tab: Int) : SecondaryRoute

    data object UiAdaptationTest : SecondaryRoute

    /**
     * fromBanner is false unless a caller sets it.
     */
    data class WebCenter(
        val title: String,
        val url: String,
        val fromBanner: Boolean = false,
    ) : SecondaryRoute

    data class VideoEdit(val articleId: Long) : SecondaryRoute

    data class Video(
        val articleId: Long,
        val videoType: String,
    ) : SecondaryRoute

    /**
     * WalletRecords() with no argument opens on the TRANSACTION tab.
     */
    data class WalletRecords(
        val initialTab: WalletRecordTab = WalletRecordTab.TRANSACTION,
    ) : SecondaryRoute

    data object Vault : SecondaryRoute
}
