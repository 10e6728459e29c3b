package com.fenvevik.devicesync.task;

/**
 * Defines tasks states.
 *
 */

public enum TaskState {

    /**
     * Defines Idle state.
     */
    IDLE,

    /**
     * Defines In progress state.
     */
    IN_PROGRESS
}
