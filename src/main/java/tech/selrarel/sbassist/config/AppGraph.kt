package tech.selrarel.sbassist.config

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import tech.selrarel.sbassist.LocalVoiceRuntime
import tech.selrarel.sbassist.RuntimePolicy
import tech.selrarel.sbassist.adapters.outbound.SessionConversationRepository
import tech.selrarel.sbassist.adapters.outbound.device.AndroidActivityGateway
import tech.selrarel.sbassist.adapters.outbound.persistence.AndroidSettingsRepository
import tech.selrarel.sbassist.adapters.outbound.persistence.EncryptedConversationRepository
import tech.selrarel.sbassist.adapters.outbound.update.SignedUpdateAdapter
import tech.selrarel.sbassist.auth.SecureTokenStore

/**
 * Creates the app's real classes once per process. The activity and the voice-interaction
 * service share this instance, so both see the same settings and activity gateway.
 */
internal class AppGraph private constructor(val applicationContext: Context) {
    val settings = AndroidSettingsRepository(applicationContext)
    val tokenStore: SecureTokenStore = SecureTokenStore.create(applicationContext)
    val conversations: SessionConversationRepository = EncryptedConversationRepository(applicationContext)
    val activityGateway = AndroidActivityGateway(applicationContext)
    val updates by lazy { SignedUpdateAdapter(applicationContext) }
    val viewModelFactory: ViewModelProvider.Factory = viewModelFactory {
        initializer { AssistantHostViewModel(this@AppGraph) }
    }

    fun onTrimMemory(level: Int) {
        if (RuntimePolicy.releaseModelForTrimLevel(level)) LocalVoiceRuntime.release()
    }

    companion object {
        @Volatile
        private var instance: AppGraph? = null

        fun get(context: Context): AppGraph = instance ?: synchronized(this) {
            instance ?: AppGraph(context.applicationContext).also { instance = it }
        }
    }
}
