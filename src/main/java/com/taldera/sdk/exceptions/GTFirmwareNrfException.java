/*
 * Checked exception holding just a message string, which callers must catch or declare.
 */
package com.taldera.sdk.exceptions;

public class GTFirmwareNrfException extends Exception {
    public GTFirmwareNrfException(String message) {
        super(message);
    }
}
