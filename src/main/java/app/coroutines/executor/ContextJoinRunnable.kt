package app.coroutines.executor

import java.util.concurrent.Executor
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

// Hands the blocking thread's interceptor to the continuation and holds the thread until the job completes.
class ContextJoinRunnable(private val continuation: CancellableContinuation<CoroutineContext>, executor: Executor, private val job: Job) : Runnable {
    override fun run() = runBlocking {
        // runBlocking always installs its own event loop as the interceptor, so this is never
        // null.
        val dispatcher = this.coroutineContext[ContinuationInterceptor]!!
        continuation.resumeWith(Result.success(dispatcher))
        // The executor thread stays blocked running that event loop until the job completes.
        job.join()
    }
}
