/*
 * Unchecked; GTFrequencyValidator returns instances describing a bad channel selection instead of
 * throwing them.
 */
package com.taldera.sdk.exceptions;

public class GTInvalidFrequencyChannelException extends RuntimeException {
    public GTInvalidFrequencyChannelException(String message) {
        super(message);
    }
}
