package com.lorvirix.cortex.model;

/**
 * Where returned data came from.
 */
public enum DataSource {
    Cache,
    Network
}
