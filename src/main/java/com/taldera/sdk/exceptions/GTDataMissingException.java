/*
 * Checked exception for received message data missing a required section, such as the message
 * type.
 */
package com.taldera.sdk.exceptions;

public class GTDataMissingException extends Exception {
    public GTDataMissingException(String message) {
        super(message);
    }
}
