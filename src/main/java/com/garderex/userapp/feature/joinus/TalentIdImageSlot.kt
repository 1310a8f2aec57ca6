/*
 * Marks which ID card photo, front or back, TalentApplyState.uploading is uploading.
 */
package com.garderex.userapp.feature.joinus

enum class TalentIdImageSlot { FRONT, BACK }
