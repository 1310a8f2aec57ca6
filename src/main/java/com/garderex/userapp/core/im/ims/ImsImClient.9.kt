package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part of the class ImsImClient: the close operation, which confirms that a
// conversation is closed, closes it when needed, and then publishes the resulting updates.
// Members used here and declared in other parts of the class:
//   suspend fun latestConversations(): List<ImConversation>
//   private suspend fun conversation(target: ImTarget): JsonObject
//   private fun closeConfirmedClosed(id: String, roundId: String, conversation: JsonObject): Boolean
//   private fun closeLambda3(client: ImsImClient, target: ImTarget, conversation: JsonObject, map: Map<String, JsonObject>): Map<String, JsonObject>
//   suspend fun details(target: ImTarget): JsonObject
//   private fun updateCache(captured: Long, transform: (Map<String, JsonObject>) -> Map<String, JsonObject>)
class ImsImClient(private val api: ImsApi) : ImClient {
    /**
     * Close notifications go out through this flow only after the cache update, so collectors
     * never see events for a close that was not confirmed.
     */
    private val mutableEvents = MutableSharedFlow<ImEvent>()
    private var user: ImUser? = null
    private var revision = 0L

    suspend fun close(target: ImTarget, expectedId: String, expectedRound: String?): JsonObject {
        val roundChangedMessage = "客服已开始新的接待，请重新确认是否结束"
        // The revision is read before any suspending call and handed to updateCache, so the cache
        // update is tied to the state seen when the close began.
        val captured = revision
        val currentConversation = conversation(target)
        val id = text(currentConversation, "id")
        // The round comes from the current conversation, then from the details call; if both lack
        // it, the close fails before anything is sent.
        val roundId = roundId(currentConversation)
            ?: roundId(details(target))
            ?: error("接待信息尚未同步，请稍后重试")
        // Refuse to close when the caller confirmed a different conversation or reception round
        if (expectedId.isNotBlank() && expectedId != id || expectedRound != null && expectedRound != roundId) {
            error(roundChangedMessage)
        }
        val path = "/conversations/$id"
        // A conversation already confirmed closed for this id and round is reused as is, so no
        // close request is sent.
        val closedConversation = if (closeConfirmedClosed(id, roundId, currentConversation)) {
            currentConversation
        } else try {
            // The round id goes with the request, so the server acts only on the round the caller
            // confirmed.
            val result = api.post("$path/close", buildJsonObject {
                put("round_id", roundId)
            })
            // The response may wrap the conversation or be the conversation itself
            val returned = (result["Conversation"] ?: result["conversation"]) as? JsonObject ?: result
            if (closeConfirmedClosed(id, roundId, returned)) {
                returned
            } else {
                // When the response does not confirm the close, one fresh read decides the
                // outcome; otherwise the call fails with a retry message.
                val reread = api.get(path)
                if (!closeConfirmedClosed(id, roundId, reread)) {
                    error("暂未确认咨询已结束，请稍后重试")
                }
                reread
            }
        } catch (exception: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the handler below
            // would treat coroutine cancellation as an API failure.
            throw exception
        } catch (exception: Exception) {
            // API errors other than state conflicts and server failures are rethrown without rereading
            val canResolveByReread = exception !is ImsApiException ||
                exception.errorCode == "IMS_STATE_CONFLICT" || exception.status in setOf(409, 500, 502, 503, 504)
            if (!canResolveByReread) {
                throw exception
            }
            // If the reread also fails, a state conflict becomes a retry message; any other error
            // is rethrown as the original exception, not the read error.
            val reread = try {
                api.get(path)
            } catch (readException: CancellationException) {
                throw readException
            } catch (readException: Exception) {
                if (exception is ImsApiException && exception.errorCode == "IMS_STATE_CONFLICT") {
                    error("暂时无法确认接待状态，请稍后重试")
                }
                throw exception
            }
            if (closeConfirmedClosed(id, roundId, reread)) {
                reread
            } else {
                if (exception is ImsApiException && exception.errorCode == "IMS_STATE_CONFLICT") {
                    // On a conflict, comparing rounds picks the message: confirmed round r1 and
                    // reread round r1 gives "try later"; reread round r2 gives the round-changed
                    // message.
                    val concurrentRound = roundId(reread)
                    error(if (concurrentRound == roundId) "暂时无法结束咨询，请稍后重试" else roundChangedMessage)
                }
                throw exception
            }
        }
        // The cache is changed only after the close is confirmed, so failures above leave it
        // untouched.
        updateCache(captured) { conversations ->
            closeLambda3(this, target, closedConversation, conversations)
        }
        // The conversation list is sent before the messages change, and both carry the current
        // user's id, or null if none is set.
        mutableEvents.emit(ImEvent.ConversationsUpdated(latestConversations(), user?.id))
        mutableEvents.emit(ImEvent.MessagesChanged(target.id, target.scene, user?.id))
        return closedConversation
    }
}
