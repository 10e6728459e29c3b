package org.kp.kpenvironment.model

/**
 * User current Environment
 */
class UpdatedEnvironmentEvent
/**
 * Constructor.

 * @param environment
 */
(// Environment
	val environment: Environment)
