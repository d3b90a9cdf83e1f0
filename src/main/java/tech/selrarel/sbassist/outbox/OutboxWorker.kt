/*
 * Delivers one outbox entry: reads the operation id from input data, loads the entry and saved
 * session, sends the draft, then updates the store and picks a WorkManager result from the HTTP
 * disposition.
 */
package tech.selrarel.sbassist.outbox

import androidx.work.Worker
import androidx.work.WorkerParameters
import android.content.Context
import tech.selrarel.sbassist.auth.SecureTokenStore
import tech.selrarel.sbassist.domain.assistant.OperationId

class OutboxWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : Worker(appContext, workerParameters) {
    override fun doWork(): Result {
        // A missing or malformed id fails the job, since retrying cannot change the input.
        val operationId = try {
            OperationId.of(
                inputData.getString(KEY_OPERATION_ID) ?: return Result.failure(),
            )
        } catch (_: IllegalArgumentException) {
            return Result.failure()
        }
        // A store read error fails the job; no entry means nothing to send, so the job succeeds.
        EncryptedOutboxStore.create(applicationContext).use { store ->
            val entry = try {
                store.pending(operationId)
            } catch (_: Exception) {
                return Result.failure()
            } ?: return Result.success()
            val tokens = SecureTokenStore.create(applicationContext)
            // Without a stored session the job fails and the entry is left untouched.
            val session = tokens.load() ?: return Result.failure()
            return try {
                val response = CaptureApiClient(session).deliver(entry.draft)
                when (OutboxPolicy.classifyHttp(response.status)) {
                    OutboxDisposition.DELIVERED -> {
                        store.delete(operationId)
                        Result.success()
                    }
                    OutboxDisposition.RETRY -> {
                        store.markRetry(operationId, OutboxPolicy.httpErrorCode(response.status))
                        Result.retry()
                    }
                    // Tokens are cleared and the entry kept, but the job fails, so delivery
                    // resumes only when it is scheduled again.
                    OutboxDisposition.AUTH_REQUIRED -> {
                        tokens.clear()
                        store.markRetry(operationId, "auth_required")
                        Result.failure()
                    }
                    // Other statuses block the entry and end the job successfully so WorkManager
                    // stops retrying.
                    OutboxDisposition.TERMINAL -> {
                        store.markBlocked(operationId, OutboxPolicy.httpErrorCode(response.status))
                        Result.success()
                    }
                }
            } catch (error: Exception) {
                // Exceptions from delivery or from the store writes above are recorded as a
                // network error code before retrying.
                store.markRetry(operationId, OutboxPolicy.networkErrorCode(error))
                Result.retry()
            }
        }
    }

    companion object {
        const val KEY_OPERATION_ID = "operation_id"
    }
}
