/*
 * Callable wrapper that reads the repository's programs anew on every invocation.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

class ProgramsLambda(
    private val viewModel: UserViewModel
) {
    suspend operator fun invoke() =
        viewModel.repository.programs
}
