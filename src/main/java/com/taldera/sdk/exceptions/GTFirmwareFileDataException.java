/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.taldera.sdk.exceptions;

public class GTFirmwareFileDataException extends Exception {
    public GTFirmwareFileDataException(String message) {
        super(message);
    }
}
