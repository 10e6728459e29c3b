package org.kp.analytics.providers
