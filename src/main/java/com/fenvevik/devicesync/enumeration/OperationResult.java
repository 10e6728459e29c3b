package com.fenvevik.devicesync.enumeration;

/**
 * These are the outcomes of a function call, with OK as the sole success value.
 */
public enum OperationResult
{
    OK,                     // Function call succeeded
    NOT_AUTHORIZED,         // Not authorized to execute
    NOT_SUPPORTED,          // Function is not supported
    INVALID_PARAMETERS,     // Invalid parameters provided
    INSUFFICIENT_POWER,     // Not enough power to execute
    FAILED,                 // Error executing function
}
