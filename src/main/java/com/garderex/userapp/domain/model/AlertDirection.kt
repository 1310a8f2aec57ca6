/*
 * The two directions an alert can take: above or below.
 */
package com.garderex.userapp.domain.model

enum class AlertDirection {
    ABOVE,
    BELOW,
}
