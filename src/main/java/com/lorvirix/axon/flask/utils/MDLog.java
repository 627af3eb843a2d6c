/*
 * Static logging methods that take a tag and a message, with one e overload also taking a
 * Throwable. Every body is empty, so calls such as AppUtils' error logging produce no output.
 */
package com.lorvirix.axon.flask.utils;

public class MDLog {

    public static void d(final String tag, final String string) {
    }

    public static void e(final String tag, final String string, final Throwable tr) {
    }

    public static void e(final String tag, final String string) {
    }

    public static void i(final String tag, final String string) {
    }

    public static void v(final String tag, final String string) {
    }

    public static void w(final String tag, final String string) {
    }

    @SuppressWarnings("unused")
	public static void wtf(final String tag, final String string) {
    }
}
