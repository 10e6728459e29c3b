/*
 * Callable that calls the repository's getProgramByType with the type fixed at construction.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

class ProgramByTypeLambda(
    private val viewModel: UserViewModel,
    private val type: String
) {
    suspend operator fun invoke() =
        viewModel.repository.getProgramByType(type)
}
