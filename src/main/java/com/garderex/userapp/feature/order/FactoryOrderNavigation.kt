/*
 * Two navigation targets from a factory order: confirm and detail.
 */
package com.garderex.userapp.feature.order

internal enum class FactoryOrderNavigation { CONFIRM, DETAIL }
