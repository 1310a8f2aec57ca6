/*
 * Gives every reservation the same null content type.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.MaterialReservation

internal val ReservationListDefaultKey: (MaterialReservation) -> Any? = { null }
