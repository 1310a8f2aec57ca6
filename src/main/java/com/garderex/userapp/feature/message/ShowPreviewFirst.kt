/*
 * Click callback that makes one message the current preview by writing it into shared Compose
 * state that readers observe.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.im.ImMessage

private class ShowPreviewFirst(
    private val message: ImMessage,
    private val preview: MutableState<ImMessage?>,
) : () -> Unit {
    override fun invoke(): Unit = { preview.value = message }.let { it() }
}
