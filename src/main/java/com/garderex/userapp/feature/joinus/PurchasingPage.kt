/*
 * Steps of the purchasing screen, only one shown at a time; LOADING is the state's default.
 */
package com.garderex.userapp.feature.joinus

enum class PurchasingPage {
    LOADING,
    APPLY,
    REVIEW,
    DASHBOARD,
    ERROR,
}
