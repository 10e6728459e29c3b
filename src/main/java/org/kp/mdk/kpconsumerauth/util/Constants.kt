/*
 * Shared string and number constants for the authentication code: header names and values, cookie
 * names, intent and bundle keys, URL paths, request and error codes, user-facing fallback messages
 * and language codes. They are compile-time values, so every use is inlined, and changing one
 * means rebuilding all code that reads it.
 */
package org.kp.mdk.kpconsumerauth.util

const val CHARSET_UTF8 = "UTF-8"
const val MUST_BE_HTTPS = "URL must be set with a secure ('https') protocol"
const val HTTPS = "https"
const val TEXT_HTML_MIME = "text/html"
/**
 * The trailing space lets an encoded credential be appended directly, as in "Basic " followed by
 * the token.
 */
const val BASIC_ = "Basic "
const val BASIC_AUTH = "BasicAuth"
const val EQUALS = "="
const val SEMICOLON = ";"
const val LTPA2_COOKIE = "LtpaToken2"
const val CLIENT_COOKIE = "ClientCookie"
const val COOKIE = "Cookie"
/**
 * Paths that tell secure from non-secure care pages apart.
 */
const val SECURE_URL = "/mycare/"
const val NON_SECURE_URL = "/care/"
const val BUNDLE_EXTRA_SECRET_QUESTIONS: String = "kp.login.interrupt.secret.questions"
const val INSTRUCTIONS: String = "instructions"
const val CLIENT_INFO: String = "clientInfo"
const val FAILURE_INFO: String = "failureInfo"
const val USER: String = "user"
const val ERROR_CODE: String = "errorCode"
const val ERROR_CODE_D1000: String = "D1000"
const val ACCOUNT_LOCKED: String = "accountlocked"
const val AUTH_INTERRUPT: String = "authInterrupt"
const val ENV_CONFIG: String = "envConfig"
const val LASTLOGGEDINUSER: String = "LastLoggedInUser"
const val GENERIC_CONFIRM_EMAIL = "kp.intent.generic.confirm.email"

/**
 * HTML_BASE and BASE_64 hold the same value.
 */
const val HTML_BASE = "base64"
const val BASE_64 = "base64"

const val PASSWORD_RECOVERED_REQUEST_CODE : Int = 1001

/**
 * Standard HTTP status for Unauthorized.
 */
const val HTTP_UNAUTHORIZED : Int = 401
/**
 * Matches HTTP 500, here used as the code for a network failure.
 */
const val NETWORK_FAILURE_CODE : Int = 500
const val INTERRUPT_ERROR_CODE : Int = 1002

const val SELF_REGISTRATION_URL : String = "/register.mobile.html"
const val FORGOT_PASSWORD_URL : String = "/forgot-password.mobile.html"
const val FORGOT_PASSWORD_SUCCESS_KEY : String = "fpsuccess"


const val USER_AGENT_CATEGORY_KEY: String = "X-useragentcategory"
const val USER_AGENT_CATEGORY_VALUE: String = "A"
const val USER_AGENT_TYPE_KEY: String = "X-useragenttype"
const val WEB_VIEW_USER_AGENT_PLATFORM: String = "KPConsumerAuth"
/**
 * Takes three string arguments; the second and third are joined by a slash.
 */
const val WEB_VIEW_USER_AGENT_TEMPLATE: String = "%s %s/%s"

const val API_KEY: String = "X-apiKey"
const val APP_NAME_KEY: String = "X-appName"
const val OS_VERSION_KEY: String = "X-osversion"

const val SESSION_CONTROLLER_ERROR_MSG = "SessionController error"
const val INVALID_ACTIVITY = "Invalid Activity"

/**
 * All exit paths share this prefix, with a suffix for each destination.
 */
const val EXIT_MOBILE_NATIVE_DEFAULT = "/exittomobilenative"
const val EXIT_MOBILE_NATIVE_FORGOT_USER_ID = "/exittomobilenative/forgotuserid"
const val EXIT_MOBILE_NATIVE_SIGN_IN_HELP = "/exittomobilenative/signinhelp"
const val EXIT_MOBILE_NATIVE_SIGN_ON = "/exittomobilenative/signon"
const val TEL = "tel:"

const val HEADER_AUTHORIZATION = "Authorization"
const val HEADER_APPLICATION_JSON: String = "application/json"
const val HEADER_CONTENT_TYPE = "Content-Type"
const val HEADER_OBSSO_COOKIE = "ObSSOCookie"
const val HEADER_SESSION_TOKEN = "SessionToken"
const val HEADER_ACCEPT = "Accept"
const val HEADER_USER_AGENT = "User-Agent"
const val HEADER_X_SESSION_TOKEN = "X-sessionToken"
const val HEADER_X_SESSION_ID = "X-sessionId"
const val HEADER_SET_COOKIE = "Set-Cookie"
const val HEADER_RESPONSE_HTTP_AGENT = "http.agent"
const val HEADER_RESPONSE_TRUE = "true"
const val HEADER_LOGIN_ADDL_AUTHN = "X-AddlAuthn"
const val HEADER_LOGIN_AUTH_MODE = "X-authMode"
const val HEADER_SSO_SESSION = "ssosession"

const val LOGIN_ADDL_AUTHN_VALUE = "KPWA"
/**
 * Produces name=value from its two arguments in order, so LtpaToken2 and abc give LtpaToken2=abc.
 */
const val LTPA_TWO_COOKIE_HEADER_FORMAT = "%1s=%2s"

const val MIME_HTML = "text/html"
const val TRUE = "true"


const val NOT_AVAILABLE = "Not Available"
const val SYSTEM_ERROR = "System Error"

const val BASIC_AUTH_FINGERPRINT = "BasicAuth_FINGERPRINT"

const val SANS_SERIF_MEDIUM = "sans-serif-medium"

const val LANGUAGE_ENGLISH = "en"
const val LANGUAGE_SPANISH = "es"

const val KP_DOMAIN = "healthportal.example"
