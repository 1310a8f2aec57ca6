/*
 * Picks which of the two modes the Load event opens.
 */
package com.garderex.userapp.feature.customfactory

enum class CustomFactoryOrderMode { DETAIL, CONFIRM }
