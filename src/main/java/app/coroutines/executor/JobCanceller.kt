/*
 * Cancels the held job whenever invoked, whatever throwable, or null, arrives.
 */
package app.coroutines.executor

import java.util.concurrent.Executor
import kotlinx.coroutines.Job

class JobCanceller(executor: Executor, private val job: Job) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        job.cancel()
    }
}
