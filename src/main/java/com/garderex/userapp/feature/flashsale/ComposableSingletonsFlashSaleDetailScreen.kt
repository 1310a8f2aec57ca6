/*
 * Holds the flash-sale detail screen's fixed composable content as top-level lambda values, so
 * each is built once and the same instance is reused. The back arrow and title need a BoxScope
 * receiver, and the stepper lambda needs a LazyItemScope receiver.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

import com.garderex.userapp.core.ui.theme.AppTypography

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_settings_back_vector

/**
 * Draws a 24dp back arrow. The -8dp x offset moves the drawn glyph left without changing the space
 * it takes in layout, so neighbouring content does not shift.
 */
@Suppress("ktlint:standard:function-naming")
internal val flashSaleDetailBackIcon: @Composable BoxScope.() -> Unit =
    @Composable
    @Suppress("ktlint:standard:function-naming")
    {
        Image(
            painter = painterResource(Res.drawable.figma_settings_back_vector),
            contentDescription = "返回",
            modifier = Modifier.size(24.dp).offset(x = (-8).dp),
        )
    }

/**
 * The caller passes only the title string. Colour and the pageTitle style are fixed here, and the
 * explicit Normal weight overrides any weight the style sets.
 */
@Suppress("ktlint:standard:function-naming")
internal val flashSaleDetailTitle: @Composable BoxScope.(String) -> Unit =
    @Composable
    @Suppress("ktlint:standard:function-naming")
    { title ->
        Text(text = title, color = TextPrimary, fontWeight = FontWeight.Normal, style = AppTypography.pageTitle)
    }

/**
 * Item content that renders only the stepper and reads no per-item data.
 */
@Suppress("ktlint:standard:function-naming")
internal val flashSaleDetailStepperItem: @Composable LazyItemScope.() -> Unit =
    @Composable
    @Suppress("ktlint:standard:function-naming")
    {
        PurchaseFlowStepper()
    }
