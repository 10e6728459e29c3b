/*
 * Callable that calls the repository's getProgramIdsByMeasurementType with the measurement type
 * fixed at construction.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

class ProgramIdsByMeasurementTypeLambda(
    private val viewModel: UserViewModel,
    private val measurementType: String
) {
    suspend operator fun invoke() =
        viewModel.repository.getProgramIdsByMeasurementType(measurementType)
}
