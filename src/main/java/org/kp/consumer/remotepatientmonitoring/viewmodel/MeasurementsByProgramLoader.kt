/*
 * Each invocation asks the view model's repository for the measurements of the stored programId
 * and returns them as Any?.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class MeasurementsByProgramLoader(private val viewModel: UserViewModel, private val programId:Int): suspend (CoroutineScope) -> Any?{
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return viewModel.repository.getMeasurementsByProgramId(programId)
    }


}
