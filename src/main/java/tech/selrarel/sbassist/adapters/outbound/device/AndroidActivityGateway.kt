package tech.selrarel.sbassist.adapters.outbound.device

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Bridges device actions to Android. Permission requests, keyguard dismissal and
// `startActivity` all go through the currently attached host Activity. Each `attach()` mints a
// new, increasing host token; callbacks check that token before acting, so a replaced host never
// receives another host's work. There is no timeout.

class AndroidActivityGateway(context: Context) : DeviceActions.Bridge {
    @Volatile private var host: Host? = null
    private val app = context.applicationContext
    private val ids = AtomicLong(0)
    private val lock = Any()
    // Tracks pending permission requests per host token.
    private val permissionRegistry = GenerationScopedPermissionRegistry()

    /** Attaches a new host and mints its unique identity token (monotonic; never reused). */
    fun attach(activity: ComponentActivity, requestPermissions: (Array<String>) -> Unit): Long {
        // incrementAndGet makes the first token 1, so 0 is never issued, and tokens from
        // concurrent attaches stay distinct.
        val token = ids.incrementAndGet()
        synchronized(lock) { host = Host(token, WeakReference(activity), requestPermissions) }
        permissionRegistry.attach(token)
        return token
    }
    /** Clears only the host that owns [token]. A stale token is a no-op. */
    fun detach(token: Long) {
        synchronized(lock) {
            val current = host
            // A late detach from a replaced host must not clear its successor.
            if (current == null || current.token != token) return
            host = null
        }
        permissionRegistry.detach(token)
    }
    fun onPermissionsResult(hostToken: Long, results: Map<String, Boolean>) {
        permissionRegistry.resolve(hostToken, results)
    }
    fun setStatusSink(sink: (String) -> Unit) { this.statusSink = sink }

    /** Finishes the currently attached host Activity, if any. */
    fun finishHost() {
        // The Activity is weakly held; once it has been collected there is nothing to finish.
        val activity = host?.activity?.get() ?: return
        activity.runOnUiThread { if (!activity.isFinishing) activity.finish() }
    }

    // --- DeviceActions.Bridge -------------------------------------------------------------

    override suspend fun ensurePermissions(permissions: Array<String>): Boolean {
        // An empty request counts as granted and never touches the host.
        val wanted = permissions.distinct().toSet()
        if (wanted.isEmpty()) return true
        val missing = wanted.filter {
            app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }.toSet()
        if (missing.isEmpty()) return true
        return suspendCancellableCoroutine { k ->
            val owner = host
            val activity = owner?.activity?.get()
            // No live host: deny without launching anything.
            if (owner == null || activity == null || activity.isFinishing) { k.resume(false); return@suspendCancellableCoroutine }
            val request = permissionRegistry.begin(owner.token, missing) { granted ->
                // Resume only while the caller is still waiting.
                if (k.isActive) k.resume(granted)
            }
            if (request == null) {
                // The registry refused the request; deny without launching.
                k.resume(false); return@suspendCancellableCoroutine
            }
            k.invokeOnCancellation { permissionRegistry.cancel(request) }
            // Launch on the UI thread only if the caller still waits and the same host is attached;
            // otherwise, or if the launch throws, drop the request.
            activity.runOnUiThread {
                val launched = try {
                    // The host may have changed between posting and running, so the caller and
                    // token are checked again here.
                    if (!k.isActive || host?.token != owner.token) false
                    else { owner.requestPermissions(missing.toTypedArray()); true }
                } catch (e: Throwable) {
                    false
                }
                // A request that never reached the system is dropped from the registry instead of
                // waiting for a result that cannot arrive.
                if (!launched) permissionRegistry.cancel(request)
            }
        }
    }

    /** Asks the user to dismiss the keyguard unless [allowWhileLocked] is set or the device is unlocked. */
    suspend fun ensureUnlocked(allowWhileLocked: Boolean): Boolean {
        if (allowWhileLocked) return true
        val owner = host ?: return false
        val activity = owner.activity.get() ?: return false
        // With no KeyguardManager service, the device is treated as unlocked.
        val km = app.getSystemService(KeyguardManager::class.java) ?: return true
        if (!km.isKeyguardLocked) return true
        return suspendCancellableCoroutine { k ->
            // Dismissal is requested on the UI thread; success only counts if the same host is still attached.
            activity.runOnUiThread {
                // The caller is still resumed with false when the host was replaced before
                // dismissal started.
                if (!k.isActive || host?.token != owner.token) { if (k.isActive) k.resume(false); return@runOnUiThread }
                km.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {
                    // A host replaced while dismissal was pending resumes the caller with false.
                    override fun onDismissSucceeded() {
                        if (k.isActive) k.resume(host?.token == owner.token)
                    }
                    override fun onDismissCancelled() { if (k.isActive) k.resume(false) }
                    override fun onDismissError() { if (k.isActive) k.resume(false) }
                })
            }
        }
    }

    override suspend fun ensureSensitiveActionUnlocked(): Boolean = ensureUnlocked(allowWhileLocked = false)

    /**
     * Main.immediate runs inline when already on the main thread; Activity starts happen on the
     * main thread.
     */
    override suspend fun startActivity(intent: Intent): Boolean = withContext(Dispatchers.Main.immediate) {
        val activity = host?.activity?.get()
        try {
            if (activity != null && !activity.isFinishing) activity.startActivity(intent)
            else app.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) { false }
    }

    /**
     * Status text is cut to its first 80 characters.
     */
    override fun status(text: String) { statusSink(text.take(80)) }

    private data class Host(
        val token: Long,
        val activity: WeakReference<ComponentActivity>,
        val requestPermissions: (Array<String>) -> Unit,
    )

    /**
     * Volatile because it may be set and read on different threads; the default drops status text.
     */
    @Volatile private var statusSink: (String) -> Unit = {}
}
