package tech.selrarel.sbassist

import android.content.Context
import android.os.Build
import android.os.PowerManager

/** Decides on local model use from thermal state and memory trim level. */
internal object RuntimePolicy {
    /**
     * Local use continues through status 3 and stops at 4 or above.
     */
    private const val THERMAL_SEVERE = 4
    // Power-save mode does not affect local use; only a trim level at or above this
    // releases the model.
    private const val TRIM_RUNNING_LOW = 10

    fun shouldUseLocal(
        modelReady: Boolean,
        thermalStatus: Int,
        powerSave: Boolean,
    ): Boolean = modelReady && thermalStatus < THERMAL_SEVERE

    fun releaseModelForTrimLevel(level: Int): Boolean = level >= TRIM_RUNNING_LOW

    fun thermalStatus(context: Context): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Before API 29, or without the service, status 0 keeps local use allowed.
            context.getSystemService(PowerManager::class.java)?.currentThermalStatus ?: 0
        } else {
            0
        }

    fun powerSave(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
}
