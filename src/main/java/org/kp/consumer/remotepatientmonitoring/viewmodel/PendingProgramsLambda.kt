/*
 * Callable wrapper that reads the repository's pendingPrograms anew on every invocation.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

class PendingProgramsLambda(
    private val viewModel: UserViewModel
) {
    suspend operator fun invoke() =
        viewModel.repository.pendingPrograms
}
