/*
 * Single form input of the app: a text field with a placeholder, an optional border and an error
 * line shown below it in the error colour.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.VisualTransformation
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    error: String? = null,
    readOnly: Boolean = false,
    singleLine: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    border: BorderStroke? = BorderStroke(AppBorders.standard, AppColors.border),
    textColor: Color = AppColors.textBody,
) {
    val fieldBorder = if (error != null) BorderStroke(AppBorders.standard, AppColors.error) else border
    Column(modifier = modifier) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            readOnly = readOnly,
            singleLine = singleLine,
            visualTransformation = visualTransformation,
            textStyle = AppTypography.body.copy(color = textColor),
            cursorBrush = SolidColor(textColor),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = AppSizes.inputMinHeight)
                        .background(AppColors.surface, AppShapes.input)
                        .then(if (fieldBorder != null) Modifier.border(fieldBorder, AppShapes.input) else Modifier)
                        .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (value.isEmpty() && placeholder != null) {
                        Text(placeholder, style = AppTypography.body, color = AppColors.textHint)
                    }
                    innerTextField()
                }
            },
        )
        if (error != null) {
            Text(
                error,
                style = AppTypography.hint,
                color = AppColors.error,
                modifier = Modifier.padding(top = AppSpacing.tiny),
            )
        }
    }
}
