/*
 * Holds one line of rules text with flags for emphasis and centering.
 */
package com.garderex.userapp.feature.groupbuy

internal data class GroupRuleLine(val text: String, val emphasized: Boolean, val centered: Boolean)
