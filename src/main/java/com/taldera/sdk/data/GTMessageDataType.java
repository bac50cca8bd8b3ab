/*
 * Holds two separate numberings for message kinds: the enum's integer values, and string codes "0"
 * to "27". getMessageDataType folds the string codes many-to-one onto enum constants, while
 * getEnumForValue maps an integer back to its constant. The two schemes don't line up, so a string
 * code and an integer with the same digits usually name different kinds.
 */
package com.taldera.sdk.data;

/**
 * An enum that holds the different message data types for a packet.
 *
 *
 */
public enum GTMessageDataType {

    /**
     * The integers skip 1, so getEnumForValue(1) finds no constant and returns null.
     */
    TEXT_MESSAGE                 (0),
    LOCATION_REQUEST_MESSAGE     (2),
    LOG_ON_MESSAGE               (3),
    PING_MESSAGE                 (4),
    NEW_FIRMWARE_PUBLIC_KEY      (5),
    GROUP_CREATE                 (6),
    PUBLIC_KEY_REQUEST           (7),
    NEW_USER_PUBLIC_KEY          (8),
    FILE_DATA                    (9),
    NET_RELAY                    (10),
    MESH_KEY_EXCHANGE_REQUEST    (11),
    MESH_KEY_EXCHANGE_RESPONSE   (12),
    FREQUENCY_SLOT               (13),
    GATEWAY_ADVERTISEMENT        (14),
    BINARY                       (15);

    private final int value;

    GTMessageDataType(int inputValue) {
        value = inputValue;
    }

    public int getValue() {
        return value;
    }

    // Message type
    public static final String kMessageTypeTextOnly                     = "0";
    /**
     * These string codes are a different scheme from the enum integers: "3" maps to
     * LOCATION_REQUEST_MESSAGE, whereas integer 3 is LOG_ON_MESSAGE.
     */
    public static final String kMessageTypeTextAndLocation              = "1";
    public static final String kMessageTypeLocationOnly                 = "2";
    public static final String kMessageTypeLocationRequestOnly          = "3";
    public static final String kMessageTypeLocationRequestAndText       = "4";
    /**
     * "5" maps to GROUP_CREATE, whose integer value is 6.
     */
    public static final String kMessageTypeSetGroupGID                  = "5";
    public static final String kMessageTypeLogOnTextOnly                = "6";
    public static final String kMessageTypePingTextOnly                 = "7";
    public static final String kMessageTypeFirmwarePublicKeyResponse    = "8";
    public static final String kMessageTypeUserPublicKeyResponse        = "9";
    public static final String kMessageTypePublicKeyRequest             = "10";
    public static final String kMessageTypeFileTransfer                 = "11";
    public static final String kMessageTypeNetRelayRequest              = "12";
    public static final String kMessageTypeNetRelaySuccessResponse      = "13";
    public static final String kMessageTypeMeshPublicKeyRequest         = "14";
    public static final String kMessageTypeMeshPublicKeyResponse        = "15";
    public static final String kMessageTypeTextAndFrequencySlot         = "16";
    public static final String kMessageTypeFrequencySlotOnly            = "17";
    public static final String kMessageTypeTextAndMapPerimeter          = "18";
    public static final String kMessageTypeMapPerimeterOnly             = "19";
    public static final String kMessageTypeTextAndMapRoute              = "20";
    public static final String kMessageTypeMapRouteOnly                 = "21";
    public static final String kMessageTypeTextAndCircle                = "22";
    public static final String kMessageTypeCircleOnly                   = "23";
    public static final String kMessageTypeTextAndSquare                = "24";
    public static final String kMessageTypeSquareOnly                   = "25";
    /**
     * "26" and "27" map to GATEWAY_ADVERTISEMENT (14) and BINARY (15).
     */
    public static final String kMessageTypeGatewayAdvertisement         = "26";
    public static final String kMessageTypeBinary                       = "27";

    /*
     * Method used to return what type of message
     */
    public static GTMessageDataType getMessageDataType(String messageType) {

        // Matching is by String equality; a null messageType throws NullPointerException, and any
        // string not listed, such as "99", reaches default and yields TEXT_MESSAGE.
        switch (messageType) {
            case kMessageTypeSetGroupGID:
                return GTMessageDataType.GROUP_CREATE;
            // Paired "text and" and "only" codes collapse to one constant, so the result alone
            // can't tell whether the message also carried text.
            case kMessageTypeLocationRequestAndText:
            case kMessageTypeLocationRequestOnly:
                return GTMessageDataType.LOCATION_REQUEST_MESSAGE;
            case kMessageTypeLogOnTextOnly:
                return GTMessageDataType.LOG_ON_MESSAGE;
            case kMessageTypePingTextOnly:
                return GTMessageDataType.PING_MESSAGE;
            case kMessageTypeFirmwarePublicKeyResponse:
                return GTMessageDataType.NEW_FIRMWARE_PUBLIC_KEY;
            case kMessageTypeUserPublicKeyResponse:
                return GTMessageDataType.NEW_USER_PUBLIC_KEY;
            case kMessageTypeFileTransfer:
                return GTMessageDataType.FILE_DATA;
            case kMessageTypePublicKeyRequest:
                return GTMessageDataType.PUBLIC_KEY_REQUEST;
            case kMessageTypeNetRelaySuccessResponse:
            case kMessageTypeNetRelayRequest:
                return GTMessageDataType.NET_RELAY;
            case kMessageTypeMeshPublicKeyRequest:
                return GTMessageDataType.MESH_KEY_EXCHANGE_REQUEST;
            case kMessageTypeMeshPublicKeyResponse:
                return GTMessageDataType.MESH_KEY_EXCHANGE_RESPONSE;
            case kMessageTypeTextAndFrequencySlot:
            case kMessageTypeFrequencySlotOnly:
                return GTMessageDataType.FREQUENCY_SLOT;
            case kMessageTypeGatewayAdvertisement:
                return GTMessageDataType.GATEWAY_ADVERTISEMENT;
            case kMessageTypeBinary:
                return GTMessageDataType.BINARY;
            // These labels fall through to default, so every location, map perimeter, route,
            // circle and square code is classified as TEXT_MESSAGE, the same as "0" text-only.
            case kMessageTypeTextAndMapPerimeter:
            case kMessageTypeMapPerimeterOnly:
            case kMessageTypeTextAndLocation:
            case kMessageTypeLocationOnly:
            case kMessageTypeMapRouteOnly:
            case kMessageTypeTextAndMapRoute:
            case kMessageTypeTextAndCircle:
            case kMessageTypeCircleOnly:
            case kMessageTypeTextAndSquare:
            case kMessageTypeSquareOnly:
            default:
                return GTMessageDataType.TEXT_MESSAGE;
        }
    }

    /**
     * Scans values() in declaration order and returns the first constant with that integer; values
     * are distinct, so at most one matches.
     */
    public static GTMessageDataType getEnumForValue(int value) {
        for (GTMessageDataType type : GTMessageDataType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        // Unknown integers, such as 1 or 16, return null rather than a default, unlike
        // getMessageDataType.
        return null;
    }
}
