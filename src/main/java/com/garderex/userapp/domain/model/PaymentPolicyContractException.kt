/*
 * Subclass of IllegalArgumentException that carries only a message and no cause.
 */
package com.garderex.userapp.domain.model

class PaymentPolicyContractException(
    message: String,
) : IllegalArgumentException(message)
