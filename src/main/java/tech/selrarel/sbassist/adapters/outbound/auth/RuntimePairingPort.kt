/*
 * Keeps one long-lived pairing state flow while the browser pairing delegate behind it is
 * replaced. Each configure call builds a generation-bound credential sink and a new delegate,
 * seeds the state from stored credentials, and then mirrors the delegate's own state. begin,
 * cancel and onAppLink always go to whichever delegate is current. revokeLocally clears
 * credentials and reconfigures the same origin, while close detaches the delegate without creating
 * a new one.
 */
package tech.selrarel.sbassist.adapters.outbound.auth

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tech.selrarel.sbassist.domain.assistant.PairingState
import tech.selrarel.sbassist.ports.PairingPort

/**
 * PairingPort whose delegate is swapped whenever the server origin is configured at runtime.
 * Status reads go through [credentialSink] against the configured origin.
 *
 * Every configure/clear bumps [generation], and state only ever flows from delegates created in
 * the current generation — a revoked-then-reconfigured delegate's late state cannot overwrite the
 * fresh configuration. Each delegate gets a [GenerationScopedPairingCredentialSink] bound to its
 * generation.
 */
class RuntimePairingPort(
    initialOrigin: String,
    private val scope: CoroutineScope,
    private val credentialSink: PairingCredentialSink,
    private val clearCredentials: () -> Unit,
    private val delegateFactory: (String, PairingCredentialSink) -> BrowserPairingAdapter,
) : PairingPort {
    private val generation = AtomicLong(0)
    private val state = MutableStateFlow<PairingState>(PairingState.Unpaired)
    private var delegate: BrowserPairingAdapter? = null
    private var stateJob: Job? = null
    private var origin = initialOrigin

    init {
        configure(initialOrigin)
    }

    fun configure(serverOrigin: String) {
        // Bumping first makes the old collector's guard fail at once, even before its job is
        // actually cancelled.
        val activeGeneration = generation.incrementAndGet()
        origin = serverOrigin
        stateJob?.cancel()
        val previous = delegate
        val scopedSink = GenerationScopedPairingCredentialSink(
            delegate = credentialSink,
            origin = serverOrigin,
            generation = activeGeneration,
            currentGeneration = { generation.get() },
        )
        val fresh = delegateFactory(serverOrigin, scopedSink)
        delegate = fresh
        // Seeding from storage lets observers see the right state before the new delegate emits:
        // stored credentials for this origin give Paired(deviceName), and anything else gives
        // Unpaired.
        state.value = scopedSink.currentDeviceName(serverOrigin)
            ?.let { PairingState.Paired(it) } ?: PairingState.Unpaired
        stateJob = scope.launch {
            fresh.observeState().collectLatest { value ->
                if (generation.get() == activeGeneration) state.value = value
            }
        }
        // cancel is suspending, so the old delegate is stopped in a coroutine that runs after the
        // new one is installed.
        if (previous != null) scope.launch { previous.cancel() }
    }

    /**
     * Reads storage directly rather than the flow, so the answer holds even while the state lags a
     * reconfigure.
     */
    override fun isPaired(): Boolean = credentialSink.currentDeviceName(origin) != null

    override fun observeState(): StateFlow<PairingState> = state.asStateFlow()

    override suspend fun begin() {
        val startGeneration = generation.get()
        // After close the delegate is null, so this throws IllegalArgumentException.
        val active = requireNotNull(delegate)
        active.begin()
        val started = active.observeState().first()
        // Apply only if no reconfigure happened while waiting.
        if (generation.get() == startGeneration && delegate === active) {
            state.value = started
        }
    }

    override suspend fun cancel() {
        delegate?.cancel()
    }

    fun onAppLink(url: String): Boolean = delegate?.onAppLink(url) ?: false

    fun revokeLocally() {
        // configure bumps the generation again; because credentials are already cleared by then,
        // it seeds Unpaired.
        generation.incrementAndGet()
        clearCredentials()
        state.value = PairingState.Unpaired
        configure(origin)
    }

    /**
     * Leaves no delegate, so cancel does nothing and onAppLink returns false until configure runs
     * again.
     */
    fun close() {
        generation.incrementAndGet()
        stateJob?.cancel()
        stateJob = null
        val active = delegate
        delegate = null
        if (active != null) scope.launch { active.cancel() }
    }
}
