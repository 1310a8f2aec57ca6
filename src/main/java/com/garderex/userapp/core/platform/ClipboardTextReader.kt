/*
 * Returns the first clipboard item coerced to text, or null when the bridge context, clipboard
 * service or clip is missing, the clip has no items, or any call throws.
 */
package com.garderex.userapp.core.platform

import android.content.ClipboardManager
import android.content.Context

object ClipboardTextReader {
    fun readText(): String? =
        runCatching {
            val context = AndroidClipboardTextReaderBridge.appContext ?: return null
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                ?: return null
            val clip = clipboard.primaryClip ?: return null
            if (clip.itemCount <= 0) return null
            clip.getItemAt(0).coerceToText(context)?.toString()
        }.getOrNull()
}
