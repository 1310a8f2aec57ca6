/*
 * Lists the two tabs shown on the pickup list screen.
 */
package com.garderex.userapp.feature.wallet

internal enum class PickupListTab { RESERVATIONS, ORDERS }
