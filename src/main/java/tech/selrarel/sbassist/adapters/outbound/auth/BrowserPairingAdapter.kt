package tech.selrarel.sbassist.adapters.outbound.auth

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

import tech.selrarel.sbassist.auth.PairingApiException
import tech.selrarel.sbassist.auth.PairingProtocolException
import tech.selrarel.sbassist.auth.PairingStart
import tech.selrarel.sbassist.auth.PairingStatus
import tech.selrarel.sbassist.domain.assistant.PairingFailure
import tech.selrarel.sbassist.domain.assistant.PairingState
import tech.selrarel.sbassist.ports.PairingPort
import tech.selrarel.sbassist.ports.PairingRemotePort

/**
 * Orchestrates browser-mediated personal pairing behind the [PairingPort]
 * driven-port contract.
 *
 * [begin] performs the start request, emits [PairingState.WaitingForApproval],
 * then polls until the pairing reaches a terminal state.
 *
 * Cancellation emits NO failure: [cancel] resets to whatever the credential
 * store shows, and a frame left by a cancelled attempt is still dropped by
 * its generation token.
 */
class BrowserPairingAdapter(
    private val remote: PairingRemotePort,
    private val credentialSink: PairingCredentialSink,
    private val browser: PairingBrowser,
    private val serverOrigin: String,
    private val deviceName: String,
    private val now: () -> Long = System::currentTimeMillis,
    private val pollIntervalMs: Long = 1_500,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : PairingPort {

    private val state: MutableStateFlow<PairingState>
    private val generation = AtomicLong(0)

    /**
     * Conflated wake-up channel keyed by attempt generation. Repeated
     * wake-ups coalesce into the latest pending one.
     */
    private val wakeups = Channel<Long>(Channel.CONFLATED)

    /** In-flight attempt, for the app-link wake-up path. Null when idle. */
    @Volatile
    private var activeStart: PairingStart? = null

    init {
        val initial = credentialSink.currentDeviceName(serverOrigin)
            ?.let { PairingState.Paired(it) } ?: PairingState.Unpaired
        state = MutableStateFlow(initial)
    }

    override fun observeState(): Flow<PairingState> = state

    /**
     * Reads the store directly, so during WaitingForApproval this reflects any existing credential
     * rather than the flow.
     */
    override fun isPaired(): Boolean =
        credentialSink.currentDeviceName(serverOrigin) != null

    override suspend fun begin() {
        val attempt = generation.incrementAndGet()
        try {
            val start = withContext(ioDispatcher) {
                remote.startPairing(deviceName)
            }
            // A newer begin or a cancel ran during the start request, so that call now owns the
            // flow.
            if (attempt != generation.get()) return
            activeStart = start
            state.value = PairingState.WaitingForApproval(
                requestId = start.pairingId,
                manualCode = start.displayCode,
                expiresAtEpochMillis = start.expiresAt,
            )
            // A failed browser open is ignored; pairing continues by polling.
            PairingUrlPolicy.approvalUrl(serverOrigin, start)?.let { url ->
                runCatching { browser.open(url) }
            }

            var status: PairingStatus
            while (true) {
                // For a superseded attempt fail is a no-op, so only expiry of the current attempt
                // publishes Failed.
                if (attempt != generation.get() || now() >= start.expiresAt) {
                    // Superseded or past expiry: finish locally without
                    // polling again.
                    fail(attempt, PairingFailure.EXPIRED)
                    return
                }
                status = withContext(ioDispatcher) {
                    remote.pollPairing(start)
                }
                if (status !is PairingStatus.Pending) break
                waitForPoll(attempt)
            }

            when (status) {
                is PairingStatus.Approved -> {
                    // Checked again after the last poll, so credentials from an attempt cancelled
                    // or superseded mid-request are never saved.
                    if (attempt != generation.get()) return
                    credentialSink.save(serverOrigin, status.credentials)
                    state.value = PairingState.Paired(status.credentials.deviceName)
                    activeStart = null
                }
                is PairingStatus.Expired, PairingStatus.NotFound ->
                    fail(attempt, PairingFailure.EXPIRED)
                // The loop above only ends on a status other than Pending.
                is PairingStatus.Pending -> Unit
            }
        } catch (cancellation: CancellationException) {
            // Reset to the credential store's view, guarded — if a newer
            // attempt started, its own state owns the flow now.
            if (attempt == generation.get()) {
                state.value = credentialSink.currentDeviceName(serverOrigin)
                    ?.let { PairingState.Paired(it) } ?: PairingState.Unpaired
                activeStart = null
            }
            // Rethrown so the caller's coroutine still sees the cancellation.
            throw cancellation
        } catch (apiError: PairingApiException) {
            fail(
                attempt,
                when (apiError.status) {
                    // Any status outside these rules maps by range. For example, 404 gives NETWORK
                    // and 503 gives SERVER.
                    401, 403 -> PairingFailure.DENIED
                    else -> if (apiError.status >= 500) PairingFailure.SERVER
                    else PairingFailure.NETWORK
                },
            )
        } catch (_: PairingProtocolException) {
            fail(attempt, PairingFailure.INVALID_RESPONSE)
        } catch (io: IOException) {
            fail(attempt, PairingFailure.NETWORK)
        } catch (unexpected: Exception) {
            // Must stay below the CancellationException clause, since that exception is itself an
            // Exception. Otherwise cancellation would be swallowed and reported as SERVER.
            fail(attempt, PairingFailure.SERVER)
        }
    }

    override suspend fun cancel() {
        // getAndIncrement returns the generation before the bump, which is the in-flight attempt's
        // token. If begin took 3, cancelled is 3 and generation becomes 4, so the woken attempt
        // finds 3 != 4.
        val cancelled = generation.getAndIncrement()
        activeStart = null
        state.value = credentialSink.currentDeviceName(serverOrigin)
            ?.let { PairingState.Paired(it) } ?: PairingState.Unpaired
        // Wake a suspended attempt so it can observe the new generation and
        // re-sync the flow itself; the wake-up value is its own token.
        wakeups.trySend(cancelled)
    }

    /**
     * App-link wake hook. Returns true iff [url] is this server's own pairing
     * return for the active attempt; any other link is ignored.
     */
    fun onAppLink(url: String): Boolean {
        // Null when idle, after a terminal state or after cancel, so late links are rejected.
        val active = activeStart ?: return false
        if (!PairingUrlPolicy.isReturnUrl(serverOrigin, active.pairingId, url)) return false
        wakeups.trySend(generation.get())
        return true
    }

    /** Waits one poll interval, returning early on a wake-up for [attempt]. */
    private suspend fun waitForPoll(attempt: Long) {
        // A non-positive interval polls back to back and never consumes wake-ups.
        if (pollIntervalMs <= 0) return
        // A timeout yields null and ends the wait normally. A token sent before this wait began is
        // still buffered and ends it at once.
        withTimeoutOrNull(pollIntervalMs) {
            // Take tokens until one belongs to this attempt; stale tokens
            // from superseded attempts are drained, not honoured.
            while (wakeups.receive() != attempt) {
                // Keep draining the conflated channel.
            }
        }
    }

    private fun fail(attempt: Long, reason: PairingFailure) {
        if (attempt != generation.get()) return
        activeStart = null
        state.value = PairingState.Failed(reason)
    }
}
