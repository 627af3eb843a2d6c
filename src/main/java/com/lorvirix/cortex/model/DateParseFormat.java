package com.lorvirix.cortex.model;

/**
 * Date formats of the API: Long "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Long2 "yyyy-MM-dd HH:mm:ss Z" and
 * the date-only YYYY_MM_DD "yyyy-MM-dd" (patterns in CortexUtils).
 */
public enum DateParseFormat {
    Long,
    Long2,
    YYYY_MM_DD;

    public static boolean isValid(DateParseFormat format) {
        return format != null;
    }
}
