/*
 * Two prefixes that, followed by a package id, give a market-scheme URI and a Play Store web URL.
 */
package org.kp.mdk.kpapplinks.utilities

const val URISTRING = "market://details?id="

const val URISTRINGPLAYSTORE = "https://play.google.com/store/apps/details?id="
