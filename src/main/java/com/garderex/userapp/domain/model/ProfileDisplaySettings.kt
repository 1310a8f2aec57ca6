/*
 * Holds two profile visibility flags, both true when not given.
 */
package com.garderex.userapp.domain.model

data class ProfileDisplaySettings(
    val showLevel: Boolean = true,
    val showMedals: Boolean = true
)
