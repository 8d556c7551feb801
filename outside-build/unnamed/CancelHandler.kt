/*
 * Cancels the held job with the continuation's current value when invoked, ignoring the cause; in
 * any nonzero mode it first stores that value through resultUpdater.
 */
package unnamed

import kotlin.jvm.internal.Lambda

class CancelHandler(
    @JvmField val job: ContinuationJob,
    @JvmField val continuation: ResultHolder,
    @JvmField val mode: Byte
) : Lambda<Unit>(1), (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        when (mode) {
            0.toByte() -> {
                job.cancel(continuation.value)
            }

            else -> {
                val value = continuation.value
                ContinuationJob.resultUpdater.set(job, value)
                job.cancel(value)
            }
        }
    }
}
