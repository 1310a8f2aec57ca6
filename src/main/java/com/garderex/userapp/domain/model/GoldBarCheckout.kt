/*
 * Makes a fresh random UUID string to tag each checkout request.
 */
package com.garderex.userapp.domain.model

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal fun newGoldBarCheckoutRequestId(): String = Uuid.random().toString()
