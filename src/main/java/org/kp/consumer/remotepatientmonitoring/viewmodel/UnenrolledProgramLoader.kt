/*
 * Invoking this suspend function object returns the view model repository's unenrolledProgram,
 * typed only as Any?.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class UnenrolledProgramLoader(private val viewModel: UserViewModel): suspend (CoroutineScope) -> Any?{
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return viewModel.repository.unenrolledProgram
    }


}
