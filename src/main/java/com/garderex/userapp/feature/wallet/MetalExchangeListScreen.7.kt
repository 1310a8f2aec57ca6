/*
 * Draws the pieces of the metal exchange list: a pill-shaped action button, a placeholder skeleton
 * of three cards, and a full-screen status view with a retry action. The button and skeleton share
 * the private colour and shape constants above, so changing one constant restyles both. None of
 * these composables keep state; the caller chooses which one to show and supplies every callback.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * When enabled is false, the disabled pair below replaces ExchangeAccent and ExchangePrimaryText.
 */
private val ExchangePrimaryText = Color(0xFF222222)
private val ExchangeAccent = Color(0xFFF8D459)
private val ExchangeDisabledBackground = Color(0xFFE0E0E0)
private val ExchangeDisabledText = Color(0xFFAAAAAA)
private val ExchangeSkeleton = Color(0xFFECECEC)
private val ExchangeCardShape = RoundedCornerShape(10.dp)

@Composable
private fun ExchangeActionButton(
    text: String,
    enabled: Boolean,
    primary: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Primary buttons switch between the accent and the disabled background by enabled.
    // Non-primary buttons get the same light background either way, so only textColor marks them
    // disabled. Example: primary=false with enabled=false falls to the third branch, which paints
    // the same colour as else.
    val backgroundColor = when {
        primary && enabled -> ExchangeAccent
        primary -> ExchangeDisabledBackground
        !enabled -> Color(0xFFF7F7F7)
        else -> Color(0xFFF7F7F7)
    }
    val textColor = if (enabled) ExchangePrimaryText else ExchangeDisabledText
    // Clip comes before background and clickable, so the fill and the touch ripple both follow the
    // pill outline. With enabled false, clickable ignores taps, so onClick never runs.
    Box(
        modifier = modifier
            .height(36.dp)
            .clip(AppShapes.pill)
            .background(backgroundColor)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            style = AppTypography.body,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun ExchangeListSkeleton() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Each of the three 150 dp cards holds a title bar at 55% width, two full-width lines and
        // a 36 dp pill the height of ExchangeActionButton.
        repeat(3) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .clip(ExchangeCardShape)
                    .background(Color.White)
                    .padding(AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.55f)
                        .height(20.dp)
                        .clip(AppShapes.tag)
                        .background(ExchangeSkeleton)
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(18.dp)
                        .clip(AppShapes.tag)
                        .background(ExchangeSkeleton)
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(18.dp)
                        .clip(AppShapes.tag)
                        .background(ExchangeSkeleton)
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                        .clip(AppShapes.pill)
                        .background(ExchangeSkeleton)
                )
            }
        }
    }
}

@Composable
private fun ExchangeStatusList(
    state: LazyListState,
    title: String,
    description: String,
    onRefresh: () -> Unit
) {
    // The status view sits in a lazy list so the caller's LazyListState drives its scrolling.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = state
    ) {
        item {
            // inferCommonStatusType derives the status type from the title and description text,
            // so callers pick the look only through those strings. fillParentMaxSize needs the
            // LazyColumn item scope and stretches this single item to the list's viewport. The
            // retry action calls onRefresh.
            CommonStatusContent(
                type = inferCommonStatusType(title, description),
                title = title,
                description = description,
                primaryActionText = "重新加载",
                onPrimaryAction = onRefresh,
                modifier = Modifier.fillParentMaxSize()
            )
        }
    }
}
