/*
 * Outcome values for a safety action: reported or blocked.
 */
package com.garderex.userapp.feature.mine

enum class PersonalSafetyResult { REPORTED, BLOCKED }
