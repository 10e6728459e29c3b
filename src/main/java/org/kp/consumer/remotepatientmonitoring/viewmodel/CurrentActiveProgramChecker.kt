/*
 * Invoking this suspend function object returns the repository's currentActiveProgramExist value
 * through the view model, typed only as Any?.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class CurrentActiveProgramChecker(private val viewModel: UserViewModel): suspend (CoroutineScope) -> Any?{
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return viewModel.repository.currentActiveProgramExist
    }
}
