/*
 * Connects the single activity's lifecycle to a shared view model and an activity gateway, both
 * taken from the app graph. On creation it attaches itself to the gateway and keeps the returned
 * token, which later routes permission results and detaches the activity. Window behaviour follows
 * view model state: the show-over-lock-screen setting tracks the showOverKeyguard flow, and the
 * keep-screen-on flag follows the assistant status. Back presses, intents and resumes are
 * forwarded to the view model, and back finishes the activity only when the view model reports it
 * did not handle the press.
 */
package tech.selrarel.sbassist

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import tech.selrarel.sbassist.config.AppGraph
import tech.selrarel.sbassist.config.AssistantHostViewModel
import tech.selrarel.sbassist.config.KeepAwakePolicy
import tech.selrarel.sbassist.presentation.AssistantHostRoot
import tech.selrarel.sbassist.presentation.theme.AuroraTheme

/**
 * Single activity hosting the assistant UI. New intents are forwarded to
 * [AssistantHostViewModel.handleIntent].
 */
class MainActivity : ComponentActivity() {
    /**
     * Lazy, so the graph is resolved on first use, after the application context is available, not
     * at construction.
     */
    private val graph by lazy { AppGraph.get(applicationContext) }
    private val host: AssistantHostViewModel by viewModels { graph.viewModelFactory }

    /**
     * Zero before attach and after destroy; the permission callback sends whatever value is
     * current.
     */
    private var activityHostToken: Long = 0L
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grantedResult -> graph.activityGateway.onPermissionsResult(activityHostToken, grantedResult) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set once before the content is built so the first frame already has the correct
        // lock-screen behaviour.
        setShowWhenLocked(host.showOverKeyguard.value)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        activityHostToken = graph.activityGateway.attach(this) { permissions -> permissionLauncher.launch(permissions) }

        lifecycleScope.launch {
            host.showOverKeyguard.collect { enabled -> setShowWhenLocked(enabled) }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val handled = host.handleBack()
                    if (!handled) finish()
                }
            },
        )

        setContent {
            val state by host.uiState.collectAsStateWithLifecycle()
            val shouldKeepScreenOn = KeepAwakePolicy.shouldKeepScreenOn(state.app.assistant.status)

            // Keyed on the boolean, so the window flag is changed only when the policy result
            // flips.
            LaunchedEffect(shouldKeepScreenOn) {
                if (shouldKeepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            AuroraTheme {
                AssistantHostRoot(state = state, onEvent = host::dispatch)
            }
        }

        // Skipped on recreation, such as after a rotation, so the launch intent is not handled a
        // second time.
        if (savedInstanceState == null) {
            host.handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent so later reads see the newest intent, not the one that first launched
        // the activity.
        setIntent(intent)
        host.handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        host.onResume()
    }

    override fun onDestroy() {
        // Cleared and detached before super so the gateway never keeps a destroyed activity.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        graph.activityGateway.detach(activityHostToken)
        activityHostToken = 0L
        super.onDestroy()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        graph.onTrimMemory(level)
    }
}
