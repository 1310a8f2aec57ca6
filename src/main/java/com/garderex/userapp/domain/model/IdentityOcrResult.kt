/*
 * Pairs a name with an ID number; neither value is checked here.
 */
package com.garderex.userapp.domain.model

data class IdentityOcrResult(
    val name: String,
    val idNumber: String
)
