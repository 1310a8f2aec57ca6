/*
 * Open, subclassable failure type with a message and an optional underlying cause.
 */
package com.garderex.userapp.core.im

open class ImSendUnconfirmedException(
    message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
