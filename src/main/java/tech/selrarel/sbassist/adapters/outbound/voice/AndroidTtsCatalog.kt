/*
 * Lists installed packages with a service that answers the Text-to-Speech service intent and turns
 * them into engine candidates. discover asks the package manager with the overload that fits the
 * running API level and builds one raw record per resolved service. It then hands the records to
 * map, which drops blank package names, keeps one entry per package and marks the one matching the
 * given default.
 */
package tech.selrarel.sbassist.adapters.outbound.voice

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import tech.selrarel.sbassist.domain.voice.TtsEngineCandidate

/**
 * Queries installed engines that expose the Android Text-to-Speech service.
 */
class AndroidTtsCatalog(context: Context) {
    private val packageManager = context.applicationContext.packageManager

    fun discover(defaultPackage: String? = null): List<TtsEngineCandidate> {
        val intent = Intent("android.intent.action.TTS_SERVICE")
        @Suppress("DEPRECATION")
        val services = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentServices(
                intent,
                PackageManager.ResolveInfoFlags.of(
                    PackageManager.MATCH_ALL.toLong()
                )
            )
        } else {
            packageManager.queryIntentServices(intent, PackageManager.MATCH_ALL)
        }
        return services.mapNotNull { info ->
            val packageName = info.serviceInfo?.packageName ?: return@mapNotNull null
            AndroidTtsEngineRecord(
                packageName = packageName,
                label = info.loadLabel(packageManager)?.toString()?.trim().orEmpty().ifEmpty {
                    packageName
                }
            )
        }.let { records -> map(records, defaultPackage) }
    }

    companion object {
        internal fun map(
            records: Collection<AndroidTtsEngineRecord>,
            defaultPackage: String?
        ): List<TtsEngineCandidate> {
            return records.asSequence()
                .filter { it.packageName.isNotBlank() }
                .distinctBy { it.packageName }
                .map { record ->
                    TtsEngineCandidate(
                        packageName = record.packageName,
                        label = record.label.ifBlank { record.packageName },
                        isSystemDefault = record.packageName == defaultPackage
                    )
                }
                .toList()
        }
    }
}
