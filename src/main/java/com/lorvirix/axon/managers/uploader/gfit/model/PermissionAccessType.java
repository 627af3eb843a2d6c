package com.lorvirix.axon.managers.uploader.gfit.model;

/**
 * Kind of access granted on a health data type
 */
public enum PermissionAccessType {
    READ,
    WRITE
}
