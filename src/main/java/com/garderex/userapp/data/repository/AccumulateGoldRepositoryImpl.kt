/*
 * Wraps the accumulate-gold API for the domain layer. Each call runs on the IO dispatcher inside
 * safeApiCall, and the response DTOs become domain models, with null text replaced by defaults.
 * The activity call converts its result inside safeApiCall. The other calls convert afterwards
 * through the private map helper, which touches only Success results.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.AccumulateExchangeRequestDto
import com.garderex.userapp.data.remote.api.AccumulateGoldApi
import com.garderex.userapp.data.remote.api.AccumulateGoldRewardDto
import com.garderex.userapp.data.remote.api.AccumulateWithdrawRequestDto
import com.garderex.userapp.domain.repository.AccumulateGoldActivity
import com.garderex.userapp.domain.repository.AccumulateGoldExchangeRecord
import com.garderex.userapp.domain.repository.AccumulateGoldLuckyResult
import com.garderex.userapp.domain.repository.AccumulateGoldRepository
import com.garderex.userapp.domain.repository.AccumulateGoldReward
import kotlinx.coroutines.withContext

class AccumulateGoldRepositoryImpl(
    private val api: AccumulateGoldApi,
    private val dispatchers: DispatcherProvider
) : AccumulateGoldRepository {
    override suspend fun activity(type: Int): ApiResult<AccumulateGoldActivity> = withContext(dispatchers.io) {
        safeApiCall {
            val data = api.activity(type)
            // A missing single weight becomes "1", and a null status or total becomes "0", so
            // callers always get a numeric-looking string.
            AccumulateGoldActivity(
                data.activityAvailable, data.singleAccumulateWeight ?: "1", data.status?.totalAccumulated ?: "0",
                data.activityName.orEmpty(), data.activityDescription.orEmpty(), data.exchangeRewards.map { it.reward() }, data.luckyDrawRewards.map { it.reward() },
                data.todayLuckyDrawRemaining
            )
        }
    }

    override suspend fun exchange(type: Int, rewardId: Int, receiverName: String?, receiverPhone: String?, receiverAddress: String?, remark: String?): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall {
            // The first five arguments are positional and remark is passed by name. The Unit
            // result of the API call becomes the Success payload.
            api.exchange(AccumulateExchangeRequestDto(type, rewardId, receiverName, receiverPhone, receiverAddress, remark = remark))
        }
    }

    override suspend fun luckyDraw(): ApiResult<AccumulateGoldLuckyResult> = withContext(dispatchers.io) {
        // The conversion runs only when the call succeeds. On failure the error result comes back
        // with no conversion.
        safeApiCall { api.luckyDraw() }.map { data ->
            AccumulateGoldLuckyResult(data.rewardId, data.rewardName.orEmpty(), data.message.orEmpty())
        }
    }

    override suspend fun exchangeRecords(): ApiResult<List<AccumulateGoldExchangeRecord>> = withContext(dispatchers.io) {
        // Items keep the server's order, and an empty list gives an empty result list.
        safeApiCall { api.exchangeRecords() }.map { data ->
            data.list.map { item -> AccumulateGoldExchangeRecord(item.id, item.accumulateTypeName.orEmpty(), item.rewardName.orEmpty(), item.requiredWeight.orEmpty(), item.exchangeTime.orEmpty(), item.statusName.orEmpty()) }
        }
    }


    override suspend fun withdraw(type: Int, weight: String): ApiResult<Unit> = withContext(dispatchers.io) {
        safeApiCall {
            api.withdraw(AccumulateWithdrawRequestDto(type, weight))
        }
    }

    /**
     * Nullable text fields become empty strings, while id, rewardType and canExchange pass through
     * unchanged.
     */
    private fun AccumulateGoldRewardDto.reward() = AccumulateGoldReward(id, rewardName.orEmpty(), rewardType, rewardQuantity.orEmpty(), rewardUnit.orEmpty(), requiredGrams.orEmpty(), canExchange, description.orEmpty(), imageUrl.orEmpty())

    /**
     * Error and NetworkError carry no payload, so they are returned as they are. Any other
     * ApiResult subtype becomes Error with code 500 and a fixed message.
     */
    private inline fun <T, R> ApiResult<T>.map(block: (T) -> R): ApiResult<R> = when (this) {
        is ApiResult.Success -> ApiResult.Success(block(data))
        is ApiResult.Error -> this
        is ApiResult.NetworkError -> this
        else -> ApiResult.Error(500, "请求失败")
    }
}
