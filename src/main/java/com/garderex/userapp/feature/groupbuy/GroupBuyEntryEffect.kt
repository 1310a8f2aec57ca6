/*
 * Shared type for the one-off effects of the group-buy entry, with no cases declared here.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GroupBuyEntryEffect : UiEffect
