/*
 * Turns a sign-in failure into a BusinessError whose title and description are read from the app's
 * string resources. The string overload maps the message to a BusinessErrorCode and delegates to
 * the enum overload, which picks the texts for each code. ACCOUNT_LOCKED and
 * INVALID_ACTIVATION_STATUS instead take both their code and their texts from the disabled-reason
 * or activation-status string, through two private helpers. A null result comes only from those
 * two codes when their extra string is null.
 */
package org.kp.mdk.kpconsumerauth.model.error

import android.content.Context
import org.kp.mdk.kpconsumerauth.R

/**
 * errorCode names the case. Title and description are passed to the Error superclass and stay null
 * when the caller gives no text.
 */
class BusinessError(
        var errorCode: BusinessErrorCode,
        title: String? = null,
        errorDescription: String? = null) : Error(title, errorDescription) {

    companion object {
        /**
         * Entry point for a raw error message. A message that is not a code name becomes UNKNOWN
         * and falls to the generic else branch of the enum overload.
         */
        fun getBusinessErrorWith(context: Context, errorMessage: String,
                                 activationStatusCode: String?, disabledReasonCode: String?): BusinessError? {
            // getEnum accepts any letter case, so "unm" and "UNM" both select UNM.
            val errorCode = BusinessErrorCode.getEnum(errorMessage)
            return getBusinessErrorWith(context, errorCode, activationStatusCode, disabledReasonCode)
        }

        /**
         * The Context is used only to read string resources. activationStatusCode matters only for
         * INVALID_ACTIVATION_STATUS, and disabledReasonCode only for ACCOUNT_LOCKED; every other
         * code ignores both.
         */
        fun getBusinessErrorWith(context: Context, code: BusinessErrorCode,
                                 activationStatusCode: String?, disabledReasonCode: String?): BusinessError? {
            return when (code) {
                BusinessErrorCode.INVALID_MEMBERSHIP_STATUS -> {
                    BusinessError(code, context.getString(R.string.error_problems_signing_in),
                            context.getString(R.string.error_invalid_membership_status))
                }
                // UNM alone uses the sign_in_error title instead of the shared problems-signing-in
                // title.
                BusinessErrorCode.UNM -> {
                    BusinessError(code, context.getString(R.string.sign_in_error),
                            context.getString(R.string.error_nonmember_authentication_failed_text))
                }
                BusinessErrorCode.INVALID_MEMBERSHIP_STATUS_OOB_EXPIRED -> {
                    BusinessError(code, context.getString(R.string.error_problems_signing_in),
                            context.getString(R.string.error_account_locked_pw_oob))
                }
                BusinessErrorCode.POTENTIAL_FRAUD -> {
                    BusinessError(code, context.getString(R.string.error_problems_signing_in),
                            context.getString(R.string.error_potential_fraud))
                }
                // EPICMISMATCH gets the same title and description whether it arrives here
                // directly or as an activation status.
                BusinessErrorCode.EPICMISMATCH -> {
                    BusinessError(code, context.getString(R.string.error_problems_signing_in),
                            context.getString(R.string.error_epic_mismatch))
                }
                BusinessErrorCode.MRN_SWAP -> {
                    BusinessError(code, context.getString(R.string.error_problems_signing_in),
                            context.getString(R.string.error_mrn_swap))
                }
                // The returned error's code is the parsed disabled reason, not ACCOUNT_LOCKED. A
                // null reason makes this branch return null.
                BusinessErrorCode.ACCOUNT_LOCKED -> {
                    getDisabledReasonCodeError(context, disabledReasonCode)
                }
                // The returned error's code is the parsed activation status, not
                // INVALID_ACTIVATION_STATUS. A null status makes this branch return null.
                BusinessErrorCode.INVALID_ACTIVATION_STATUS -> {
                    getActivationStatusError(context, activationStatusCode)
                }
                // The constant is passed directly; it is the same value as code here, so the
                // result matches the other branches.
                BusinessErrorCode.DECEASED -> {
                    BusinessError(BusinessErrorCode.DECEASED,
                            context.getString(R.string.error_problems_signing_in),
                            context.getString(R.string.error_deceased))
                }
                BusinessErrorCode.MEMBERSHIP_TERMINATED -> {
                    BusinessError(code, context.getString(R.string.error_problems_signing_in),
                            context.getString(R.string.error_membership_terminated))
                }
                BusinessErrorCode.PASSWORD_EXPIRED -> {
                    BusinessError(code, context.getString(R.string.error_problems_signing_in),
                            context.getString(R.string.error_passsword_expired))
                }
                // PEM gets no title or description, so callers receive an error whose title and
                // description are both null.
                BusinessErrorCode.PEM -> {
                    BusinessError(code)
                }
                // WA, BOTH and WAMSG each have their own title and description pair instead of the
                // shared sign-in title.
                BusinessErrorCode.WA -> {
                    BusinessError(code, context.getString(R.string.error_invalid_region_title),
                            context.getString(R.string.error_invalid_region_description))
                }
                BusinessErrorCode.BOTH -> {
                    BusinessError(code, context.getString(R.string.error_invalid_information_title),
                            context.getString(R.string.error_invalid_information_description))
                }
                BusinessErrorCode.WAMSG -> {
                    BusinessError(code, context.getString(R.string.error_invalid_region_password_title),
                            context.getString(R.string.error_invalid_region_password_description))
                }
                // As with PEM, no texts are attached.
                BusinessErrorCode.CAFH -> {
                    BusinessError(code)
                }
                else -> {
                    // Every other code lands here. That includes UNKNOWN and any activation or
                    // disabled-reason code passed straight to this method, such as PENDADDR or
                    // KPL. All get the shared title with the error_account_locked_sq description.
                    BusinessError(code, context.getString(R.string.error_problems_signing_in),
                            context.getString(R.string.error_account_locked_sq))
                }
            }
        }

        /**
         * Maps the activation status string to an error whose code is the parsed status. For
         * example, "pendaddr" parses to PENDADDR and gets the pending-address description.
         */
        private fun getActivationStatusError(context: Context, activationStatusCode: String?): BusinessError? {
            // For a non-null status, every branch of the when returns from the function inside
            // this let block. Only a null status reaches the final return.
            activationStatusCode?.let {
                // An unrecognised status parses to UNKNOWN and takes the default activation
                // description in the else branch.
                val activationStatus = BusinessErrorCode.getEnum(activationStatusCode)
                return when (activationStatus) {
                    BusinessErrorCode.EPICMISMATCH -> {
                        BusinessError(activationStatus, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_epic_mismatch))
                    }
                    BusinessErrorCode.PENDADDR -> {
                        BusinessError(activationStatus, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_invalid_activation_address))
                    }
                    BusinessErrorCode.PENDADDRCHG -> {
                        BusinessError(activationStatus, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_invalid_activation_address_change))
                    }
                    BusinessErrorCode.PENDMAILOOB -> {
                        BusinessError(activationStatus, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_invalid_activation_pending_mail))
                    }
                    BusinessErrorCode.MAILPROB -> {
                        BusinessError(activationStatus, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_invalid_activation_mail_problem))
                    }
                    BusinessErrorCode.PENDMETHOD -> {
                        BusinessError(activationStatus, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_invalid_activation_pending_method))
                    }
                    BusinessErrorCode.PENDKBA -> {
                        BusinessError(activationStatus, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_invalid_activation_pending_kba))
                    }
                    BusinessErrorCode.MYCHARTACCTEXISTS -> {
                        BusinessError(activationStatus, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_invalid_activation_chart))
                    }
                    // PENDOTP alone has its own title; every other activation status uses the
                    // shared problems-signing-in title.
                    BusinessErrorCode.PENDOTP -> {
                        BusinessError(activationStatus, context.getString(R.string.error_pend_otp_title), context.getString(R.string.error_pend_otp_msg))
                    }
                    else -> BusinessError(activationStatus, context.getString(R.string.error_problems_signing_in),
                            context.getString(R.string.error_invalid_activation_address_default))
                }
            }
            // Reached only when activationStatusCode is null.
            return null
        }

        /**
         * Follows the same pattern for a disabled-reason string. KPL, UR, DATAPROB, INACTMRN and
         * SQ each get their own description. Any other value, UNKNOWN included, gets the
         * error_account_locked_pw_oob text.
         */
        private fun getDisabledReasonCodeError(context: Context, disabledReasonCode: String?): BusinessError? {
            // Non-null input always returns inside this block, and the stored code is the parsed
            // reason. For example, "sq" yields an error with code SQ.
            disabledReasonCode?.let {
                val disableReason = BusinessErrorCode.getEnum(disabledReasonCode)
                // An unrecognised reason parses to UNKNOWN and reaches the else branch.
                return when (disableReason) {
                    BusinessErrorCode.KPL -> {
                        BusinessError(disableReason, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_account_locked_kpl))
                    }
                    BusinessErrorCode.UR -> {
                        BusinessError(disableReason, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_account_locked_ur))
                    }
                    BusinessErrorCode.DATAPROB -> {
                        BusinessError(disableReason, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_account_locked_data_problem))
                    }
                    BusinessErrorCode.INACTMRN -> {
                        BusinessError(disableReason, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_account_locked_inactmrn))
                    }
                    BusinessErrorCode.SQ -> {
                        BusinessError(disableReason, context.getString(R.string.error_problems_signing_in),
                                context.getString(R.string.error_account_locked_sq))
                    }
                    else -> BusinessError(disableReason, context.getString(R.string.error_problems_signing_in),
                            context.getString(R.string.error_account_locked_pw_oob))
                }
            }
            // Reached only when disabledReasonCode is null.
            return null
        }

    }
}
