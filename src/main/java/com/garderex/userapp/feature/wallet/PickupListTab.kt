/*
 * Lists the two tabs shown on the pickup list screen.
 */
package com.garderex.userapp.feature.wallet

enum class PickupListTab { RESERVATIONS, ORDERS }
