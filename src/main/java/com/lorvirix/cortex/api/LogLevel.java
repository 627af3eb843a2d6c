package com.lorvirix.cortex.api;

/**
 * How much of each HTTP exchange is logged.
 */
public enum LogLevel {
    BASIC,
    HEADERS_AND_ARGS
}
