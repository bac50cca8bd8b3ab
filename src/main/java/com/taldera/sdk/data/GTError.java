/*
 * Describes an SDK error as a numeric code plus a key string, optionally with a resend id or a
 * formatted extra-info text. Instances come only from the static factories, each of which pairs
 * one fixed key with one code constant. getCode and getResendId expose the numbers, and toString
 * renders everything for logs.
 */
package com.taldera.sdk.data;

import com.taldera.sdk.utils.GTConfig;

import java.util.Locale;

/**
 * A class that is used to define different types of errors used in the SDK
 */
public final class GTError {

    /**
     * The codes run from -102 to -114 and each is used by exactly one factory, so comparing
     * getCode() against these constants identifies the factory that built the error.
     */
    public static final int DATA_LENGTH_EXCEEDS_LIMITS_CODE = -105;
    public static final int INVALID_APP_TOKEN_CODE = -102;
    public static final int HAS_NOT_SETUP_TALDERA_CODE = -104;
    public static final int FAILED_TO_PROCESS_COMMAND_CODE = -103;
    public static final int RESERVED_GID_CODE = -106;
    public static final int GROUP_SECRET_NOT_FOUND_CODE = -107;
    public static final int COMMAND_TIME_OUT_ERROR_CODE = -109;
    public static final int DATA_RATE_LIMIT_EXCEEDED = -108;
    public static final int NACK_ERROR = -110;
    public static final int INVALID_DATA_ERROR = -111;
    public static final int USER_GID_CODE = -112;
    public static final int TALDERA_BUSY_CODE = -113;
    public static final int NOT_SUPER_SDK_USER = -114;

    private int code;
    private String errorKey;
    /**
     * Stays 0 unless the error was built by timeoutError; likewise extraInfo stays null unless a
     * factory supplies text.
     */
    private int resendId;
    private String extraInfo;

    private GTError(String errorKey, int errorCode) {
        this.errorKey = errorKey;
        this.code = errorCode;
    }

    private GTError(String errorKey, int errorCode, int resendId) {
        this.errorKey = errorKey;
        this.code = errorCode;
        this.resendId = resendId;
    }

    private GTError(String errorKey, int errorCode, String extraInfo) {
        this.errorKey = errorKey;
        this.code = errorCode;
        this.extraInfo = extraInfo;
    }

    /**
     * The extra text reads the limit from GTConfig when the error is created; with byteLength 300
     * it ends with "Your message was 300 bytes." Locale.US keeps the digits in ASCII whatever the
     * device locale.
     */
    public static GTError dataLengthExceedsLimits(int byteLength) {
        return new GTError("com.taldeRa.messageDataLengthExceedsLimit", DATA_LENGTH_EXCEEDS_LIMITS_CODE,
                String.format(Locale.US, "Payload Limit is %d bytes. Your message was %d bytes.", GTConfig.packetDataPayloadByteLimit(), byteLength));
    }

    public static GTError invalidAppToken() {
        return new GTError("com.taldeRa.InvalidAppToken", INVALID_APP_TOKEN_CODE);
    }

    public static GTError groupSecretNotFound() {
        return new GTError("com.taldeRa.groupSecretNotFoundCantEncrypt", GROUP_SECRET_NOT_FOUND_CODE);
    }

    /**
     * The only factory that sets resendId, so the timed-out command's id can be read back with
     * getResendId.
     */
    public static GTError timeoutError(int resendId) {
        return new GTError("com.taldeRa.timeoutError", COMMAND_TIME_OUT_ERROR_CODE, resendId);
    }

    public static GTError invalidDataError() {
        return new GTError("com.taldeRa.invalidDataError", INVALID_DATA_ERROR);
    }

    public static GTError hasNotSetupTaldera() {
        return new GTError("com.taldeRa.hasNotSetGIDOnTaldeRa", HAS_NOT_SETUP_TALDERA_CODE);
    }

    public static GTError sendingMessageToReservedGID() {
        return new GTError("com.taldeRa.destinationGIDIsReservedGID", RESERVED_GID_CODE);
    }

    /**
     * The extra text embeds GTConfig.maxMessagesSentPerMinute(), read when the error is created
     * rather than when it is printed.
     */
    public static GTError dataRateLimitExceeded() {
        return new GTError("com.taldeRa.dataRateLimitExceeded", DATA_RATE_LIMIT_EXCEEDED,
                String.format(Locale.US, "Data Rate Limit is %d bytes per minute", GTConfig.maxMessagesSentPerMinute()));
    }

    public static GTError taldeRaFailedToProcessCommand() {
        return new GTError("com.taldeRa.taldeRaFailedToProcessCommand", FAILED_TO_PROCESS_COMMAND_CODE);
    }

    public static GTError nackError() {
        return new GTError("com.taldeRa.nackError", NACK_ERROR);
    }

    public static GTError sendingMessageToUserGID() {
        return new GTError("com.taldeRa.destinationGIDIsSelf", USER_GID_CODE);
    }

    public static GTError taldeRaBusyError() {
        return new GTError("com.taldeRa.taldeRaBusyError", TALDERA_BUSY_CODE);
    }

    public static GTError notSuperSdkUser() {
        return new GTError("com.taldeRa.notSuperSdkUser", NOT_SUPER_SDK_USER);
    }

    public int getCode() {
        return code;
    }

    public int getResendId() {
        return resendId;
    }

    @Override
    public String toString() {
        // Without extra info the output looks like "Error: <key> Code: -102"; otherwise " Extra
        // Info: ..." is appended to the same format.
        if (extraInfo == null) {
            return String.format(Locale.US, "Error: %s Code: %d", errorKey, code);
        } else {
            return String.format(Locale.US, "Error: %s Code: %d Extra Info: %s", errorKey, code, extraInfo);
        }
    }

}
