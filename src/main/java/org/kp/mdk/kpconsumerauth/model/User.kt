/*
 * Holds one user's profile and account attributes as a mutable record that Java serialization can
 * carry; every field is nullable text except three lists of strings.
 */
package org.kp.mdk.kpconsumerauth.model

import java.io.Serializable

/**
 * An unset text field reads as an empty string, but an unset list reads as null, so readers must
 * handle both cases. Data-class equality and copy cover every constructor property, and any field
 * can be reassigned after construction.
 */
data class User(
    var guid: String? = "",
    var firstName: String? = "",
    var lastName: String? = "",
    var region: String? = "",
    var age: String? = "",
    var email: String? = "",
    var epicEmail: String? = "",
    var preferredFirstName: String? = "",
    var activationStatusCode: String? = "",
    var disabledReasonCode: String? = "",
    var termsAndConditionsAccepted: String? = "",
    var servicesArea: String? = "",
    var pznId: String? = "",
    var bizAccountRoles: List<String>? = null,
    var userPhoneNumbers: List<String>? = null,
    var preferredLanguage: String? = "",
    var memberShipPlanPurchaseId: String? = "",
    var firstTimeSignonDate: String? = "",
    var registrationDate: String? = "",
    var onboardedDate: String? = "",
    var mobilePhone: String? = "",
    var newMemberEffectiveDate: String? = "",
    var returnedNewMember: String? = "",
    var memberShipAccountEnrollmentUnit: String? = "",
    var executionContext: String? = "",
    var cafhRegions: String? = "",
    var userTypes: List<String>? = null
): Serializable
