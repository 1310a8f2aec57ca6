/*
 * Names the two identity image positions, front and back, as separate values.
 */
package com.garderex.userapp.feature.profile

enum class IdentityImageSlot {
    FRONT,
    BACK
}
