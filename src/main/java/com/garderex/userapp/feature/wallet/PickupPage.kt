/*
 * Names the two pages of the pickup flow, list and checkout.
 */
package com.garderex.userapp.feature.wallet

enum class PickupPage { LIST, CHECKOUT }
