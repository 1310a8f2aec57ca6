/*
 * Layout constants: one count and several dp heights, with the section gap taken from the shared
 * spacing scale rather than fixed here.
 */
package com.garderex.userapp.feature.message

import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSpacing

internal object GroupSettingsLayout {
    const val VisibleMemberCount = 6

    val HeaderHeight = 144.dp

    val SectionGap = AppSpacing.medium

    val CompactRowHeight = 50.dp

    val LastInformationRowHeight = 52.dp

    val ToggleRowHeight = 60.dp

    val ExitRowHeight = 54.dp
}
