/*
 * Declares an Activity subclass with no members of its own.
 */
package org.kp.analytics.core

import android.app.Activity

class TestActivity : Activity()
