/*
 * Gender choices, with SECRET and UNKNOWN kept as separate values.
 */
package com.garderex.userapp.domain.model

enum class Gender { MALE, FEMALE, SECRET, UNKNOWN }
