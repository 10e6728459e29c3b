/*
 * Carries the newly selected environment to EventBus subscribers after a switch.
 */
package org.kp.consumer.remotepatientmonitoring.environment

class UpdatedKPEnvironmentEvent(var environment: KPEnvironment)
