package org.kp.kpenvironment.model

/**
 * This class represents a single environment.
 *
 */
class Environment
	: Comparable<Environment>, CharSequence {

	var displayName: String? = null
	var displayOrder: Int = 0
	var serviceUrl: String? = null
	var authUrl: String? = null
	var authEnv: String? = null
	var idmUrl: String? = null
	var isDefault: Boolean = false
	var disabled: Boolean = false


	// All CharSequence members delegate to toString(), so length, get and subSequence change
	// whenever toString() does.
	override val length: Int
		get() = toString().length

	/**
	 * The name shown in the environment picker.
	 */
	override fun toString(): String = displayName ?: ""

	/**
	 * Empty constructor.
	 */
	constructor()

	/**
	 * Constructor.

	 * @param displayName    Name of environment
	 * @param displayOrder   Display order of environment
	 * @param serviceUrl     Service url of environment
	 * @param authUrl        Auth url of environment
	 * @param idmUrl         IDM url of environment
	 * @param authEnv        Auth environment string
	 * @param isDefault      Default environment of app
	 * @param disabled       Disabled status of environment
	 */
	constructor(displayName: String, displayOrder: Int, serviceUrl: String?, authUrl: String?,
				idmUrl: String?, authEnv: String?, isDefault: Boolean, disabled: Boolean) {
		this.displayName = displayName
		this.displayOrder = displayOrder
		this.serviceUrl = serviceUrl
		this.authUrl = authUrl
		this.authEnv = authEnv
		this.idmUrl = idmUrl
		this.isDefault = isDefault
		this.disabled = disabled
	}

	override operator fun get(index: Int): Char {
		return toString()[index]
	}

	override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
		return toString().subSequence(startIndex, endIndex)
	}

	/**
	 * {@inheritDoc}
	 */
	override fun hashCode(): Int {
		// The fields combined here are the same ones compared in equals, so equal instances give
		// equal hashes, with a null field counting as 0.
		var result = if (displayName != null) displayName!!.hashCode() else 0
		result = 31 * result + displayOrder
		result = 31 * result + if (serviceUrl != null) serviceUrl!!.hashCode() else 0
		result = 31 * result + if (authEnv != null) authEnv!!.hashCode() else 0
		result = 31 * result + if (authUrl != null) authUrl!!.hashCode() else 0
		result = 31 * result + if (idmUrl != null) idmUrl!!.hashCode() else 0
		result = 31 * result + if (isDefault) 1 else 0
		result = 31 * result + if (disabled) 1 else 0
		return result
	}

	/**
	 * {@inheritDoc}
	 */
	override fun equals(`object`: Any?): Boolean {
		if (this === `object`) return true
		if (`object` == null || javaClass != `object`.javaClass) return false

		// The class check above guarantees the cast succeeds and that the value is not null.
		val that = `object` as Environment?

		if (displayOrder != that!!.displayOrder) return false
		if (isDefault != that.isDefault) return false
		if (disabled != that.disabled) return false
		if (if (displayName != null) displayName != that.displayName else that.displayName != null)
			return false
		if (if (serviceUrl != null) serviceUrl != that.serviceUrl else that.serviceUrl != null)
			return false
		if (if (authEnv != null) authEnv != that.authEnv else that.authEnv != null)
			return false
		if (if (authUrl != null) authUrl != that.authUrl else that.authUrl != null)
			return false
		return if (idmUrl != null) idmUrl == that.idmUrl else
			that.idmUrl == null
	}

	/**
	 * {@inheritDoc}
	 */
	override fun compareTo(environment: Environment): Int {

		// Only displayOrder is compared, so two unequal environments can compare as 0. For
		// example, order 2 against order 5 gives -3, which sorts ascending.
		return displayOrder - environment.displayOrder
	}
}
