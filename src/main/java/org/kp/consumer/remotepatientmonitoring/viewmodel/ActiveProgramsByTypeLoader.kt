/*
 * Each invocation asks the view model's repository for active programs matching the stored
 * measurement type and returns the result as Any?.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class ActiveProgramsByTypeLoader(private val viewModel: UserViewModel, private val measurementType:String): suspend (CoroutineScope) -> Any?{
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return viewModel.repository.getActiveProgramsByMeasurementType(measurementType)
    }


}
