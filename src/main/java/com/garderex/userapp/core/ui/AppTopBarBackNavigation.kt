/*
 * Makes AppNavigator.back callable as a plain () -> Boolean through interface delegation.
 */
package com.garderex.userapp.core.ui

import com.garderex.userapp.navigation.AppNavigator

internal class AppTopBarBackNavigation(
    private val navigator: AppNavigator
) : () -> Boolean by navigator::back
