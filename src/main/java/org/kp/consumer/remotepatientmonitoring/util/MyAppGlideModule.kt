/*
 * Marks the app's Glide module so Glide generates its API at build time.
 */
package org.kp.consumer.remotepatientmonitoring.util

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule()
