/*
 * Describes one selectable backend environment: its display name and order, service, auth, web and
 * related URLs, an API key, and default, disabled and production flags. Instances sort by
 * displayOrder and are equal only when every property matches. They present themselves as their
 * display name, both through toString and as a CharSequence, so a list of them can be handed
 * straight to UI code that expects text.
 */
package org.kp.consumer.remotepatientmonitoring.environment

data class KPEnvironment(
    var displayName: String,
    var displayOrder: Int,
    var serviceUrl: String?,
    var authUrl: String?,
    var webURL: String?,
    var spanishWebURL: String?,
    var apiKey: String?,
    var idmUrl: String?,
    var authEnv: String?,
    var isDefault: Boolean,
    var programUrl: String?,
    var enrollProgramUrl: String?,
    var measurementsUrl: String?,
    var ibmClientId: String?,
    var userUrl: String?,
    var graphUrl: String?,
    var disabled: Boolean,
    var kpOrgEnvironmentLbl: String?,
    var isProduction: Boolean
) : Comparable<KPEnvironment>, CharSequence {

    // Behaves as a CharSequence of its display name so it can be listed directly in dialogs
    override val length: Int
        get() = toString().length

    /**
     * Reads from displayName through toString, so valid indexes run from 0 to displayName.length -
     * 1, and any other index throws as String indexing does.
     */
    override fun get(index: Int): Char {
        return toString()[index]
    }

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
        return toString().subSequence(startIndex, endIndex)
    }

    /**
     * Replaces the data-class equality. Both objects must have the same runtime class, and then
     * all nineteen constructor properties are compared; nullable URLs match when both are null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as KPEnvironment
        if (displayOrder != that.displayOrder) return false
        if (isDefault != that.isDefault) return false
        if (disabled != that.disabled) return false
        if (isProduction != that.isProduction) return false
        if (displayName != that.displayName) return false
        if (serviceUrl != that.serviceUrl) return false
        if (authEnv != that.authEnv) return false
        if (authUrl != that.authUrl) return false
        if (webURL != that.webURL) return false
        if (spanishWebURL != that.spanishWebURL) return false
        if (apiKey != that.apiKey) return false
        if (idmUrl != that.idmUrl) return false
        if (programUrl != that.programUrl) return false
        if (enrollProgramUrl != that.enrollProgramUrl) return false
        if (measurementsUrl != that.measurementsUrl) return false
        if (ibmClientId != that.ibmClientId) return false
        if (kpOrgEnvironmentLbl != that.kpOrgEnvironmentLbl) return false
        if (userUrl != that.userUrl) return false
        if (graphUrl != that.graphUrl) return false
        return if (disabled != that.disabled) false else true
    }

    /**
     * Mixes only displayName, displayOrder, isDefault, disabled and seven of the URL and key
     * properties, with a null contributing 0. Objects that are equal share all of these, so their
     * hashes agree.
     */
    override fun hashCode(): Int {
        var result = displayName.hashCode()
        result = 31 * result + displayOrder
        result = 31 * result + (serviceUrl?.hashCode() ?: 0)
        result = 31 * result + (authEnv?.hashCode() ?: 0)
        result = 31 * result + (authUrl?.hashCode() ?: 0)
        result = 31 * result + (webURL?.hashCode() ?: 0)
        result = 31 * result + (spanishWebURL?.hashCode() ?: 0)
        result = 31 * result + (apiKey?.hashCode() ?: 0)
        result = 31 * result + (idmUrl?.hashCode() ?: 0)
        result = 31 * result + if (isDefault) 1 else 0
        result = 31 * result + if (disabled) 1 else 0
        return result
    }

    /**
     * Returns the display name alone; the CharSequence members above all read this value.
     */
    override fun toString(): String {
        return displayName
    }

    /**
     * Orders by displayOrder alone. For example, orders 2 and 5 give -3, so this environment sorts
     * first, while equal orders give 0 even when other properties differ.
     */
    override operator fun compareTo(o: KPEnvironment): Int {
        return displayOrder - o.displayOrder
    }
}
