package tech.selrarel.sbassist.adapters.outbound

import android.content.Context
import android.net.Uri

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.json.JSONObject

import tech.selrarel.sbassist.MobileChatRequestPolicy
import tech.selrarel.sbassist.SbClient
import tech.selrarel.sbassist.Transcript
import tech.selrarel.sbassist.adapters.outbound.device.DeviceActions
import tech.selrarel.sbassist.adapters.outbound.device.DeviceConfirmationBroker
import tech.selrarel.sbassist.adapters.outbound.network.ChatFailureMapper
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApi
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApiException
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainHttpResponse
import tech.selrarel.sbassist.adapters.outbound.network.SseTurnClient
import tech.selrarel.sbassist.adapters.outbound.network.TurnStreamEvent
import tech.selrarel.sbassist.adapters.outbound.network.toJson
import tech.selrarel.sbassist.auth.SecureTokenStore
import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.OperationId
import tech.selrarel.sbassist.domain.assistant.PendingTurn
import tech.selrarel.sbassist.domain.context.MobileAttachment
import tech.selrarel.sbassist.domain.context.MobileTurnContext
import tech.selrarel.sbassist.pending.EncryptedPendingTurnStore
import tech.selrarel.sbassist.ports.ChatPort

/**
 * Streams ASK and ACT turns from the Second Brain server. Each turn is kept in the encrypted
 * pending store until its reply is in the local transcript, so an interrupted turn can be
 * recovered under the same turn id.
 */
class AndroidChatPort(
    context: Context,
    private val tokenStore: SecureTokenStore,
    private val agentConfig: () -> SessionAgentConfig,
    private val conversations: SessionConversationRepository,
    private val speakAnswers: () -> Boolean,
    private val streamSpeech: () -> Boolean,
    private val onServerAccepted: () -> Unit,
    private val deviceActions: DeviceActions,
    private val confirmations: DeviceConfirmationBroker,
    private val status: (String?) -> Unit,
) : ChatPort, Closeable {
    private val appContext = context.applicationContext
    private val pending = EncryptedPendingTurnStore.create(appContext)
    private val boundary = TurnAuthorizationBoundary()

    // Network work runs off the caller's thread; emit is called from these workers.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val turns = ConcurrentHashMap<Long, Job>()
    private val streams = ConcurrentHashMap<Long, SecondBrainHttpResponse>()

    // Set between invalidateForUnpair or quiesceForOriginChange and resumeAfterOriginChange.
    @Volatile private var quiesced = false

    override fun send(generation: Long, turn: PendingTurn, emit: (AssistantEvent) -> Unit) =
        start(generation, turn, emit)

    /**
     * The server keys a turn by its turn id, so recovering posts the same turn again.
     */
    override fun recover(generation: Long, turn: PendingTurn, emit: (AssistantEvent) -> Unit) =
        start(generation, turn, emit)

    override fun discardPending(operationId: OperationId?) = pending.clear(operationId)

    override fun reportDeviceConfirmation(actionId: String, approved: Boolean) {
        confirmations.resolve(actionId, approved)
    }

    override fun cancel(generation: Long) {
        confirmations.cancelGeneration(generation)
        turns.remove(generation)?.cancel()
        // A blocked stream read does not see coroutine cancellation, so the connection is dropped.
        streams.remove(generation)?.cancel()
    }

    fun pendingTurn(): PendingTurn? = pending.load()

    /**
     * Turns started before this call no longer write to the transcript, which is about to be reset.
     */
    fun invalidateForConversationReset() = boundary.invalidate()

    fun invalidateForUnpair() {
        quiesced = true
        boundary.invalidate()
        confirmations.cancelAll()
        turns.values.forEach { it.cancel() }
        streams.values.forEach { it.cancel() }
    }

    suspend fun quiesceForOriginChange() {
        invalidateForUnpair()
        turns.values.toList().joinAll()
    }

    fun resumeAfterOriginChange() {
        quiesced = false
    }

    override fun close() {
        invalidateForUnpair()
        scope.cancel()
    }

    private fun start(generation: Long, turn: PendingTurn, emit: (AssistantEvent) -> Unit) {
        val snapshot = boundary.snapshot()
        val job = scope.launch { run(generation, turn, snapshot, emit) }
        turns.put(generation, job)?.cancel()
        job.invokeOnCompletion { turns.remove(generation, job) }
    }

    private suspend fun run(
        generation: Long,
        turn: PendingTurn,
        snapshot: Long,
        emit: (AssistantEvent) -> Unit,
    ) {
        var response: SecondBrainHttpResponse? = null
        try {
            val session = tokenStore.load()?.takeUnless { quiesced }
                ?: return emit(AssistantEvent.PairingRequired(generation))
            // A recovered turn is read back from the store, which already holds its attachments.
            val durable = pending.load()?.takeIf { it.operationId == turn.operationId }
                ?: materialized(turn).also { boundary.withCurrent(snapshot) { pending.save(it) } }
            val config = agentConfig()
            val policy = MobileChatRequestPolicy.create(
                durable.operationId.value,
                durable.route.mode.persisted,
                config.phoneActionsAvailable,
            )
            val files = SbClient(session)
            val uploaded = durable.context?.attachments.orEmpty().map {
                files.uploadFile(requireNotNull(it.bytes), it.filename, it.mimeType)
            }
            val transcript = conversations.load()
            val body = policy.buildRequest(
                conversations.conversationId(),
                config.provider,
                durable.transcript.value,
                transcript,
                durable.context?.toJson(uploaded),
                config.model,
                config.effort,
            )
            val api = SecondBrainApi(session)
            val opened = api.openSse(CHAT_PATH, body)
            response = opened
            streams[generation] = opened
            // cancel may have run before the stream was registered.
            currentCoroutineContext().ensureActive()
            emit(AssistantEvent.ServerAccepted(generation))
            onServerAccepted()
            val streamed = StringBuilder()
            var finished = false
            SseTurnClient.consumeSuspend(opened.body) { event ->
                // Anything after the terminal event is ignored.
                if (finished) return@consumeSuspend
                when (event) {
                    is TurnStreamEvent.Delta -> {
                        if (event.reset) streamed.setLength(0)
                        streamed.append(event.text)
                        emit(
                            AssistantEvent.ReplyDelta(
                                generation,
                                event.text,
                                event.reset,
                                speakAnswers() && streamSpeech(),
                            ),
                        )
                    }
                    is TurnStreamEvent.Activity -> emit(AssistantEvent.ActivityObserved(generation, event.activity))
                    is TurnStreamEvent.DeviceAction -> {
                        val result = deviceActions.run(event.payloadCopy()) { summary, _ ->
                            confirmations.request(generation, event.id, summary, emit)
                        }
                        status(result.detail)
                        // A report that fails must not fail the turn.
                        runCatching {
                            api.postJson(
                                DEVICE_ACTION_RESULT_PATH,
                                JSONObject()
                                    .put("turnId", policy.turnId)
                                    .put("actionId", event.id)
                                    .put("status", result.status)
                                    .put("detail", result.detail),
                            )
                        }
                    }
                    is TurnStreamEvent.Done -> {
                        finished = true
                        // A blank final reply falls back to the streamed text, as the reducer does.
                        val reply = event.reply.ifBlank { streamed.toString() }
                        boundary.withCurrent(snapshot) {
                            Transcript.addUserOnce(transcript, durable.transcript.value, durable.operationId.value)
                            Transcript.addAssistantOnce(
                                transcript,
                                reply,
                                config.provider,
                                config.model,
                                policy.transcriptSessionId(event.sessionId),
                                durable.operationId.value,
                            )
                            conversations.save(transcript)
                            pending.clear(durable.operationId)
                        }
                        emit(AssistantEvent.ReplyCompleted(generation, reply, speakAnswers()))
                    }
                    is TurnStreamEvent.Failure -> throw SecondBrainApiException(event.failure)
                }
            }
            // The stream ended without done or error.
            if (!finished) emit(AssistantEvent.NetworkLost(generation))
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            emit(AssistantEvent.NetworkLost(generation))
        } catch (error: Exception) {
            val failure = ChatFailureMapper.map(error)
            emit(AssistantEvent.Failure(generation, failure.code, failure.recoverable, failure.category))
        } finally {
            response?.let {
                streams.remove(generation, it)
                it.close()
            }
        }
    }

    /**
     * Shared content URIs are read into bytes, because the pending store keeps attachments as
     * bytes and the read grant may lapse before a recovery.
     */
    private fun materialized(turn: PendingTurn): PendingTurn {
        val context = turn.context ?: return turn
        val attachments = context.attachments.map { attachment ->
            if (attachment.bytes != null) {
                attachment
            } else {
                val bytes = requireNotNull(appContext.contentResolver.openInputStream(Uri.parse(attachment.uri)))
                    .use { it.readBytes() }
                MobileAttachment.bytes(bytes, attachment.mimeType, attachment.filename)
            }
        }
        return turn.copy(context = MobileTurnContext(context.items, attachments))
    }

    private companion object {
        // These sit beside /api/mobile/captures and /api/mobile/capabilities.
        const val CHAT_PATH = "/api/mobile/chat"
        const val DEVICE_ACTION_RESULT_PATH = "/api/mobile/chat/device-action"
    }
}
