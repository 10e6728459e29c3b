/*
 * Lists the business error codes and resolves strings to them by name, ignoring case. A string
 * that matches no name resolves to UNKNOWN instead of throwing.
 */
package org.kp.mdk.kpconsumerauth.model.error

import java.util.Locale

enum class BusinessErrorCode {
    ACCOUNT_LOCKED,
    INVALID_MEMBERSHIP_STATUS,
    UNM,
    INVALID_MEMBERSHIP_STATUS_OOB_EXPIRED,
    POTENTIAL_FRAUD,
    EPICMISMATCH,
    MRN_SWAP,
    INVALID_ACTIVATION_STATUS,
    DECEASED,
    MEMBERSHIP_TERMINATED,
    PASSWORD_EXPIRED,
    PENDADDR,
    PENDADDRCHG,
    PENDMAILOOB,
    MAILPROB,
    PENDMETHOD,
    PENDKBA,
    MYCHARTACCTEXISTS,
    PENDOTP,
    KPL,
    UR,
    DATAPROB,
    INACTMRN,
    SQ,
    UNKNOWN,
    WA,
    BOTH,
    WAMSG,
    CAFH,
    PEM;



    companion object {
        /**
         * Scans every constant in order. A null name matches none of them, so the result is false.
         */
        fun enumContains(name: String?): Boolean {
            for (code in BusinessErrorCode.values()) {
                if (code.name.equals(other = name, ignoreCase =  true)) {
                    return true
                } else continue
            }
            return false
        }

        /**
         * Never throws for unknown input. For example, "xyz" fails enumContains and returns
         * UNKNOWN, so valueOf runs only on names known to exist, such as "Deceased" resolving to
         * DECEASED.
         */
        fun getEnum(value: String): BusinessErrorCode {
            return if (enumContains(value)) {
                // enumContains ignores case, so normalize before the exact lookup
                BusinessErrorCode.valueOf(value.toUpperCase(Locale.ROOT))
            } else {
                BusinessErrorCode.UNKNOWN
            }
        }
    }
}
