/*
 * Decides whether a home banner destination may be shown by fetching the record it points to. Page
 * destinations are first parsed into a secondary route. Detail routes fetch their record through
 * the shared module's repositories and pass only on a successful call whose id matches the
 * requested one. Other routes, Mine and Channel pass without any request.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.navigation.HomeBannerDestination
import com.garderex.userapp.navigation.SecondaryRoute

/**
 * Suspends because most branches wait for a repository call before answering.
 */
suspend fun HomeBannerDestination.isAvailableForBanner(
    module: SharedModule,
): Boolean = when (this) {
    is HomeBannerDestination.Page -> when (val route = SecondaryRoute.parse(this.route)) {
        is SecondaryRoute.GroupBuyDetail -> module.groupBuyV1Repository.activity(route.activityId)
            .available { it.id == route.activityId }

        is SecondaryRoute.GoldBarDetail -> module.homeRepository().getGoldBarProductDetail(route.productId)
            .available { it.id == route.productId && it.name.isNotBlank() }

        is SecondaryRoute.BeiMallDetail -> module.beiMallRepository().getProductDetail(route.productId)
            .available { it.id == route.productId && it.name.isNotBlank() }

        is SecondaryRoute.FlashSaleDetail -> module.flashSaleRepository().getProductDetail(route.productId)
            .available { it.id == route.productId && it.storeName.isNotBlank() }

        is SecondaryRoute.CustomFactoryDetail -> module.customFactoryRepository().getProductDetail(route.productId)
            .available { it.id == route.productId && it.name.isNotBlank() }

        is SecondaryRoute.LiveRoom -> module.liveRoomRepository().getRoomDetail(route.roomId)
            .available {
                // A live room that is not LIVING still passes if it has a non-blank replay URL.
                it.room.id == route.roomId &&
                    (it.room.status == LiveRoomStatus.LIVING || it.replayUrl.isNotBlank())
            }

        // If the route string parses to null, the banner is hidden.
        null -> false
        // Routes without a detail lookup are always shown.
        else -> true
    }

    is HomeBannerDestination.Product -> module.productRepository()
        .getProductDetail(this.productId, "normal")
        .available { it.id == this.productId && it.name.isNotBlank() }

    HomeBannerDestination.Mine,
    is HomeBannerDestination.Channel,
    -> true
}

/**
 * Any result other than Success is false, and check runs only on a Success's data.
 */
private fun <T> ApiResult<T>.available(
    check: (T) -> Boolean,
): Boolean = this is ApiResult.Success && check(data)
