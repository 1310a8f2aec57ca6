/*
 * Implements GoldQuoteRepository by fetching config and level DTOs and mapping them into domain
 * values, each wrapped by safeApiCall into an ApiResult. Level benefits come from getLevelDetail,
 * while SVIP discounts, recycle department details and the market flag all read getMiniConfig,
 * each method making its own call with nothing cached here. Delivery minimums alone use the
 * separate MiniProgramConfigApi. Numeric fields arrive as strings and are parsed leniently, and
 * metal codes the mappers don't know are skipped.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.GoldQuoteApi
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.dto.toGoldBarDeliveryMinimumWeights
import com.garderex.userapp.domain.model.LevelBenefits
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.RecycleDept
import com.garderex.userapp.domain.repository.GoldQuoteRepository

class GoldQuoteRepositoryImpl(
    private val api: GoldQuoteApi,
    private val dispatchers: DispatcherProvider,
    private val configApi: MiniProgramConfigApi
) : GoldQuoteRepository {

    override suspend fun getLevelBenefits(userId: Long): ApiResult<LevelBenefits> =
        safeApiCall {
            val dto = api.getLevelDetail(userId)
            // nobleMeta is walked twice, once per map, so both maps end up with the same metal
            // keys.
            val noble = buildMap {
                dto.nobleMeta.forEach { item ->
                    val metal = codeToMetal(item.code) ?: return@forEach
                    // An entry with an unknown code is skipped, while a missing or unparseable
                    // adjustment still records 0.0 for that metal.
                    put(metal, item.sellPriceAdjust?.toDoubleOrNull() ?: 0.0)
                }
            }
            val nobleBuy = buildMap {
                dto.nobleMeta.forEach { item ->
                    val metal = codeToMetal(item.code) ?: return@forEach
                    put(metal, item.buyPriceAdjust?.toDoubleOrNull() ?: 0.0)
                }
            }
            // Absent or non-numeric per-gram values become 0.0, and a null isOpen disables level
            // gold.
            LevelBenefits(
                buy = dto.buy?.toDoubleOrNull() ?: 0.0,
                sold = dto.sold?.toDoubleOrNull() ?: 0.0,
                silverSold = dto.silverSold?.toDoubleOrNull() ?: 0.0,
                isOpen = dto.isOpen ?: false,
                sellAdjust = noble,
                buyAdjust = nobleBuy,
            )
        }

    override suspend fun getSvipPerGram(): ApiResult<Map<MetalType, Double>> = safeApiCall {
        val dto = api.getMiniConfig()
        buildMap {
            dto.metalConfigs.forEach { mc ->
                val metal = metalTypeToMetal(mc.metalType) ?: return@forEach
                // Uses the lowercase metalType mapper, not codeToMetal, because these configs
                // carry codes such as "au" rather than "RTJ_Au".
                put(metal, mc.svipDiscountPerGram?.toDoubleOrNull() ?: 0.0)
            }
        }
    }

    override suspend fun getRecycleDept(): ApiResult<RecycleDept> = safeApiCall {
        val dto = api.getMiniConfig()
        // Missing contact fields fall back to a default department name and empty strings rather
        // than failing.
        RecycleDept(
            name = dto.mailerName ?: "回收部",
            phone = dto.mailerPhone ?: "",
            address = dto.mailingAddress ?: ""
        )
    }

    override suspend fun isMarketForceClosed(): ApiResult<Boolean> = safeApiCall {
        val dto = api.getMiniConfig()
        // The result is true only when isOpen is exactly true; null and false both give false.
        dto.isOpen == true
    }

    override suspend fun getDeliveryMinimumWeights(): ApiResult<Map<Int, Double>> =
        safeApiCall {
            val dto = configApi.getConfig()
            // The mapping from metal configs to per-key minimum weights is done by
            // toGoldBarDeliveryMinimumWeights.
            dto.metalConfigs.toGoldBarDeliveryMinimumWeights()
        }

    /**
     * Any code outside these three returns null, which callers use to skip the entry.
     */
    private fun codeToMetal(code: String): MetalType? = when (code) {
        "RTJ_Ag" -> MetalType.SILVER
        "RTJ_Au" -> MetalType.GOLD
        "RTJ_Pt" -> MetalType.PLATINUM
        else -> null
    }

    /** metalConfigs.metalType 为小写：'ag' / 'au' / 'pt'。 */
    private fun metalTypeToMetal(t: String): MetalType? = when (t) {
        "ag" -> MetalType.SILVER
        "au" -> MetalType.GOLD
        "pt" -> MetalType.PLATINUM
        else -> null
    }
}
