/*
 * Lets the user pick a file and returns its bytes, MIME type and display name. It gives null when
 * no URI comes back, the context is missing or no stream opens. The type defaults to
 * application/octet-stream and the name to "document".
 */
package com.garderex.userapp.core.platform

class FilePicker {
    suspend fun pickFile(mimeTypes: List<String> = emptyList()): PickedFile? {
        val uri = AndroidFilePickerBridge.await(mimeTypes) ?: return null
        val context = AndroidFilePickerBridge.appContext ?: return null
        val resolver = context.contentResolver
        val bytes = resolver.openInputStream(uri)?.use { it.readBytesLimited(52_428_800L) } ?: return null
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        val fallbackName = resolver.displayName(uri) ?: "document"
        return PickedFile(bytes = bytes, fileName = fallbackName, mimeType = mimeType)
    }
}
