/*
 * Click callback that stores its message in the shared preview state, so composables reading that
 * state recompose.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.im.ImMessage

private class ShowPreviewSecond(
    private val message: ImMessage,
    private val preview: MutableState<ImMessage?>,
) : () -> Unit {
    override fun invoke(): Unit = { preview.value = message }.let { it() }
}
