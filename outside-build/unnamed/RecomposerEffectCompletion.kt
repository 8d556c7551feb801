package unnamed

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda

class RecomposerEffectCompletion(@JvmField val recomposer: RecomposerState) : Lambda<Unit>(1),
    (Throwable?) -> Unit {
    /**
     * The completion cause is kept as the cause of the cancellation exception.
     */
    override fun invoke(cause: Throwable?) {
        val exception =
            CancellationException("Recomposer effect job completed")
        exception.initCause(cause)
        val recomposer1 = recomposer
        // All state changes happen under stateLock. With a waiting continuation, the state goes to
        // ShuttingDown and the continuation is handed the exception. Otherwise the state goes
        // straight to ShutDown and the exception is kept as shutdownCause.
        synchronized(recomposer1.stateLock) {
            val continuation = recomposer1.continuation
            if (continuation != null) {
                recomposer1.state.value =
                    RecomposerStatus.ShuttingDown
                val stateFlow = RecomposerState.stateFlow
                continuation.b(exception)
                recomposer1.pendingJob = null
                continuation.h(
                    RecomposerCancelHandler(recomposer1, cause, 22)
                )
            } else {
                recomposer1.shutdownCause = exception
                recomposer1.state.value = RecomposerStatus.ShutDown
            }
        }
    }
}
