/*
 * Contract for supplying a configured RequestHandler that sends requests.
 */
package org.kp.mdk.kpconsumerauth.request

import org.kp.kpnetworking.dispatcher.RequestHandler

interface RequestDecorator {
    fun decorateRequestHandler(): RequestHandler
}
