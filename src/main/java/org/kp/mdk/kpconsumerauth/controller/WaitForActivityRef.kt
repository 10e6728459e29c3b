package org.kp.mdk.kpconsumerauth.controller

// Bound reference to the continuation waiting for the login activity
internal val waitForActivityRef =
    SessionController::waitForActivity
