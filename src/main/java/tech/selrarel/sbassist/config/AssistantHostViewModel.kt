/*
 * Hosts the assistant screen: one view model owns the capture, speech, chat and pairing ports,
 * hands them to an AssistantController, and merges controller, pairing, history, tools and
 * settings data into a single AssistantHostUiState flow. UI input arrives through dispatch,
 * handleIntent and handleBack, which route it to private handlers. Settings are edited in
 * draftSettings and only become savedSettings through saveSettings. The ports read savedSettings
 * through lambdas whenever they run. Remote history, provider and capability adapters are built
 * per session identity, and request generation counters drop late responses from older requests or
 * sessions.
 */
package tech.selrarel.sbassist.config

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import tech.selrarel.sbassist.LocalModelTier
import tech.selrarel.sbassist.LocalVoiceRuntime
import tech.selrarel.sbassist.SpeechAudioSession
import tech.selrarel.sbassist.SttEngine
import tech.selrarel.sbassist.adapters.inbound.InboundCommand
import tech.selrarel.sbassist.adapters.inbound.InboundCommandRouter
import tech.selrarel.sbassist.adapters.outbound.AndroidChatPort
import tech.selrarel.sbassist.adapters.outbound.AndroidPendingTurnPort
import tech.selrarel.sbassist.adapters.outbound.LambdaDeviceConfirmationPort
import tech.selrarel.sbassist.adapters.outbound.PcmCapturePort
import tech.selrarel.sbassist.adapters.outbound.SessionAgentConfig
import tech.selrarel.sbassist.adapters.outbound.auth.AndroidPairingBrowser
import tech.selrarel.sbassist.adapters.outbound.auth.BrowserPairingAdapter
import tech.selrarel.sbassist.adapters.outbound.auth.RuntimePairingPort
import tech.selrarel.sbassist.adapters.outbound.auth.SecurePairingCredentialSink
import tech.selrarel.sbassist.adapters.outbound.device.DeviceActions
import tech.selrarel.sbassist.adapters.outbound.device.DeviceConfirmationBroker
import tech.selrarel.sbassist.adapters.outbound.history.EncryptedHistoryCache
import tech.selrarel.sbassist.adapters.outbound.history.ServerHistoryAdapter
import tech.selrarel.sbassist.adapters.outbound.network.ApiFailure
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApi
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApiException
import tech.selrarel.sbassist.adapters.outbound.persistence.AssistantSettings
import tech.selrarel.sbassist.adapters.outbound.provider.ServerCapabilityAdapter
import tech.selrarel.sbassist.adapters.outbound.provider.ServerProviderAdapter
import tech.selrarel.sbassist.adapters.outbound.update.SignedUpdateResult
import tech.selrarel.sbassist.adapters.outbound.voice.AndroidServerSpeechPort
import tech.selrarel.sbassist.adapters.outbound.voice.AndroidSystemSpeechPort
import tech.selrarel.sbassist.adapters.outbound.voice.AndroidTtsCatalog
import tech.selrarel.sbassist.adapters.outbound.voice.AndroidTtsSelectionStage
import tech.selrarel.sbassist.adapters.outbound.voice.SecondBrainSpeechAudioSource
import tech.selrarel.sbassist.application.AssistantController
import tech.selrarel.sbassist.auth.HttpPairingTransport
import tech.selrarel.sbassist.auth.MobileAuthClient
import tech.selrarel.sbassist.auth.normalizeHttpsOrigin
import tech.selrarel.sbassist.context.AssistContextStore
import tech.selrarel.sbassist.context.ShareIntentParser
import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.AssistantState
import tech.selrarel.sbassist.domain.assistant.FailureCategory
import tech.selrarel.sbassist.domain.assistant.OperationId
import tech.selrarel.sbassist.domain.assistant.PairingState
import tech.selrarel.sbassist.domain.assistant.SessionText
import tech.selrarel.sbassist.domain.assistant.VoiceReviewStage
import tech.selrarel.sbassist.domain.catalog.AuthenticationState
import tech.selrarel.sbassist.domain.catalog.CapabilityAvailability
import tech.selrarel.sbassist.domain.catalog.ModelIdentity
import tech.selrarel.sbassist.domain.catalog.OperationalAccess
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.catalog.ProviderModelCatalog
import tech.selrarel.sbassist.domain.catalog.QuotaState
import tech.selrarel.sbassist.domain.history.ConversationId
import tech.selrarel.sbassist.domain.history.HistoryPage
import tech.selrarel.sbassist.domain.mode.InteractionMode
import tech.selrarel.sbassist.outbox.OutboxScheduler
import tech.selrarel.sbassist.ports.AssistantPorts
import tech.selrarel.sbassist.ports.CapabilitySnapshot
import tech.selrarel.sbassist.presentation.AssistantAppUiState
import tech.selrarel.sbassist.presentation.AssistantBackAction
import tech.selrarel.sbassist.presentation.AssistantBackPolicy
import tech.selrarel.sbassist.presentation.AssistantDestination
import tech.selrarel.sbassist.presentation.AssistantHostEvent
import tech.selrarel.sbassist.presentation.AssistantHostUiState
import tech.selrarel.sbassist.presentation.AssistantSurface
import tech.selrarel.sbassist.presentation.AssistantUiAction
import tech.selrarel.sbassist.presentation.ReviewRouteUi
import tech.selrarel.sbassist.presentation.boundedReviewText
import tech.selrarel.sbassist.presentation.history.ConversationUiState
import tech.selrarel.sbassist.presentation.history.HistoryErrorUi
import tech.selrarel.sbassist.presentation.history.HistoryPresentationMapper
import tech.selrarel.sbassist.presentation.history.HistoryUiState
import tech.selrarel.sbassist.presentation.settings.LisaVoiceUi
import tech.selrarel.sbassist.presentation.settings.SettingsChoiceOption
import tech.selrarel.sbassist.presentation.settings.SettingsDialogUi
import tech.selrarel.sbassist.presentation.settings.SettingsFailure
import tech.selrarel.sbassist.presentation.settings.SettingsUiState
import tech.selrarel.sbassist.presentation.toAssistantUiState
import tech.selrarel.sbassist.presentation.tools.ToolInventoryUi
import tech.selrarel.sbassist.presentation.tools.ToolsErrorUi
import tech.selrarel.sbassist.presentation.tools.ToolsPresentationMapper
import tech.selrarel.sbassist.presentation.tools.ToolsUiState
import tech.selrarel.sbassist.stt.RecognitionProfile
import tech.selrarel.sbassist.tts.AndroidFloatPcmPlayer
import tech.selrarel.sbassist.tts.AndroidNeuralSpeechPort
import tech.selrarel.sbassist.tts.NeuralPcm
import tech.selrarel.sbassist.tts.NeuralVoiceModelManager
import tech.selrarel.sbassist.tts.NeuralVoiceState
import tech.selrarel.sbassist.tts.SherpaNeuralSynthesizer

/**
 * Joins manufacturer and model, collapses runs of whitespace and caps the result at 64 characters.
 * For example, "Foo" and "  Bar " become "Foo   Bar ", which trims and collapses to "Foo Bar". A
 * blank result falls back to a fixed name.
 */
internal fun androidDeviceName(): String =
    "${Build.MANUFACTURER} ${Build.MODEL}"
        .trim().replace(Regex("\\s+"), " ").take(64).ifBlank { "Android-telefon" }

/**
 * Marks a save as finished with no error and keeps every other settings field.
 */
internal fun SettingsUiState.afterSuccessfulSave(): SettingsUiState =
    copy(saving = false, failure = null)

/**
 * The when has no else branch, so each ApiFailure value must be mapped here before a new one
 * compiles. Revoked pairing and denied access both count as authentication problems, and network
 * and timeout both count as offline.
 */
internal fun SecondBrainApiException.toHistoryError(): HistoryErrorUi = when (failure) {
    ApiFailure.PAIRING_REVOKED, ApiFailure.ACCESS_DENIED ->
        HistoryErrorUi.AUTHENTICATION
    ApiFailure.NETWORK, ApiFailure.TIMEOUT -> HistoryErrorUi.OFFLINE
    ApiFailure.SERVER, ApiFailure.NOT_FOUND, ApiFailure.PROTOCOL,
    ApiFailure.QUOTA_EXHAUSTED -> HistoryErrorUi.SERVER
}

/**
 * Same grouping as toHistoryError, mapped onto the tools screen's error type.
 */
internal fun SecondBrainApiException.toToolsError(): ToolsErrorUi = when (failure) {
    ApiFailure.PAIRING_REVOKED, ApiFailure.ACCESS_DENIED ->
        ToolsErrorUi.AUTHENTICATION
    ApiFailure.NETWORK, ApiFailure.TIMEOUT -> ToolsErrorUi.OFFLINE
    ApiFailure.SERVER, ApiFailure.NOT_FOUND, ApiFailure.PROTOCOL,
    ApiFailure.QUOTA_EXHAUSTED -> ToolsErrorUi.SERVER
}

/**
 * Matching ignores case, so "Claude" and "CLAUDE" both give CLAUDE. Any unlisted string, including
 * an empty one, becomes UNKNOWN.
 */
internal fun providerId(value: String): ProviderId = when (value.lowercase()) {
    "claude" -> ProviderId.CLAUDE
    "codex" -> ProviderId.CODEX
    "copilot" -> ProviderId.COPILOT
    "opencode" -> ProviderId.OPENCODE
    else -> ProviderId.UNKNOWN
}

/**
 * Inverse of providerId for the four known providers. UNKNOWN is written as "codex", so
 * providerWire(providerId("foo")) yields "codex".
 */
internal fun providerWire(value: ProviderId): String = when (value) {
    ProviderId.CLAUDE -> "claude"
    ProviderId.CODEX -> "codex"
    ProviderId.COPILOT -> "copilot"
    ProviderId.OPENCODE -> "opencode"
    ProviderId.UNKNOWN -> "codex"
}

/**
 * Display names for the settings summary and the provider dialog. UNKNOWN gets a generic label.
 */
internal fun providerLabel(value: ProviderId): String = when (value) {
    ProviderId.CLAUDE -> "Claude"
    ProviderId.CODEX -> "Codex"
    ProviderId.COPILOT -> "Copilot"
    ProviderId.OPENCODE -> "OpenCode"
    ProviderId.UNKNOWN -> "Okänd leverantör"
}

/**
 * Case-insensitive. "xhigh" and "max" share one label, and any other value is shown unchanged, so
 * "minimal" stays "minimal".
 */
internal fun effortLabel(value: String): String = when (value.lowercase()) {
    "low" -> "Låg"
    "medium" -> "Medel"
    "xhigh", "max" -> "Max"
    "high" -> "Hög"
    else -> value
}

/**
 * The server engine wins regardless of modelTier. Otherwise the QUALITY tier picks the Small label
 * and every other tier the Base label. selectStt preselects its option with the same precedence.
 */
internal fun sttLabel(settings: AssistantSettings): String =
    if (settings.voice.sttEngine == SttEngine.SERVER) "Second Brain Whisper"
    else if (settings.voice.modelTier == LocalModelTier.QUALITY)
        "Lokal KBLab Small · noggrann"
    else "Lokal KBLab Base · snabb"

/**
 * The three fixed modes have fixed labels. Any other ttsMode is an engine package id offered by
 * selectTts and is labelled through AndroidTtsCatalogLabel, which selectTts fills with the
 * discovered engines.
 */
internal fun ttsLabel(settings: AssistantSettings): String = when (settings.ttsMode) {
    "server" -> "Second Brain · svensk neural serverröst"
    "builtin" -> "Lisa neural · Android lokal reserv"
    "auto" -> "Auto · Samsung/system först"
    else -> AndroidTtsCatalogLabel.label(settings.ttsMode)
}

/**
 * One-to-one mapping. The when is exhaustive, so a new NeuralVoiceState must be added here.
 */
internal fun NeuralVoiceState.toLisaUi(): LisaVoiceUi = when (this) {
    NeuralVoiceState.READY -> LisaVoiceUi.READY
    NeuralVoiceState.MISSING -> LisaVoiceUi.MISSING
    NeuralVoiceState.CORRUPT -> LisaVoiceUi.CORRUPT
    NeuralVoiceState.DOWNLOADING -> LisaVoiceUi.DOWNLOADING
}

/**
 * Null for any identity that is not ModelIdentity.Known.
 */
private val ModelIdentity.displayId
    get() = (this as? ModelIdentity.Known)?.id

/**
 * Coroutines are launched in viewModelScope, so they are cancelled when the view model is cleared.
 * onCleared closes every port built in init.
 */
internal class AssistantHostViewModel(internal val graph: AppGraph) : ViewModel() {
    /**
     * Latest status text from the chat port or the activity gateway. publishAssistant shows it
     * only while Sending. It is cleared on cancel, on a new conversation and when listening
     * actually starts.
     */
    @Volatile
    private var activityStatus: String? = null
    /**
     * This adapter and the history and provider adapters are created together by
     * ensureRemoteAdapters for one session identity and nulled together when the session goes
     * away.
     */
    private var capabilityAdapter: ServerCapabilityAdapter? = null
    @Volatile
    private var capabilitySnapshot: CapabilitySnapshot? = null
    private var historyAdapter: ServerHistoryAdapter? = null
    /**
     * Last page returned by the history adapter. Refresh and each load-more replace it whole, and
     * clearRemoteAdapters sets it to null.
     */
    private var historyPage: HistoryPage? = null
    /**
     * Keeps loadMoreHistory from starting a second request while one is running.
     */
    private var historyPageLoading = false
    /**
     * Shared by refreshHistory and loadMoreHistory. Each request takes the next value and applies
     * its result only if that value is still the latest. For example, a load-more holding 3 loses
     * its result when a refresh moves the counter to 4. clearRemoteAdapters also bumps it.
     */
    private var historyRequestGeneration = 0L
    private var providerAdapter: ServerProviderAdapter? = null
    /**
     * Key "baseUrl|deviceId" of the session the current adapters were built for. It is null when
     * no adapters exist.
     */
    private var remoteIdentity: String? = null
    /**
     * Currently opened conversation. openConversation only shows a result whose id still matches
     * this value.
     */
    private var selectedConversationId: ConversationId? = null
    /**
     * Decides which draft field a dialog choice or confirmation changes. It is null when no dialog
     * is open.
     */
    private var settingsDialogKind: SettingsDialogKind? = null
    /**
     * Generation counter for refreshTools. It is bumped per request and by clearRemoteAdapters,
     * and only the latest request may publish.
     */
    private var toolsRequestGeneration = 0L
    /**
     * Last persisted settings. The port lambdas in init read it every time they run, so a save
     * takes effect without rebuilding any port. It is written only by applySaveResult.
     */
    @Volatile
    internal var savedSettings: AssistantSettings = graph.settings.load()
    /**
     * Working copy edited by the settings screen; every settings label is built from it.
     * showSettings resets it to savedSettings, dropping unsaved edits.
     */
    internal var draftSettings: AssistantSettings = savedSettings
    /**
     * applySaveResult updates this from the saved allowWhileLocked value, not from the draft.
     */
    internal val mutableShowOverKeyguard = MutableStateFlow(
        KeyguardVisibilityPolicy.canShow(savedSettings.allowWhileLocked),
    )
    val showOverKeyguard: StateFlow<Boolean> = mutableShowOverKeyguard.asStateFlow()
    private val neuralVoice = NeuralVoiceModelManager(graph.applicationContext)
    /**
     * Pairing starts from the saved origin. delegateFactory builds a browser-based pairing adapter
     * for whichever origin and credential sink it receives, using the sanitized device name.
     */
    internal val pairing = RuntimePairingPort(
        initialOrigin = savedSettings.serverOrigin,
        scope = viewModelScope,
        credentialSink = SecurePairingCredentialSink(graph.tokenStore),
        clearCredentials = PairingTokenClearer(graph.tokenStore),
        delegateFactory = { origin, sink ->
            val transport = HttpPairingTransport(origin)
            BrowserPairingAdapter(
                remote = MobileAuthClient(transport),
                credentialSink = sink,
                browser = AndroidPairingBrowser(graph.applicationContext),
                serverOrigin = origin,
                deviceName = androidDeviceName(),
            )
        },
    )
    /**
     * Both the confirmation broker and the device actions are handed to the chat port in init.
     */
    private val confirmations = DeviceConfirmationBroker()
    private val deviceActions = DeviceActions(graph.applicationContext, graph.activityGateway)
    /**
     * Model catalogs per provider, filled by refreshTools and selectModel. selectEffort reads a
     * model's efforts from here, and clearRemoteAdapters empties it.
     */
    private var modelCatalogs = emptyMap<ProviderId, ProviderModelCatalog>()
    /**
     * Generation of the last voice review that handleReviewState committed. Starting at
     * Long.MIN_VALUE lets the first confirmed review of any real generation commit.
     */
    private var committedVoiceGeneration = Long.MIN_VALUE
    /**
     * History and tools start as Loading when pairing.isPaired() is true and as Empty otherwise.
     * The settings part starts with PairingState.Unpaired. Property initializers run in
     * declaration order, and settingsUi reads draftSettings, neuralVoice and pairing here, so
     * those must stay declared above this line.
     */
    internal val mutableUi = MutableStateFlow(
        AssistantHostUiState(
            AssistantSurface.APP,
            AssistantAppUiState(
                false,
                AssistantDestination.ASSISTANT,
                AssistantState.initial(savedSettings.interactionMode).toAssistantUiState(),
                if (pairing.isPaired()) HistoryUiState.Loading else HistoryUiState.Empty,
                tools = if (pairing.isPaired()) ToolsUiState.Loading else ToolsUiState.Empty,
            ),
            settingsUi(PairingState.Unpaired, null),
            PairingState.Unpaired,
        ),
    )
    val uiState: StateFlow<AssistantHostUiState> = mutableUi.asStateFlow()
    /**
     * Assigned exactly once in init; onCleared closes each of these.
     */
    private val audioSession: SpeechAudioSession
    private val capture: PcmCapturePort
    private val outbox: AndroidPendingTurnPort
    private val remainingSystemSpeech: AndroidSystemSpeechPort
    private val autoLisaSpeech: AndroidNeuralSpeechPort
    private val systemSpeech: AndroidSystemSpeechPort
    private val neuralSpeech: AndroidNeuralSpeechPort
    private val serverSpeech: AndroidServerSpeechPort
    internal val chat: AndroidChatPort
    internal val controller: AssistantController

    init {
        // The ports are built before the controller, so their callbacks reach it through this reference.
        lateinit var controllerRef: AssistantController
        // The session's callback cancels the current turn through controllerRef.
        audioSession = SpeechAudioSession(graph.applicationContext) {
            controllerRef.dispatch(AssistantEvent.Cancel)
        }
        // Every setting is passed as a lambda over savedSettings, so capture uses whatever values
        // are persisted at the moment it asks. The recognition profile lambda reads the
        // controller's live state.
        capture = PcmCapturePort(
            graph.applicationContext,
            audioSession,
            { savedSettings.voice.sttEngine },
            { savedSettings.voice.flow },
            { savedSettings.voice.modelTier },
            { savedSettings.voice.vocabulary },
            { savedSettings.interactionMode },
            {
                // A pending spoken confirmation is recognized with the confirmation profile.
                val state = controllerRef.currentState()
                if (state is AssistantState.Review &&
                    state.voiceStage in setOf(
                        VoiceReviewStage.PREPARING_CONFIRMATION,
                        VoiceReviewStage.LISTENING_CONFIRMATION,
                        VoiceReviewStage.RECOGNIZING_CONFIRMATION,
                    )
                ) {
                    RecognitionProfile.CONFIRMATION
                } else {
                    RecognitionProfile.DICTATION
                }
            },
            graph.tokenStore,
            {},
            {},
            {},
            {},
            { _ -> },
            { _ -> },
        )
        outbox = AndroidPendingTurnPort(graph.applicationContext)
        // The speech ports are built innermost first. Each later port takes the previously built
        // one as its last argument, in the order remainingSystemSpeech, autoLisaSpeech,
        // systemSpeech, neuralSpeech, serverSpeech, so the construction order cannot be
        // rearranged.
        remainingSystemSpeech = AndroidSystemSpeechPort(
            graph.applicationContext,
            { savedSettings },
            selectionStage = AndroidTtsSelectionStage.REMAINING,
        )
        // Enabled only in "auto" mode with the Lisa voice READY. The lambda reads the mode and the
        // model state at the time it is invoked.
        autoLisaSpeech = AndroidNeuralSpeechPort(
            graph.applicationContext,
            { savedSettings.ttsMode == "auto" && neuralVoice.state() == NeuralVoiceState.READY },
            { savedSettings.ttsRate },
            {},
            { savedSettings.followUp },
            {},
            remainingSystemSpeech,
        )
        // Preferred-stage system voice. The controller's ports receive this one directly as well
        // as serverSpeech.
        systemSpeech = AndroidSystemSpeechPort(
            graph.applicationContext,
            { savedSettings },
            autoLisaSpeech,
            AndroidTtsSelectionStage.PREFERRED,
        )
        // Enabled only in "builtin" mode with the Lisa voice READY.
        neuralSpeech = AndroidNeuralSpeechPort(
            graph.applicationContext,
            { savedSettings.ttsMode == "builtin" && neuralVoice.state() == NeuralVoiceState.READY },
            { savedSettings.ttsRate },
            {},
            { savedSettings.followUp },
            {},
            systemSpeech,
        )
        // Enabled only in "server" mode. Its audio comes from SecondBrainSpeechAudioSource, which
        // uses the stored tokens.
        serverSpeech = AndroidServerSpeechPort(
            { savedSettings.ttsMode == "server" },
            SecondBrainSpeechAudioSource(graph.tokenStore),
            AndroidFloatPcmPlayer(),
            { savedSettings.ttsRate },
            { savedSettings.followUp },
            {},
            neuralSpeech,
        )
        // The chat port reads the agent configuration and the speakAnswers flag from savedSettings
        // each time these lambdas run.
        chat = AndroidChatPort(
            graph.applicationContext,
            graph.tokenStore,
            {
                // The phone-tools flag is true only when the latest capability snapshot lists the
                // saved provider as AVAILABLE.
                SessionAgentConfig(
                    savedSettings.provider,
                    savedSettings.model,
                    savedSettings.effort,
                    selectedProviderHasPhoneTools(),
                )
            },
            graph.conversations,
            { savedSettings.speakAnswers },
            { true },
            {},
            deviceActions,
            confirmations,
        ) { status ->
            activityStatus = status
            // Republishes the current controller state so the new status can replace the headline
            // while Sending.
            publishAssistant(controllerRef.currentState())
        }
        controller = AssistantController(
            AssistantPorts(
                capture,
                outbox,
                chat,
                serverSpeech,
                LambdaDeviceConfirmationPort { _, _, _, _ -> },
                pairing,
                systemSpeech,
            ) {
                // Finishes the host activity only when the app is shown as an overlay.
                // showApp(true) sets that for the start-listening intent.
                if (mutableUi.value.app.overlay) graph.activityGateway.finishHost()
            },
            initialState = AssistantState.initial(savedSettings.interactionMode),
        )
        // From here on the callbacks above can reach the controller. controllerRef is lateinit, so
        // any of them running before this assignment would throw.
        controllerRef = controller
        // The activity gateway feeds the same status field as the chat port. onCleared replaces
        // this sink with a no-op.
        graph.activityGateway.setStatusSink { status ->
            activityStatus = status
            publishAssistant(controller.currentState())
        }
        // collectLatest cancels an observer call that is still suspended when a newer state
        // arrives, so only the latest state is fully handled.
        viewModelScope.launch {
            controller.state.collectLatest(AssistantStateObserver(this@AssistantHostViewModel)::invoke)
        }
        viewModelScope.launch {
            pairing.observeState().collectLatest(PairingStateObserver(this@AssistantHostViewModel)::invoke)
        }
        // Starts preparing the local speech model for the saved tier. saveSettings repeats this
        // after every successful save.
        LocalVoiceRuntime.prepareAsync(graph.applicationContext, savedSettings.voice.modelTier)
        // A turn the chat port still holds as pending is resumed right away.
        chat.pendingTurn()?.let { controller.dispatch(AssistantEvent.ResumePending(it)) }
        // Only with stored tokens are pending outbox jobs rescheduled and history and tools
        // loaded.
        if (graph.tokenStore.load() != null) {
            // Rescheduling pending outbox work is best effort; failures are ignored.
            viewModelScope.launch(Dispatchers.IO) {
                runCatching { OutboxScheduler(graph.applicationContext).scheduleAllPending() }
            }
            refreshAll(force = true)
        }
        // Publishes the settings once every field above is initialized.
        publishSettings()
    }

    /**
     * A start-listening command shows the app as an overlay before listening. A pairing return
     * switches to the pairing surface and passes the intent's data string to pairing.onAppLink.
     */
    fun handleIntent(intent: Intent?) {
        when (InboundCommandRouter.route(intent?.action)) {
            InboundCommand.OpenApp -> showApp(false)
            is InboundCommand.StartListening -> {
                showApp(true)
                startListening(AssistantEvent.Start)
            }
            InboundCommand.OpenSharedReview -> handleSharedIntent(intent)
            InboundCommand.OpenPairingReturn -> {
                showPairing()
                intent?.dataString?.let(pairing::onAppLink)
            }
            InboundCommand.Ignore -> Unit
        }
    }

    /**
     * Maps each host event to one handler. The toggle events only change draftSettings, which
     * stays unsaved until SaveSettings.
     */
    fun dispatch(event: AssistantHostEvent) {
        when (event) {
            is AssistantHostEvent.AssistantAction -> assistantAction(event.action)
            is AssistantHostEvent.ReviewRoute -> selectReviewRoute(event.route)
            is AssistantHostEvent.ReviewTranscript -> editReviewTranscript(event.value)
            is AssistantHostEvent.Destination -> selectDestination(event.destination)
            is AssistantHostEvent.HistoryQuery -> applyHistoryQuery(event.value)
            is AssistantHostEvent.ConversationSelected -> openConversation(event.id)
            is AssistantHostEvent.TimelineSelected -> updateApp {
                it.copy(
                    selectedTimelineTurnId = event.turnId,
                )
            }
            AssistantHostEvent.OpenSettings -> showSettings()
            AssistantHostEvent.CloseSurface -> closeSurface()
            AssistantHostEvent.HistoryBack -> historyBack()
            AssistantHostEvent.RefreshHistory -> {
                // The conversation screen's retry sends this too: an open conversation is loaded again.
                refreshHistory()
                selectedConversationId?.let { openConversation(it.value) }
            }
            AssistantHostEvent.LoadMoreHistory -> loadMoreHistory()
            AssistantHostEvent.RefreshTools -> refreshTools(force = true)
            AssistantHostEvent.OpenPairing -> showPairing()
            // Pairing begin and cancel run as coroutines in viewModelScope, so dispatch returns at
            // once.
            AssistantHostEvent.BeginPairing -> viewModelScope.launch { pairing.begin() }
            AssistantHostEvent.CancelPairing -> viewModelScope.launch { pairing.cancel() }
            AssistantHostEvent.Unpair -> unpair()
            AssistantHostEvent.EditServer -> editServer()
            AssistantHostEvent.SelectProvider -> selectProvider()
            AssistantHostEvent.SelectModel -> selectModel()
            AssistantHostEvent.SelectEffort -> selectEffort()
            AssistantHostEvent.SelectStt -> selectStt()
            AssistantHostEvent.SelectTts -> selectTts()
            is AssistantHostEvent.SpeakAnswers -> updateDraft {
                it.copy(
                    speakAnswers = event.enabled,
                )
            }
            is AssistantHostEvent.FollowUp -> updateDraft {
                it.copy(
                    followUp = event.enabled,
                )
            }
            is AssistantHostEvent.AllowLocked -> updateDraft {
                it.copy(
                    allowWhileLocked = event.enabled,
                )
            }
            // The engine label comes from the draft, while the phone-tools part reads
            // savedSettings.provider and the latest capability snapshot.
            AssistantHostEvent.ShowDiagnostics -> showInformation(
                "Röstdiagnostik",
                "Innehåll sparas inte i diagnostiken. Aktiv motor: ${sttLabel(draftSettings)}. Telefonverktyg: ${if (selectedProviderHasPhoneTools()) "tillgängliga" else "inte verifierade"}.",
            )

            AssistantHostEvent.OpenUpdates -> checkForUpdates()
            // Opens Android's voice input settings through the activity gateway.
            AssistantHostEvent.OpenAssistantSettings ->
                launchExternal(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS))
            AssistantHostEvent.SaveSettings -> saveSettings()
            AssistantHostEvent.InstallLisa -> installLisa()
            AssistantHostEvent.PreviewVoice -> previewVoice()
            is AssistantHostEvent.DialogChoice -> applyDialogChoice(event.id)
            is AssistantHostEvent.DialogText -> updateDialogText(event.value)
            AssistantHostEvent.DialogConfirm -> confirmDialog()
            AssistantHostEvent.DialogDismiss -> dismissDialog()
        }
    }

    /**
     * Returns false only for FINISH, so the caller can perform the default back behaviour. Every
     * other action counts as handled, and KEEP_SAVING consumes the press without doing anything.
     */
    fun handleBack(): Boolean {
        val current = uiState.value
        val state = controller.currentState()
        // AssistantBackPolicy decides the priority between dialog, surface, timeline,
        // conversation, workflow state and destination.
        when (
            AssistantBackPolicy.decide(
                dialogOpen = current.settings.dialog != null,
                surface = current.surface,
                timelineOpen = current.app.selectedTimelineTurnId != null,
                conversationOpen = current.app.conversation != null,
                workflow = state,
                destination = current.app.destination,
            )
        ) {
            AssistantBackAction.DISMISS_DIALOG -> dismissDialog()
            AssistantBackAction.CLOSE_SURFACE -> closeSurface()
            AssistantBackAction.CLOSE_TIMELINE -> updateApp { it.copy(selectedTimelineTurnId = null) }
            AssistantBackAction.CLOSE_CONVERSATION -> historyBack()
            AssistantBackAction.REJECT_DEVICE_ACTION -> resolveDeviceConfirmation(false)
            AssistantBackAction.KEEP_SAVING -> Unit
            AssistantBackAction.CANCEL_TURN -> controller.dispatch(AssistantEvent.Cancel)
            AssistantBackAction.SHOW_ASSISTANT -> selectDestination(AssistantDestination.ASSISTANT)
            AssistantBackAction.FINISH -> return false
        }
        return true
    }

    /**
     * Rebuilds the settings state so values read while building it, such as the Lisa voice state
     * and the app version, are current when the screen returns.
     */
    fun onResume() {
        publishSettings()
    }

    private fun assistantAction(action: AssistantUiAction) {
        when (action) {
            AssistantUiAction.START_LISTENING -> startListening(AssistantEvent.Start)
            AssistantUiAction.STOP_LISTENING -> controller.dispatch(AssistantEvent.StopListening)
            // The status and any pending assist context are cleared before cancelling, so
            // handleReviewState cannot attach that context to a later review.
            AssistantUiAction.CANCEL -> {
                activityStatus = null
                AssistContextStore.global.clear()
                controller.dispatch(AssistantEvent.Cancel)
            }
            AssistantUiAction.COMMIT -> commitCurrentReview()
            AssistantUiAction.RETRY -> controller.dispatch(AssistantEvent.Retry)
            AssistantUiAction.DISCARD -> controller.dispatch(AssistantEvent.DiscardPending)
            AssistantUiAction.OPEN_PAIRING -> showPairing()
            AssistantUiAction.APPROVE_DEVICE_ACTION -> resolveDeviceConfirmation(true)
            AssistantUiAction.REJECT_DEVICE_ACTION -> resolveDeviceConfirmation(false)
            AssistantUiAction.BARGE_IN -> startListening(AssistantEvent.BargeIn)
            // Invalidates the chat port and resets stored conversations and assist context before
            // the controller starts the new conversation.
            AssistantUiAction.NEW_CONVERSATION -> {
                activityStatus = null
                chat.invalidateForConversationReset()
                graph.conversations.reset()
                AssistContextStore.global.clear()
                controller.dispatch(AssistantEvent.NewConversation)
            }
        }
    }

    /**
     * The && skips the permission request when ensureUnlocked returns false. Either false result
     * is reported as the same recoverable DEVICE failure, tagged with the current generation.
     */
    private fun startListening(event: AssistantEvent) {
        viewModelScope.launch {
            val unlocked = graph.activityGateway.ensureUnlocked(savedSettings.allowWhileLocked) &&
                graph.activityGateway.ensurePermissions(arrayOf(Manifest.permission.RECORD_AUDIO))
            if (unlocked) {
                // The status is cleared only when listening actually starts.
                activityStatus = null
                controller.dispatch(event)
            } else {
                controller.dispatch(
                    AssistantEvent.Failure(
                        generation = controller.currentState().generation,
                        code = "microphone_permission_denied",
                        recoverable = true,
                        category = FailureCategory.DEVICE,
                    ),
                )
            }
        }
    }

    /**
     * Ignored unless the controller is waiting for a device confirmation. The answer carries that
     * state's generation and action id.
     */
    private fun resolveDeviceConfirmation(approved: Boolean) {
        val waiting = controller.currentState() as? AssistantState.ConfirmingDeviceAction ?: return
        controller.dispatch(
            AssistantEvent.DeviceConfirmationResolved(
                generation = waiting.generation,
                actionId = waiting.actionId,
                approved = approved,
            ),
        )
    }

    /**
     * No-op outside Review. Each commit gets a fresh operation id made of "mop_" and a random
     * UUID. The shared assist context is cleared only when this review carried one.
     */
    private fun commitCurrentReview() {
        val review = controller.currentState() as? AssistantState.Review ?: return
        controller.dispatch(
            AssistantEvent.Commit(
                generation = review.generation,
                operationId = OperationId.of("mop_${UUID.randomUUID()}"),
            ),
        )
        if (review.context != null) AssistContextStore.global.clear()
    }

    /**
     * Route changes only apply to a Review state and are tagged with its generation.
     */
    private fun selectReviewRoute(route: ReviewRouteUi) {
        val review = controller.currentState() as? AssistantState.Review ?: return
        controller.dispatch(
            AssistantEvent.ReviewRouteSelected(
                generation = review.generation,
                mode = when (route) {
                    ReviewRouteUi.CAPTURE -> InteractionMode.CAPTURE
                    ReviewRouteUi.ASK -> InteractionMode.ASK
                    ReviewRouteUi.ACT -> InteractionMode.ACT
                },
            ),
        )
    }

    /**
     * Edits pass through boundedReviewText before they reach the controller, tagged with the
     * review's generation.
     */
    private fun editReviewTranscript(value: String) {
        val review = controller.currentState() as? AssistantState.Review ?: return
        controller.dispatch(
            AssistantEvent.ReviewEdited(
                generation = review.generation,
                text = boundedReviewText(value),
            ),
        )
    }

    /**
     * For a Review without context, a pending assist context is attached first and the method
     * returns, so the auto-commit check is skipped for that state. peek leaves the context in the
     * store, and the snapshot includes a screenshot only if the pending context has one.
     */
    internal fun handleReviewState(state: AssistantState) {
        if (state !is AssistantState.Review) return
        val pendingContext = AssistContextStore.global.peek()
        if (pendingContext != null && state.context == null) {
            controller.dispatch(
                AssistantEvent.ContextSelected(
                    generation = state.generation,
                    context = AssistContextStore.global.snapshot(includeScreenshot = pendingContext.hasScreenshot),
                ),
            )
            return
        }
        // A voice-confirmed review commits once per generation. If a CONFIRMED state for
        // generation 7 is seen twice, only the first sighting sets committedVoiceGeneration to 7
        // and commits.
        if (state.voiceStage == VoiceReviewStage.CONFIRMED &&
            committedVoiceGeneration != state.generation
        ) {
            committedVoiceGeneration = state.generation
            commitCurrentReview()
        }
    }

    /**
     * A pending turn takes priority: it is resumed and the shared content is dropped.
     */
    private fun handleSharedIntent(intent: Intent?) {
        if (intent == null) return
        val recoverable = chat.pendingTurn()
        if (recoverable != null) {
            controller.dispatch(AssistantEvent.ResumePending(recoverable))
            return
        }
        // linkedSetOf drops duplicate URIs and keeps first-seen order, so a URI present in both
        // EXTRA_STREAM and clipData is passed once.
        val urls = linkedSetOf<String>()
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
                .forEach { uri -> urls += uri.toString() }
        } else {
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { urls += it.toString() }
        }
        // Only the first four clip items are read; EXTRA_STREAM entries are not capped here.
        intent.clipData?.let { clip ->
            for (index in 0 until minOf(clip.itemCount, 4)) {
                clip.getItemAt(index)?.uri?.let { urls += it.toString() }
            }
        }
        // When the parser returns null, nothing is shown or dispatched.
        val review = ShareIntentParser.parse(
            action = intent.action,
            mimeType = intent.type,
            text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString(),
            uris = urls.toList(),
        ) ?: return
        // The app is shown in non-overlay mode before the shared review is dispatched.
        showApp(false)
        controller.dispatch(
            AssistantEvent.SharedReview(review.reviewText, review.context),
        )
    }

    /**
     * Switching destination closes any open conversation and timeline. History always reloads,
     * while Tools reloads without forcing.
     */
    private fun selectDestination(destination: AssistantDestination) {
        updateApp {
            it.copy(
                destination = destination,
                conversation = null,
                selectedTimelineTurnId = null,
            )
        }
        when (destination) {
            AssistantDestination.HISTORY -> refreshHistory()
            AssistantDestination.TOOLS -> refreshTools(force = false)
            AssistantDestination.ASSISTANT -> Unit
        }
    }

    /**
     * Always lands on the Assistant destination. overlay is true only for the start-listening
     * intent.
     */
    private fun showApp(overlay: Boolean) {
        mutableUi.value = mutableUi.value.copy(
            surface = AssistantSurface.APP,
            app = mutableUi.value.app.copy(
                overlay = overlay,
                destination = AssistantDestination.ASSISTANT,
            ),
        )
    }

    /**
     * Drops unsaved draft edits, then force-refreshes tools so the provider, model and phone-tool
     * data are current.
     */
    private fun showSettings() {
        draftSettings = savedSettings
        publishSettings()
        mutableUi.value = mutableUi.value.copy(surface = AssistantSurface.SETTINGS)
        refreshTools(force = true)
    }

    private fun showPairing() {
        mutableUi.value = mutableUi.value.copy(surface = AssistantSurface.PAIRING)
    }

    private fun closeSurface() {
        // Dismissing also clears settingsDialogKind, so an old dialog kind cannot apply to a later
        // choice.
        dismissDialog()
        mutableUi.value = mutableUi.value.copy(surface = AssistantSurface.APP)
    }

    private fun historyBack() {
        // With no selected id, a conversation load still in flight drops its result.
        selectedConversationId = null
        updateApp { it.copy(conversation = null, selectedTimelineTurnId = null) }
    }

    internal fun refreshAll(force: Boolean) {
        refreshHistory()
        refreshTools(force)
    }

    /**
     * Returns false when no session is stored, after dropping the adapters and the snapshot; this
     * path does not bump the request generations. With a session, adapters are reused while base
     * URL and device id stay the same, and all three are rebuilt on any change.
     */
    private fun ensureRemoteAdapters(): Boolean {
        val session = graph.tokenStore.load()
        if (session == null) {
            remoteIdentity = null
            historyAdapter = null
            providerAdapter = null
            capabilityAdapter = null
            capabilitySnapshot = null
            return false
        }
        // For base URL B and device id D the key is "B|D". A new device id or a new base URL gives
        // a new key and fresh adapters.
        val identity = "${session.baseUrl}|${session.credentials.deviceId}"
        if (identity == remoteIdentity) return true
        val api = SecondBrainApi(session)
        // The encrypted history cache is created per device id.
        historyAdapter = ServerHistoryAdapter(
            api = api,
            deviceId = session.credentials.deviceId,
            cache = EncryptedHistoryCache.create(
                context = graph.applicationContext,
                deviceId = session.credentials.deviceId,
            ),
        )
        providerAdapter = ServerProviderAdapter(api)
        capabilityAdapter = ServerCapabilityAdapter(api)
        remoteIdentity = identity
        return true
    }

    /**
     * Takes the next history generation and resets historyPageLoading, so a running load-more no
     * longer blocks new ones and its late result is dropped.
     */
    private fun refreshHistory() {
        val generation = ++historyRequestGeneration
        historyPageLoading = false
        updateApp { it.copy(history = HistoryUiState.Loading) }
        viewModelScope.launch {
            if (!ensureRemoteAdapters()) {
                updateApp {
                    it.copy(history = HistoryUiState.Error(HistoryErrorUi.AUTHENTICATION))
                }
                return@launch
            }
            // A missing adapter after a successful ensureRemoteAdapters shows UNKNOWN, but only
            // for the latest request.
            val adapter = historyAdapter ?: run {
                if (generation == historyRequestGeneration) {
                    updateApp { it.copy(history = HistoryUiState.Error(HistoryErrorUi.UNKNOWN)) }
                }
                return@launch
            }
            // The identity is captured before the suspending call. The result is applied only if
            // both the session identity and the generation are unchanged afterwards.
            val identity = remoteIdentity
            try {
                val page = adapter.refresh()
                if (remoteIdentity == identity && generation == historyRequestGeneration) {
                    historyPage = page
                    // An empty query clears any search filter the user had typed.
                    publishHistory("")
                }
            } catch (error: SecondBrainApiException) {
                if (remoteIdentity != identity || generation != historyRequestGeneration) return@launch
                updateApp { it.copy(history = HistoryUiState.Error(error.toHistoryError())) }
                // A revoked pairing also drops the adapters and revokes pairing locally.
                // clearRemoteAdapters bumps both generations, so other requests still in flight
                // are dropped too.
                if (error.failure == ApiFailure.PAIRING_REVOKED) {
                    clearRemoteAdapters()
                    pairing.revokeLocally()
                }
            } catch (_: Exception) {
                if (remoteIdentity == identity && generation == historyRequestGeneration) {
                    updateApp { it.copy(history = HistoryUiState.Error(HistoryErrorUi.UNKNOWN)) }
                }
            }
        }
    }

    /**
     * Does nothing for a missing or stale page, when there is no next cursor, or while another
     * load-more is running.
     */
    private fun loadMoreHistory() {
        val page = historyPage?.takeIf { !it.stale } ?: return
        val cursor = page.nextCursor ?: return
        if (historyPageLoading) return
        historyPageLoading = true
        val generation = ++historyRequestGeneration
        // Only a Content state shows the loading-more flag; any other history state is left as it
        // is.
        updateApp {
            val current = it.history as? HistoryUiState.Content
            it.copy(
                history = current?.copy(
                    loadingMore = true,
                    loadMoreFailed = false,
                ) ?: it.history,
            )
        }
        viewModelScope.launch {
            if (!ensureRemoteAdapters()) {
                if (generation == historyRequestGeneration) {
                    historyPageLoading = false
                    updateApp { it.copy(history = HistoryUiState.Error(HistoryErrorUi.AUTHENTICATION)) }
                }
                return@launch
            }
            val adapter = historyAdapter ?: run {
                if (generation == historyRequestGeneration) {
                    historyPageLoading = false
                    // Without an adapter, the current list stays and is marked as a failed
                    // load-more.
                    publishHistory(currentHistoryQuery(), loadMoreFailed = true)
                }
                return@launch
            }
            val identity = remoteIdentity
            try {
                // The next page replaces historyPage as returned by the adapter.
                val nextPage = adapter.refresh(cursor = cursor)
                if (remoteIdentity == identity && generation == historyRequestGeneration) {
                    historyPage = nextPage
                    historyPageLoading = false
                    publishHistory(currentHistoryQuery())
                }
            } catch (error: SecondBrainApiException) {
                if (remoteIdentity != identity || generation != historyRequestGeneration) return@launch
                historyPageLoading = false
                // A revoked pairing replaces the list with an authentication error. Other API
                // failures keep the list and set loadMoreFailed.
                if (error.failure == ApiFailure.PAIRING_REVOKED) {
                    updateApp { it.copy(history = HistoryUiState.Error(HistoryErrorUi.AUTHENTICATION)) }
                    clearRemoteAdapters()
                    pairing.revokeLocally()
                } else {
                    publishHistory(currentHistoryQuery(), loadMoreFailed = true)
                }
            } catch (_: Exception) {
                if (remoteIdentity == identity && generation == historyRequestGeneration) {
                    historyPageLoading = false
                    publishHistory(currentHistoryQuery(), loadMoreFailed = true)
                }
            }
        }
    }

    /**
     * The query is capped at 120 characters and filters the cached page locally, with no network
     * call.
     */
    private fun applyHistoryQuery(query: String) {
        publishHistory(query.take(120))
    }

    /**
     * Empty unless history is currently showing Content.
     */
    private fun currentHistoryQuery(): String =
        (uiState.value.app.history as? HistoryUiState.Content)?.query.orEmpty()

    /**
     * Matching is a case-insensitive substring test on title or preview. With no page the state is
     * Loading. With no conversations and a blank query it is Empty. Otherwise it is Content, so a
     * query that matches nothing still yields Content with an empty list. canLoadMore requires a
     * fresh page with a next cursor.
     */
    private fun publishHistory(query: String, loadMoreFailed: Boolean = false) {
        val page = historyPage
        val allSummaries = page?.conversations.orEmpty()
            .map { HistoryPresentationMapper.toUi(it) }
        val filtered = if (query.isBlank()) {
            allSummaries
        } else {
            allSummaries.filter {
                it.title.contains(query, ignoreCase = true) ||
                    it.preview.contains(query, ignoreCase = true)
            }
        }
        val state = when {
            page == null -> HistoryUiState.Loading
            allSummaries.isEmpty() && query.isBlank() -> HistoryUiState.Empty
            else -> HistoryUiState.Content(
                query = query,
                conversations = filtered,
                stale = page.stale,
                canLoadMore = !page.stale && page.nextCursor != null,
                loadingMore = historyPageLoading,
                loadMoreFailed = loadMoreFailed,
            )
        }
        updateApp { it.copy(history = state) }
    }

    /**
     * Unparseable ids are ignored. A result is shown only while this id is still selected, and it
     * is dropped if the session identity changed during the load.
     */
    private fun openConversation(rawId: String) {
        val id = ConversationId.parse(rawId) ?: return
        selectedConversationId = id
        updateApp { it.copy(conversation = ConversationUiState.Loading) }
        viewModelScope.launch {
            if (!ensureRemoteAdapters()) {
                if (selectedConversationId == id) {
                    updateApp {
                        it.copy(conversation = ConversationUiState.Error(HistoryErrorUi.AUTHENTICATION))
                    }
                }
                return@launch
            }
            val adapter = historyAdapter ?: return@launch
            val identity = remoteIdentity
            val history = try {
                adapter.loadConversation(id)
            } catch (error: SecondBrainApiException) {
                if (remoteIdentity != identity) return@launch
                if (selectedConversationId == id) {
                    updateApp {
                        it.copy(conversation = ConversationUiState.Error(error.toHistoryError()))
                    }
                }
                return@launch
            } catch (_: Exception) {
                if (remoteIdentity != identity) return@launch
                if (selectedConversationId == id) {
                    updateApp {
                        it.copy(
                            conversation = ConversationUiState.Error(HistoryErrorUi.UNKNOWN),
                        )
                    }
                }
                return@launch
            }
            if (remoteIdentity != identity) return@launch
            // The title comes from the cached page's summary when present, otherwise from a fixed
            // default.
            val summary = historyPage?.conversations.orEmpty()
                .firstOrNull { it.id == id }
            // A null history becomes an UNKNOWN error, and a history with no turns becomes Empty.
            val state = when {
                history == null -> ConversationUiState.Error(HistoryErrorUi.UNKNOWN)
                history.turns.isEmpty() -> ConversationUiState.Empty
                else -> ConversationUiState.Content(
                    summary?.title ?: "Konversation",
                    history.turns.map { HistoryPresentationMapper.toUi(it) },
                )
            }
            if (selectedConversationId == id) updateApp { it.copy(conversation = state) }
        }
    }

    /**
     * Sets tools to Loading and takes the next tools generation. force is passed to the capability
     * loader and to each catalog refresh.
     */
    private fun refreshTools(force: Boolean) {
        val generation = ++toolsRequestGeneration
        updateApp { it.copy(tools = ToolsUiState.Loading) }
        viewModelScope.launch {
            if (!ensureRemoteAdapters()) {
                if (generation == toolsRequestGeneration) {
                    updateApp { it.copy(tools = ToolsUiState.Error(ToolsErrorUi.AUTHENTICATION)) }
                }
                return@launch
            }
            val adapter = providerAdapter ?: run {
                if (generation == toolsRequestGeneration) {
                    updateApp { it.copy(tools = ToolsUiState.Error(ToolsErrorUi.UNKNOWN)) }
                }
                return@launch
            }
            val capabilities = capabilityAdapter ?: run {
                if (generation == toolsRequestGeneration) {
                    updateApp { it.copy(tools = ToolsUiState.Error(ToolsErrorUi.UNKNOWN)) }
                }
                return@launch
            }
            val identity = remoteIdentity
            try {
                // Provider and capability refreshes run concurrently. Inside supervisorScope, a
                // failure in either one is rethrown here by its await and reaches the catch blocks
                // below.
                val capabilitySnapshot = supervisorScope {
                    CapabilitySnapshotLoader(adapter, force, capabilities)(this)
                }
                // Checked again after the concurrent phase, so a superseded request does not start
                // catalog refreshes.
                if (remoteIdentity != identity || generation != toolsRequestGeneration) return@launch
                // Providers are read from the adapter's current value once the concurrent refresh
                // has finished.
                val providers = adapter.providers.value
                val catalogs = refreshProviderModelCatalogs(providers.map { it.provider }) { provider ->
                    refreshCatalog(adapter, provider, force)
                }
                if (remoteIdentity == identity && generation == toolsRequestGeneration) {
                    // The local capabilitySnapshot shadows the field, so the field is written
                    // through this@AssistantHostViewModel.
                    this@AssistantHostViewModel.capabilitySnapshot = capabilitySnapshot
                    modelCatalogs = catalogs
                    val inventory = ToolsPresentationMapper.toUi(
                        providers = providers,
                        phoneTools = capabilitySnapshot.phoneTools,
                        serverTools = capabilitySnapshot.serverTools,
                        modelCatalogs = catalogs,
                    )
                    updateApp {
                        it.copy(
                            tools = if (inventory.isEmpty()) {
                                ToolsUiState.Empty
                            } else {
                                ToolsUiState.Content(inventory)
                            },
                        )
                    }
                    publishSettings()
                }
            } catch (error: SecondBrainApiException) {
                if (remoteIdentity != identity || generation != toolsRequestGeneration) return@launch
                // The last known inventory is kept as stale data in the error state, or null when
                // it is empty. It is built before a revoked pairing clears the caches.
                val stale = currentToolInventory().takeIf { !it.isEmpty() }
                updateApp {
                    it.copy(tools = ToolsUiState.Error(error.toToolsError(), stale))
                }
                if (error.failure == ApiFailure.PAIRING_REVOKED) {
                    clearRemoteAdapters()
                    pairing.revokeLocally()
                }
            } catch (_: Exception) {
                if (remoteIdentity == identity && generation == toolsRequestGeneration) {
                    updateApp { it.copy(tools = ToolsUiState.Error(ToolsErrorUi.UNKNOWN)) }
                }
            }
        }
    }

    /**
     * Built from the cached providers, snapshot and catalogs; any missing part counts as empty.
     */
    private fun currentToolInventory(): ToolInventoryUi {
        val providers = providerAdapter?.providers?.value.orEmpty()
        return ToolsPresentationMapper.toUi(
            providers = providers,
            phoneTools = capabilitySnapshot?.phoneTools.orEmpty(),
            serverTools = capabilitySnapshot?.serverTools.orEmpty(),
            modelCatalogs = modelCatalogs,
        )
    }

    /**
     * Uses savedSettings rather than the draft. It is false while no capability snapshot is
     * loaded.
     */
    private fun selectedProviderHasPhoneTools(): Boolean {
        val provider = providerId(savedSettings.provider)
        return capabilitySnapshot?.phoneTools.orEmpty().any {
            it.provider == provider && it.availability == CapabilityAvailability.AVAILABLE
        }
    }

    /**
     * Opens a text dialog prefilled with the draft origin; confirmDialog validates the text.
     */
    private fun editServer() {
        settingsDialogKind = SettingsDialogKind.SERVER
        setDialog(SettingsDialogUi.TextInput("Second Brain-server", draftSettings.serverOrigin))
    }

    /**
     * Offers the four known providers in a fixed order, with wire ids as option ids; UNKNOWN is
     * never offered.
     */
    private fun selectProvider() {
        settingsDialogKind = SettingsDialogKind.PROVIDER
        val providers = providerAdapter?.providers?.value.orEmpty().associateBy { it.provider }
        setDialog(
            SettingsDialogUi.Choices(
                title = "Välj leverantör",
                options = listOf(
                    ProviderId.CODEX,
                    ProviderId.CLAUDE,
                    ProviderId.COPILOT,
                    ProviderId.OPENCODE,
                ).map { id ->
                    val record = providers[id]
                    // Only the first matching problem is shown. An exhausted quota wins over
                    // denied access, which wins over denied authentication, and a provider with no
                    // record gets no suffix.
                    val status = record?.let {
                        when {
                            it.quota == QuotaState.EXHAUSTED -> " · kvot slut"
                            it.access == OperationalAccess.DENIED -> " · saknar åtkomst"
                            it.authentication == AuthenticationState.DENIED -> " · inloggning krävs"
                            else -> ""
                        }
                    }.orEmpty()
                    SettingsChoiceOption(providerWire(id), providerLabel(id) + status)
                },
                selectedId = draftSettings.provider,
            ),
        )
    }

    /**
     * Fails fast for an unknown provider or a missing session. Otherwise the model list is fetched
     * with force before the dialog opens, and the dialog kind is set only after the list has
     * arrived.
     */
    private fun selectModel() {
        val provider = providerId(draftSettings.provider)
        if (provider == ProviderId.UNKNOWN || !ensureRemoteAdapters()) {
            setSettingsFailure(SettingsFailure.MODELS_UNAVAILABLE)
            return
        }
        viewModelScope.launch {
            val adapter = providerAdapter ?: return@launch
            val identity = remoteIdentity
            try {
                val catalog = adapter.refreshModels(provider, force = true)
                if (remoteIdentity != identity) return@launch
                // The fetched catalog is cached so selectEffort can list the chosen model's
                // efforts.
                modelCatalogs = modelCatalogs + (provider to catalog)
                settingsDialogKind = SettingsDialogKind.MODEL
                setDialog(
                    SettingsDialogUi.Choices(
                        title = "Välj modell",
                        options = listOf(
                            SettingsChoiceOption("", "Standardmodell"),
                        ) + catalog.models.map {
                            SettingsChoiceOption(it.id.value, it.label.value)
                        },
                        selectedId = draftSettings.model,
                    ),
                )
            } catch (_: Exception) {
                if (remoteIdentity != identity) return@launch
                setSettingsFailure(SettingsFailure.MODELS_UNAVAILABLE)
            }
        }
    }

    /**
     * Efforts come only from the cached catalog. When draft.model is null or not cached, no model
     * matches and only the inherit option is offered.
     */
    private fun selectEffort() {
        settingsDialogKind = SettingsDialogKind.EFFORT
        val provider = providerId(draftSettings.provider)
        val model = modelCatalogs[provider]?.models?.firstOrNull { it.id.value == draftSettings.model }
        setDialog(
            SettingsDialogUi.Choices(
                title = "Välj tankeaansträngning",
                options = buildList {
                    // The empty id clears the effort to null in applyDialogChoice.
                    add(SettingsChoiceOption("", "Ärv modellens standard"))
                    model?.efforts.orEmpty().forEach { effort ->
                        val wire = effort.wire
                        add(SettingsChoiceOption(wire, effortLabel(wire)))
                    }
                },
                selectedId = draftSettings.effort,
            ),
        )
    }

    /**
     * The ids "fast", "quality" and "server" are decoded again by applyDialogChoice's STT branch.
     */
    private fun selectStt() {
        settingsDialogKind = SettingsDialogKind.STT
        setDialog(
            SettingsDialogUi.Choices(
                title = "Välj taligenkänning",
                options = listOf(
                    SettingsChoiceOption("fast", "Lokal KBLab Base · snabb"),
                    SettingsChoiceOption("quality", "Lokal KBLab Small · noggrann"),
                    SettingsChoiceOption("server", "Second Brain Whisper · server"),
                ),
                selectedId = when {
                    draftSettings.voice.sttEngine == SttEngine.SERVER -> "server"
                    draftSettings.voice.modelTier == LocalModelTier.QUALITY -> "quality"
                    else -> "fast"
                },
            ),
        )
    }

    /**
     * Installed engines are discovered each time the dialog opens and remembered so that ttsLabel
     * can name them later.
     */
    private fun selectTts() {
        settingsDialogKind = SettingsDialogKind.TTS
        val installed = AndroidTtsCatalog(graph.applicationContext).discover()
        AndroidTtsCatalogLabel.remember(installed)
        // distinctBy keeps the first entry per id, so a fixed option wins over an installed engine
        // with the same id.
        setDialog(
            SettingsDialogUi.Choices(
                title = "Välj uppläsning",
                options = (
                    listOf(
                        SettingsChoiceOption("server", "Second Brain · svensk neural serverröst"),
                        SettingsChoiceOption("builtin", "Lisa neural · Android lokal reserv"),
                        SettingsChoiceOption("auto", "Auto · Samsung/system först"),
                    ) + installed.map { SettingsChoiceOption(it.packageName, it.label) }
                    ).distinctBy { it.id },
                selectedId = draftSettings.ttsMode,
            ),
        )
    }

    /**
     * The open dialog's kind decides which draft field receives the id. SERVER, INFO and no open
     * dialog ignore the id, and the dialog is closed in every case.
     */
    private fun applyDialogChoice(id: String) {
        when (settingsDialogKind) {
            SettingsDialogKind.PROVIDER -> updateDraft { it.copy(provider = id) }
            // A blank id clears model or effort to null, meaning the defaults.
            SettingsDialogKind.MODEL ->
                updateDraft { it.copy(model = id.takeIf { value -> value.isNotBlank() }) }
            SettingsDialogKind.EFFORT ->
                updateDraft { it.copy(effort = id.takeIf { value -> value.isNotBlank() }) }
            // Choosing server changes only the engine and leaves modelTier as it was. Any id other
            // than "server" or "quality" picks the fast local tier.
            SettingsDialogKind.STT -> updateDraft {
                it.copy(
                    voice = when (id) {
                        "server" -> it.voice.copy(sttEngine = SttEngine.SERVER)
                        "quality" -> it.voice.copy(
                            sttEngine = SttEngine.LOCAL,
                            modelTier = LocalModelTier.QUALITY,
                        )
                        else -> it.voice.copy(
                            sttEngine = SttEngine.LOCAL,
                            modelTier = LocalModelTier.FAST,
                        )
                    },
                )
            }
            SettingsDialogKind.TTS -> updateDraft { it.copy(ttsMode = id) }
            else -> Unit
        }
        dismissDialog()
    }

    /**
     * Only a text dialog accepts text, capped at 300 characters.
     */
    private fun updateDialogText(value: String) {
        val dialog = uiState.value.settings.dialog as? SettingsDialogUi.TextInput ?: return
        setDialog(dialog.copy(value = value.take(300)))
    }

    /**
     * For the server dialog, an origin that fails normalization shows INVALID_SERVER and keeps the
     * dialog open. A valid origin goes into the draft in normalized form and is persisted only by
     * saveSettings.
     */
    private fun confirmDialog() {
        val dialog = uiState.value.settings.dialog as? SettingsDialogUi.TextInput ?: return
        if (settingsDialogKind == SettingsDialogKind.SERVER) {
            val origin = runCatching { normalizeHttpsOrigin(dialog.value) }.getOrElse {
                setSettingsFailure(SettingsFailure.INVALID_SERVER)
                return
            }
            updateDraft { it.copy(serverOrigin = origin) }
        }
        dismissDialog()
    }

    private fun dismissDialog() {
        settingsDialogKind = null
        setDialog(null)
    }

    /**
     * The INFO kind makes applyDialogChoice ignore any choice while the message is shown.
     */
    internal fun showInformation(title: String, message: String) {
        settingsDialogKind = SettingsDialogKind.INFO
        setDialog(SettingsDialogUi.Information(title, message))
    }

    private fun setDialog(dialog: SettingsDialogUi?) {
        mutableUi.value = mutableUi.value.copy(
            settings = mutableUi.value.settings.copy(dialog = dialog),
        )
    }

    private fun setSettingsFailure(failure: SettingsFailure) {
        mutableUi.value = mutableUi.value.copy(
            settings = mutableUi.value.settings.copy(failure = failure),
        )
    }

    /**
     * Changes only the draft and republishes the labels; nothing is persisted until saveSettings.
     */
    private fun updateDraft(change: (AssistantSettings) -> AssistantSettings) {
        draftSettings = change(draftSettings)
        publishSettings()
    }

    /**
     * Saves the draft as it stood when the call started, so edits made during the save are not
     * part of this request.
     */
    private fun saveSettings() {
        val requested = draftSettings
        mutableUi.value = mutableUi.value.copy(
            settings = mutableUi.value.settings.copy(saving = true, failure = null),
        )
        // Normalization, the origin boundary and persistence run on IO; the result is applied back
        // on Main.
        viewModelScope.launch(Dispatchers.IO) {
            val previous = savedSettings
            // ServerOriginBoundary receives the drain, discard, reset, token-clearing and resume
            // steps as lambdas.
            val boundary = ServerOriginBoundary(
                { drainForOriginChange() },
                { discardPendingChat() },
                { resetConversations() },
                { clearSecureTokens(graph.tokenStore) },
                { resumeChatAfterOriginChange(chat) },
            )
            // These are set inside runCatching: originChanged tells the failure path that an origin
            // change was attempted, boundaryPrepared tells the success path that the boundary was prepared.
            var originChanged = false
            var boundaryPrepared = false
            val result = runCatching {
                val normalizedOrigin = normalizeHttpsOrigin(requested.serverOrigin)
                // The comparison uses the normalized new origin. originChanged is set before
                // prepare, so it stays true if prepare throws, and the failure path still clears
                // adapters and revokes pairing.
                originChanged = previous.serverOrigin != normalizedOrigin
                boundaryPrepared = boundary.prepare(previous.serverOrigin, normalizedOrigin)
                // Persists the draft with the normalized origin; save's return value becomes
                // savedSettings.
                graph.settings.save(requested.copy(serverOrigin = normalizedOrigin))
            }
            withContext(Dispatchers.Main) {
                // Keeps the normalized settings that save returned, i.e. what was actually
                // persisted, and drops the adapters on an origin change.
                applySaveResult(result, originChanged, boundaryPrepared)
                result.onSuccess {
                    // Prepares the local model for the tier that was just saved.
                    LocalVoiceRuntime.prepareAsync(
                        graph.applicationContext,
                        savedSettings.voice.modelTier,
                    )
                    // Only a changed origin forces a full reload against the new server.
                    if (originChanged) {
                        refreshAll(force = true)
                    }
                }.onFailure {
                    // Replaces the SAVE_FAILED that applySaveResult has just set: an
                    // IllegalArgumentException is shown as INVALID_SERVER instead.
                    mutableUi.value = mutableUi.value.copy(
                        settings = mutableUi.value.settings.copy(
                            saving = false,
                            failure = if (it is IllegalArgumentException) {
                                SettingsFailure.INVALID_SERVER
                            } else {
                                SettingsFailure.SAVE_FAILED
                            },
                        ),
                    )
                }
            }
        }
    }

    /**
     * Progress is published from the IO thread, and StateFlow accepts writes from any thread. A
     * download failure shows an information dialog; the final publishSettings reads
     * neuralVoice.state(), so the Lisa state shown reflects the outcome.
     */
    private fun installLisa() {
        // Shows the voice as downloading at zero progress before any work starts.
        mutableUi.value = mutableUi.value.copy(
            settings = mutableUi.value.settings.copy(
                lisaVoice = LisaVoiceUi.DOWNLOADING,
                lisaProgress = 0,
            ),
        )
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                neuralVoice.ensureReady { progress ->
                    mutableUi.value = mutableUi.value.copy(
                        settings = mutableUi.value.settings.copy(
                            lisaVoice = LisaVoiceUi.DOWNLOADING,
                            lisaProgress = progress,
                        ),
                    )
                }
            }
            withContext(Dispatchers.Main) {
                // Progress is cleared first, and then LisaInstallObserver handles the result.
                mutableUi.value = mutableUi.value.copy(
                    settings = mutableUi.value.settings.copy(lisaProgress = null),
                )
                LisaInstallObserver(result, this@AssistantHostViewModel)()
            }
        }
    }

    /**
     * Uses draftSettings, so the preview plays the voice chosen on screen even before it is saved.
     * Failures republish settings and show an information dialog.
     */
    private fun previewVoice() {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // neuralVoice.ready() is asked in every mode, but only the builtin path uses its
                // result.
                val voice = neuralVoice.ready()
                if (draftSettings.ttsMode == "server") {
                    // Server mode synthesizes through the stored tokens at the draft speech rate.
                    val audio = SecondBrainSpeechAudioSource(graph.tokenStore).synthesize(
                        "Hej! Så här låter Second Brain med svensk neural serverröst.",
                        draftSettings.ttsRate,
                    )
                    val samples = audio.toFloatSamples()
                    // Raw and decoded samples are wiped once playback no longer needs them.
                    audio.pcm16le.fill(0)
                    try {
                        AndroidFloatPcmPlayer().use { player ->
                            player.play(NeuralPcm(samples, audio.sampleRate)) { true }
                        }
                    } finally {
                        samples.fill(0f)
                    }
                } else if (draftSettings.ttsMode == "builtin" && voice != null) {
                    SherpaNeuralSynthesizer(voice).use { synthesizer ->
                        AndroidFloatPcmPlayer().use { player ->
                            val pcm = synthesizer.synthesize(
                                "Hej! Så här låter Second Brain med Lisa.",
                                draftSettings.ttsRate,
                            ) { true }
                            // A null synthesis result plays nothing.
                            pcm?.let { player.play(it) { true } }
                        }
                    }
                } else {
                    // Every other mode, including builtin without a ready voice, uses the
                    // preferred system speech port.
                    systemSpeech.speak(
                        Long.MIN_VALUE,
                        SessionText.of("Hej! Så här låter Second Brain med telefonens lokala röst."),
                    ) { }
                }
            }
            // A successful preview does nothing further; only a failure republishes settings and
            // reports the error.
            if (result.isFailure) {
                withContext(Dispatchers.Main) {
                    publishSettings()
                    PreviewVoiceErrorReporter(this@AssistantHostViewModel)()
                }
            }
        }
    }

    /**
     * Shows a checking message at once, runs UpdateCheckOutcome on IO, then replaces the message
     * with one text per result. The when covers every SignedUpdateResult.
     */
    private fun checkForUpdates() {
        showInformation("Säker uppdatering", "Kontrollerar det signerade manifestet …")
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                UpdateCheckOutcome(this@AssistantHostViewModel)()
            }
            result.onSuccess { outcome ->
                showInformation(
                    "Säker uppdatering",
                    when (outcome) {
                        SignedUpdateResult.CURRENT ->
                            "Du har redan den senaste verifierade versionen."
                        SignedUpdateResult.INSTALLER_OPENED ->
                            "Uppdateringen är verifierad. Bekräfta installationen i Android."
                        SignedUpdateResult.UNKNOWN_SOURCES_SETTINGS_OPENED ->
                            "Tillåt installationer från Second Brain och tryck sedan på Uppdateringar igen."
                        SignedUpdateResult.UNSUPPORTED_MIGRATION ->
                            "Den här versionen är för gammal för en säker direktuppdatering."
                        SignedUpdateResult.INVALID_SIGNATURE ->
                            "Manifestets signatur kunde inte verifieras. Ingen APK hämtades."
                    },
                )
            }.onFailure {
                // Any failure reports that no installation was started.
                showInformation(
                    "Uppdateringen misslyckades",
                    "Ingen installation startades. Kontrollera anslutningen och försök igen.",
                )
            }
        }
    }

    /**
     * Invalidates the chat port, clears tokens and stored conversations, revokes pairing and drops
     * the adapters, and only then resumes the chat port. History and tools are then set to
     * authentication errors.
     */
    private fun unpair() {
        chat.invalidateForUnpair()
        graph.tokenStore.clear()
        controller.dispatch(AssistantEvent.NewConversation)
        graph.conversations.reset()
        pairing.revokeLocally()
        clearRemoteAdapters()
        chat.resumeAfterOriginChange()
        updateApp {
            it.copy(
                history = HistoryUiState.Error(HistoryErrorUi.AUTHENTICATION),
                tools = ToolsUiState.Error(ToolsErrorUi.AUTHENTICATION),
            )
        }
    }

    /**
     * Bumping both generations makes every history and tools request still in flight drop its
     * result. All cached remote data is discarded as well.
     */
    internal fun clearRemoteAdapters() {
        historyRequestGeneration += 1
        historyPageLoading = false
        toolsRequestGeneration += 1
        remoteIdentity = null
        historyAdapter = null
        providerAdapter = null
        capabilityAdapter = null
        capabilitySnapshot = null
        historyPage = null
        modelCatalogs = emptyMap()
    }

    private fun launchExternal(intent: Intent) {
        viewModelScope.launch { graph.activityGateway.startActivity(intent) }
    }

    internal fun publishAssistant(state: AssistantState) {
        var assistant = state.toAssistantUiState()
        // While a turn is being sent, the latest activity status replaces the generic status text.
        if (state is AssistantState.Sending && !activityStatus.isNullOrBlank()) {
            // activityStatus is @Volatile and can be cleared between the check and this read, so
            // the elvis falls back to the generic headline.
            assistant = assistant.copy(headline = activityStatus ?: assistant.headline)
        }
        updateApp {
            it.copy(
                assistant = assistant,
            )
        }
    }

    /**
     * Rebuilds the labels from draftSettings while keeping the saving flag, failure, Lisa progress
     * and dialog already shown.
     */
    internal fun publishSettings() {
        mutableUi.value = uiState.value.copy(
            settings = settingsUi(
                pairingState = uiState.value.pairing,
                existing = uiState.value.settings,
            ),
        )
    }

    /**
     * With no existing state, saving is false and failure, progress and dialog are null. For
     * example, effort "xhigh" is shown as "Max", and a null model or effort shows the default
     * texts.
     */
    internal fun settingsUi(
        pairingState: PairingState,
        existing: SettingsUiState?,
    ): SettingsUiState =
        SettingsUiState(
            pairing = pairingState,
            serverOrigin = draftSettings.serverOrigin,
            provider = providerLabel(providerId(draftSettings.provider)),
            model = draftSettings.model ?: "Standardmodell",
            effort = draftSettings.effort?.let(::effortLabel) ?: "Ärv modellens standard",
            speechToText = sttLabel(draftSettings),
            textToSpeech = ttsLabel(draftSettings),
            speakAnswers = draftSettings.speakAnswers,
            followUp = draftSettings.followUp,
            allowWhileLocked = draftSettings.allowWhileLocked,
            versionLabel = appVersion(),
            saving = existing?.saving == true,
            failure = existing?.failure,
            lisaVoice = neuralVoice.state().toLisaUi(),
            lisaProgress = existing?.lisaProgress,
            dialog = existing?.dialog,
        )

    /**
     * Replaces only the app part of the UI state.
     */
    private fun updateApp(change: (AssistantAppUiState) -> AssistantAppUiState) {
        val current = mutableUi.value
        mutableUi.value = current.copy(app = change(current.app))
    }

    /**
     * Any failure or a blank version name yields "1.0".
     */
    private fun appVersion(): String =
        runCatching {
            graph.applicationContext.packageManager
                .getPackageInfo(graph.applicationContext.packageName, 0).versionName
        }.getOrNull().orEmpty().ifBlank { "1.0" }

    /**
     * Closes the pairing port, the controller and every port, with the audio session last. It then
     * swaps the status sink for a no-op so the gateway stops calling into this view model.
     */
    override fun onCleared() {
        pairing.close()
        controller.close()
        capture.close()
        outbox.close()
        chat.close()
        serverSpeech.close()
        neuralSpeech.close()
        systemSpeech.close()
        autoLisaSpeech.close()
        remainingSystemSpeech.close()
        audioSession.close()
        graph.activityGateway.setStatusSink {}
        super.onCleared()
    }

    /**
     * INFO marks information dialogs, for which choices are ignored.
     */
    private enum class SettingsDialogKind {
        SERVER,
        PROVIDER,
        MODEL,
        EFFORT,
        STT,
        TTS,
        INFO,
    }
}
