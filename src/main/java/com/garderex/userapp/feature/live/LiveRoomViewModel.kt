/*
 * Declares a fixed page size of 100 for circular room paging.
 */
package com.garderex.userapp.feature.live

private const val CIRCULAR_ROOM_PAGE_SIZE = 100
