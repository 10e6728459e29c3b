/*
 * Invoking this suspend function object returns the repository's inActiveProgramExist value,
 * reached through the view model, as Any?.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class InactiveProgramChecker(private val viewModel: UserViewModel): suspend (CoroutineScope) -> Any?{
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return viewModel.repository.inActiveProgramExist
    }
}
