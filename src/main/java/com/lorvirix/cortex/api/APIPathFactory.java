/*
 * Joins the given components with dots, so ("name", "first") becomes "name.first".
 */
package com.lorvirix.cortex.api;

/**
 * Builds dotted property paths ("name.first").
 */
public class APIPathFactory {

    private APIPathFactory() {
    }

    public static String createPathWithComponents(String... components) {
        return String.join(".", components);
    }
}
