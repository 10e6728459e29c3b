/*
 * Contract for a request that exposes shared headers whose values may be null.
 */
package org.kp.mdk.kpconsumerauth.request

interface Request {
    val commonHeaders: HashMap<String, String?>
}
