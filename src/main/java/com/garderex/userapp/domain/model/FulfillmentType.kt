/*
 * Names the two fulfillment choices, mirroring the Fulfillment subclasses without their data.
 */
package com.garderex.userapp.domain.model

enum class FulfillmentType { DELIVERY, SELF_PICKUP }
