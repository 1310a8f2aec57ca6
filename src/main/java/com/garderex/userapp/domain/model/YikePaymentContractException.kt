/*
 * Subclasses IllegalArgumentException, so any handler catching that type also catches this.
 */
package com.garderex.userapp.domain.model

class YikePaymentContractException(
    message: String
) : IllegalArgumentException(message)
