/*
 * Completion callback that shuts the recomposer down when its effect job ends, wrapping the cause
 * in a CancellationException. Under stateLock, if a continuation is pending it sets ShuttingDown,
 * passes the exception to the continuation's b, clears pendingJob and gives h a
 * RecomposerCancelHandler; otherwise it records the exception as shutdownCause and sets ShutDown
 * directly.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda

class RecomposerEffectCompletion(@JvmField val recomposer: RecomposerState) : Lambda<Unit>(1),
    (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        val exception =
            CancellationException("Recomposer effect job completed")
        exception.initCause(cause)
        synchronized(recomposer.stateLock) {
            val continuation = recomposer.continuation
            if (continuation != null) {
                recomposer.state.value =
                    RecomposerStatus.ShuttingDown
                val stateFlow = RecomposerState.stateFlow
                continuation.b(exception)
                recomposer.pendingJob = null
                continuation.h(
                    RecomposerCancelHandler(recomposer, cause, 22)
                )
            } else {
                recomposer.shutdownCause = exception
                recomposer.state.value = RecomposerStatus.ShutDown
            }
        }
    }
}
