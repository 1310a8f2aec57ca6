/*
 * Holds one label and value row, which is marked copyable only when the flag is set.
 */
package com.garderex.userapp.core.ui.orderdetail

internal data class OrderDetailMetaUi(
    val label: String,
    val value: String,
    val copyable: Boolean = false,
)
