/*
 * Each call creates a new CoroutineScope on Dispatchers.IO or Dispatchers.Main and launches the
 * block there. It returns at once and keeps no handle to the job.
 */
package org.kp.mdk.kpconsumerauth.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ExecutorImpl : Executor {
    override fun launchIO(function: suspend () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            function.invoke()
        }
    }

    override fun launchMain(function: suspend () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            function.invoke()
        }
    }
}
