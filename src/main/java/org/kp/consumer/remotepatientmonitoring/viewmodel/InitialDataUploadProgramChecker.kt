/*
 * Invoking this suspend function object returns the repository's intialDataUploadProgramExist
 * value through the view model, typed only as Any?.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class InitialDataUploadProgramChecker(private val viewModel: UserViewModel): suspend (CoroutineScope) -> Any?{
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return viewModel.repository.intialDataUploadProgramExist
    }
}
