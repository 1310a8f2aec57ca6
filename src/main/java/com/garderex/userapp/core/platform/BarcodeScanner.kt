/*
 * Scans a one-dimensional barcode with the camera, after requesting camera permission for the
 * express-barcode purpose.
 */
package com.garderex.userapp.core.platform

class BarcodeScanner {
    suspend fun scanOneDimensionalBarcode(): String? {
        val permissionStatus = PermissionManager().request(
            permission = AppPermission.CAMERA,
            purpose = PermissionPurpose.SCAN_EXPRESS_BARCODE,
        )
        // A denied permission throws IllegalStateException carrying a user-facing message, whereas
        // a missing activity just yields null.
        check(permissionStatus == PermissionStatus.GRANTED) { "相机权限还没开启，暂时无法扫码" }

        val activity = AndroidAlipayPaymentBridge.activityProvider?.invoke() ?: return null
        return AndroidBarcodeScannerBridge.await(activity)
    }
}
