/*
 * Checked exception that carries a message, with a shared message constant.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

public class NPException extends Exception {
    public static final String PARSE_USER_MESSAGE = "Parse User is null";

    public NPException(String message) {
        super(message);
    }
}
