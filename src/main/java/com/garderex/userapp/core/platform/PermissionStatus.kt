/*
 * Possible outcomes of checking or requesting a device permission.
 */
package com.garderex.userapp.core.platform

enum class PermissionStatus {
    NOT_REQUESTED,
    GRANTED,
    DENIED,
    PERMANENTLY_DENIED,
    RESTRICTED,
    UNSUPPORTED,
}
