/*
 * Each invocation asks the view model's repository for the program with the stored programId and
 * returns it as Any?.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class ProgramByIdLoader(private val viewModel: UserViewModel, private val programId:Int): suspend (CoroutineScope) -> Any?{
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return viewModel.repository.getByProgramId(programId)
    }


}
