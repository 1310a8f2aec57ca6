/*
 * Exposes parsePacket as a plain function from raw text to ticks.
 */
package com.garderex.userapp.data.remote

private fun GoldQuoteWsClient.parsePacketReference(): (String) -> List<MetalMarketTick>? =
    ::parsePacket
