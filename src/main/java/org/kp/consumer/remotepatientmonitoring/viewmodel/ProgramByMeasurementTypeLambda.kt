/*
 * Callable that calls the repository's getProgramByMeasurementType with the measurement type fixed
 * at construction.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

class ProgramByMeasurementTypeLambda(
    private val viewModel: UserViewModel,
    private val measurementType: String
) {
    suspend operator fun invoke() =
        viewModel.repository.getProgramByMeasurementType(measurementType)
}
