package com.garderex.userapp.core.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.garderex.userapp.core.ui.theme.AppFormStyles

/** 常规表单底部字段动作配置。 */
data class AppSubmitAction(
    val text: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val loading: Boolean = false,
    val modifier: Modifier = Modifier,
    val textStyle: TextStyle = AppFormStyles.buttonText,
    val maxLines: Int = Int.MAX_VALUE
)
