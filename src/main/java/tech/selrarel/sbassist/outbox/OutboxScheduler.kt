/*
 * Queues one WorkManager delivery job per outbox operation, passing the id as input data and
 * waiting for a network connection; scheduleAllPending re-queues every id the encrypted store
 * reports as pending.
 */
package tech.selrarel.sbassist.outbox

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import tech.selrarel.sbassist.domain.assistant.OperationId
import java.util.concurrent.TimeUnit

class OutboxScheduler(private val context: Context) {
    fun schedule(operationId: OperationId) {
        // The exponential backoff starting at 10 seconds applies when the worker returns a retry
        // result.
        val request = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putString(OutboxWorker.KEY_OPERATION_ID, operationId.value)
                    .build(),
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .addTag(TAG)
            .build()
        // KEEP with a per-id unique name means scheduling an id that already has queued or running
        // work adds nothing.
        WorkManager
            .getInstance(context.applicationContext)
            .enqueueUniqueWork(
                UNIQUE_PREFIX + operationId.value,
                ExistingWorkPolicy.KEEP,
                request,
            )
    }

    /**
     * The store is closed by use before the ids are scheduled.
     */
    fun scheduleAllPending() {
        EncryptedOutboxStore
            .create(context.applicationContext)
            .use { store -> store.pendingOperationIds() }
            .forEach(::schedule)
    }

    companion object {
        private const val TAG = "sbassist-outbox"
        private const val UNIQUE_PREFIX = "sbassist-outbox-"
    }
}
