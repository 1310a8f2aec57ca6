/*
 * Error that carries an HTTP-style status and an error code with its message.
 */
package com.garderex.userapp.core.im.ims

internal class ImsApiException(val status: Int, val errorCode: String, message: String) : IllegalStateException(message)
