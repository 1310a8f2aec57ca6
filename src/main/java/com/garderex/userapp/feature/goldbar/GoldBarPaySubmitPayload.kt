/*
 * Holds one flag, agreed, carried with a gold bar payment submit.
 */
package com.garderex.userapp.feature.goldbar

internal data class GoldBarPaySubmitPayload(val agreed: Boolean)
