/*
 * Callable check that tells whether a home banner destination can be shown, leaving the decision
 * to the destination's availability rule evaluated against the shared module.
 */
package com.garderex.userapp.feature.main

import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.feature.home.isAvailableForBanner
import com.garderex.userapp.navigation.HomeBannerDestination

internal class HomeBannerAvailabilityChecker(
    private val sharedModule: SharedModule,
) {
    suspend operator fun invoke(
        destination: HomeBannerDestination,
    ): Boolean = destination.isAvailableForBanner(sharedModule)
}
