/*
 * Renders a single-line, right-aligned text input for settings forms, with a hint shown while it
 * is empty and an optional masked password mode with an eye toggle. The caller owns the text: it
 * passes the value in and must write back what onValueChange reports. Only whether a password is
 * revealed is kept inside the input.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.pay_pop_eye_hide
import userapp.shared.generated.resources.pay_pop_eye_show

// Colours used by the form fields.
private val TextDark = AppColors.textPrimary
private val TextHint = AppColors.textHint
private val Gold = AppColors.actionGold

/**
 * The keyboardType default is computed from password, so a password field gets a password keyboard
 * unless the caller passes another type.
 */
@Composable
private fun FormInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    password: Boolean = false,
    keyboardType: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
) {
    // This state is remembered per call site, so it survives recomposition but starts hidden again
    // once the input leaves composition; callers cannot set it.
    var passwordVisible by remember { mutableStateOf(false) }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes the box fill the width left after the eye button. CenterEnd keeps the
        // hint and the typed text right-aligned.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // BasicTextField has no placeholder of its own, so the hint is drawn in the same box
            // under the field and disappears with the first character.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    style = AppTypography.body,
                    color = TextHint,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Declared after the hint, so it is drawn on top of it. It shows only the value passed
            // in, so an edit appears only after the caller updates that value.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                textStyle = AppTypography.body.copy(
                    color = TextDark,
                    textAlign = TextAlign.End,
                    lineHeight = AppTypography.proportionalLineHeight,
                ),
                // Password text is masked unless the user has toggled it visible
                visualTransformation = if (password && !passwordVisible) {
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                cursorBrush = SolidColor(Gold),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Only password inputs get the toggle, so plain fields use the full width for text.
        if (password) {
            IconButton(
                onClick = { passwordVisible = !passwordVisible },
                modifier = Modifier.size(AppSizes.buttonMinHeight),
            ) {
                // The eye_show image appears while the text is revealed, and the content
                // description switches with the same flag.
                Image(
                    painter = painterResource(
                        if (passwordVisible) {
                            Res.drawable.pay_pop_eye_show
                        } else {
                            Res.drawable.pay_pop_eye_hide
                        }
                    ),
                    contentDescription = if (passwordVisible) "隐藏密码" else "显示密码",
                    modifier = Modifier.size(AppSizes.iconMedium),
                )
            }
        }
    }
}
