/*
 * Lists the two picker modes, INVITE and ADMIN.
 */
package com.garderex.userapp.feature.message

internal enum class GroupPicker { INVITE, ADMIN }
