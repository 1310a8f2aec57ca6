/*
 * Saves an image from a URL to the photo library. invoiceSaving is true while the save is awaited,
 * and the result's message is stored in invoiceMessage before the flag is cleared.
 */
package com.garderex.userapp.feature.order

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.platform.PhotoLibrarySaver

private suspend fun saveInvoiceImage(
    saver: PhotoLibrarySaver,
    url: String,
    invoiceSaving: MutableState<Boolean>,
    invoiceMessage: MutableState<String?>,
) {
    invoiceSaving.value = true
    val result = saver.saveImageFromUrl(url)
    invoiceMessage.value = result.message
    invoiceSaving.value = false
}
