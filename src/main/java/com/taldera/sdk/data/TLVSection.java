package com.taldera.sdk.data;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Represents a structured section of data within a taldera message packet.
 */
public final class TLVSection
{
    /**
     * The minimum length of a TLVSection of data within a taldera message packet.
     */
    public static final int MIN_TLV_LENGTH = 0x03;
    /**
     * Represents the length of the data section.
     */
    private int length;
    /**
     * Represents the type of the data section.
     */
    private int type;
    /**
     * Represents the full length of the data section.
     */
    private int fullLength;
    /**
     * Represents the value stored in the data section.
     */
    private byte[] value;

    /**
     * Convenience constructor for creating an object from data.
     */
    public TLVSection()
    {
        // Empty placeholder that parseSection fills in. Until then value is null and fullLength is
        // 0.
        type = 0;
        value = null;
        length = 0;
    }

    /**
     * Helper constructor to create a {@link TLVSection} from an `int` value.
     *
     * @param type        The type of data in the {@link TLVSection}.
     * @param dataToParse The `int` value to parse into a {@link TLVSection}.
     */
    public TLVSection(int type, int dataToParse)
    {
        this.type = type;
        this.value = EndianUtils.integerToBigEndianBytes(dataToParse);
        this.length = value.length;
    }

    /**
     * Helper constructor to create a {@link TLVSection} from a `long` value.
     *
     * @param type        The type of data in the {@link TLVSection}.
     * @param dataToParse The `long` value to parse into a {@link TLVSection}.
     */
    public TLVSection(int type, long dataToParse)
    {
        this.type = type;
        this.value = EndianUtils.longToBigEndianBytes(dataToParse);
        this.length = value.length;
    }

    /**
     * Helper constructor to create a {@link TLVSection} from a `byte`.
     *
     * @param type        The type of data in the {@link TLVSection}.
     * @param dataToParse The `byte` value to parse into a {@link TLVSection}.
     */
    public TLVSection(int type, byte dataToParse)
    {
        this.type = type;
        this.value = new byte[]{dataToParse};
        this.length = value.length;
    }

    /**
     * Helper constructor to create a {@link TLVSection} from a `String`.
     *
     * @param type        The type of data in the {@link TLVSection}.
     * @param dataToParse The `String` to parse into a {@link TLVSection}.
     */
    public TLVSection(int type, String dataToParse)
    {
        this.type = type;
        // getBytes() uses the platform default charset, so the length counts encoded bytes, not
        // characters. For example, "é" under UTF-8 gives a length of 2.
        this.value = dataToParse.getBytes();
        this.length = value.length;
    }

    /**
     * Helper constructor to create a {@link TLVSection} from an array of `byte`s.
     *
     * @param type        The type of data in the {@link TLVSection}.
     * @param dataToParse The array of `byte`s to parse into a {@link TLVSection}.
     */
    public TLVSection(int type, byte[] dataToParse)
    {
        this.type = type;
        // Keeps the caller's array, not a copy. A null array throws NullPointerException on the
        // next line.
        this.value = dataToParse;
        this.length = value.length;
    }

    /**
     * Helper constructor to create a {@link TLVSection} from a `boolean`.
     *
     * @param type        The type of data in the {@link TLVSection}.
     * @param dataToParse The `boolean` value to parse into a {@link TLVSection}.
     */
    public TLVSection(int type, boolean dataToParse)
    {
        this.type = type;
        this.value = new byte[]{EndianUtils.boolToBigEndian(dataToParse)};
        this.length = value.length;
    }

    /**
     * Parses an array of bytes that may have extended Length Markers into a {@link TLVSection} of the appropriate type length and value.
     *
     * @param currentTlv the {@link TLVSection} that is currently being parsed.
     * @return a new {@link TLVSection} with the expected length and typed value.
     * @throws TLVSectionException With specifics.
     */
    private static TLVSection parseSection(byte[] tlvData, TLVSection currentTlv) throws TLVSectionException
    {
        TLVSection newTLV = new TLVSection();

        newTLV.type = EndianUtils.bytesToInteger(ByteUtils.safeCopyOfRange(tlvData, 0, 1));

        // When parsing the inner section of a 253/254/255 wrapper, the wrapper's type sets the
        // length-field width. For example, inside a 253 wrapper the inner length takes 2 bytes, so
        // the value starts at index 3.
        int valueStartIndex = lengthFieldSize(currentTlv != null ? currentTlv.type : newTLV.type) + 1;

        // For example, bytes 04 02 41 42 give type 4, length 2 and value 41 42.
        newTLV.length = EndianUtils.bytesToInteger(ByteUtils.safeCopyOfRange(tlvData, 1, valueStartIndex));
        if (newTLV.length == 0)
        {
            throw new TLVSectionException("TLV has length of zero :" + ByteUtils.bytesToHexString(tlvData));
        } else
        {
            // The check below rejects any copy whose size differs from the declared length.
            newTLV.value = ByteUtils.safeCopyOfRange(tlvData, valueStartIndex, valueStartIndex + newTLV.length);
        }

        if (newTLV.length != newTLV.value.length)
        {
            throw new TLVSectionException("TLV length did not match value length:" + ByteUtils.bytesToHexString(tlvData));
        } else
        {
            // Header plus value. In the example above, 1 type byte + 1 length byte + 2 value bytes
            // = 4.
            newTLV.fullLength = valueStartIndex + newTLV.value.length;
        }

        return newTLV;
    }

    /**
     * Used to determine if the length marker size is 2-4 bytes long and not just one byte.
     *
     * @param type the TLV type that is being checked for an extended length marker size.
     * @return `true` if the type is one that is associated with an extended length marker and `false` when it is not.
     */
    private static boolean isExtendedLengthMarker(int type)
    {
        // Types 253 to 255 are reserved as wrappers that signal a 2-, 3- or 4-byte length field.
        // This must stay in step with lengthFieldSize and lengthMarkerFor.
        switch (type)
        {
            case 253:
            {
                return true;
            }
            case 254:
            {
                return true;
            }
            case 255:
            {
                return true;
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * Used to determine how many bytes to use when reading or creating data from/to a byte buffer.
     *
     * @param type the TLV type to determine the number of bytes to read or create for.
     * @return the number of bytes expected to be used for the length field.
     */
    private static int lengthFieldSize(int type)
    {
        switch (type)
        {
            case 253:
                return 2;
            case 254:
                return 3;
            case 255:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Returns the type marker for the Length Marker field in the TLV data.
     *
     * @param length the integer value of the length of the Value portion of the TLV.
     * @return a byte that represents the Length Marker field value for a field in the TLV.
     */
    private static int lengthMarkerFor(int length)
    {
        // Maps the length's byte count to a marker. It returns -1 when one byte is enough;
        // createDataFromTLV calls it only when more bytes are needed.
        switch (EndianUtils.integerMinByteCount(length))
        {
            case 2:
                return 253;
            case 3:
                return 254;
            case 4:
                return 255;
            default:
                return -1;
        }
    }

    /**
     * Creates a byte array of TLV data from a `byte`.
     *
     * @param type  The type of TLV data.
     * @param value The `byte` value to create the TLV data.
     * @return A byte-array representing the TLV data.
     */
    public static byte[] createDataFromTLV(int type, byte value)
    {
        byte[] valueBytes = {value};
        return createDataFromTLV(type, valueBytes.length, valueBytes);
    }

    /**
     * Creates a byte array of TLV data from the given type and value.
     *
     * @param type   The type of TLV data.
     * @param length The length of the value.
     * @param value  The value to create the TLV data.
     * @return A byte-array representing the TLV data.
     */
    public static byte[] createDataFromTLV(int type, int length, byte[] value)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // For example, a length of 300 needs 2 bytes.
        int lengthFieldSize = EndianUtils.integerMinByteCount(length);
        // A wrapped section's length field is as wide as the wrapper's, which also counts this
        // header: 65533 bytes need 3.
        if (lengthFieldSize > 1 && !isExtendedLengthMarker(type))
        {
            lengthFieldSize = EndianUtils.integerMinByteCount(length + 1 + lengthFieldSize);
        }

        //Generate the TLV packet bytes for the given info
        try
        {
            output.write(EndianUtils.integerToBigEndianBytes(type, 1));
            output.write(EndianUtils.integerToBigEndianBytes(length, lengthFieldSize));
            output.write(value);

            // A long value is wrapped: the whole type/length/value block becomes the value of a
            // 253/254/255 section. For example, type 4 with 300 bytes forms a 303-byte block,
            // wrapped under 253 with a 2-byte length, for 306 bytes in total. The recursion stops
            // because the wrapper type is itself extended.
            if (lengthFieldSize > 1 && !isExtendedLengthMarker(type))
            {
                int lengthMarker = lengthMarkerFor(output.toByteArray().length);
                return createDataFromTLV(lengthMarker, output.toByteArray().length, output.toByteArray());
            }
        } catch (Exception exception)
        {
            // A write failure is logged, and whatever was written so far is returned.
            Logger.w(exception);
        }

        return output.toByteArray();
    }

    /**
     * Creates a byte array of TLV data from a byte array.
     *
     * @param type  The type of TLV data.
     * @param value The byte array value to create the TLV data.
     * @return A byte-array representing the TLV data.
     */
    public static byte[] createDataFromTLV(int type, byte[] value)
    {
        return createDataFromTLV(type, value.length, value);
    }

    /**
     * Used to convert a TLV block of data to a TLVSection object.
     *
     * @param tlvData the byte array of data to convert to a TLV object.
     * @return The expected TLV object.
     * @throws TLVSectionException With specifics.
     */
    public static TLVSection createTLVFromData(byte[] tlvData) throws TLVSectionException
    {
        return parseSection(tlvData, null);
    }

    /**
     * Parses a logical TLV data block into an array of {@link TLVSection}s.
     *
     * @param data The data to parse into an array of {@link TLVSection}s.
     * @return The array of {@link TLVSection}s generated from parsing the logical TLV data block.
     */
    public static ArrayList<TLVSection> tlvSectionsFromData(byte[] data) throws TLVSectionException
    {
        ArrayList<TLVSection> sections = new ArrayList<>();

        // Three bytes is the least that holds a type, a one-byte length and one value byte. A zero
        // length is rejected in parseSection.
        if (data == null || data.length < MIN_TLV_LENGTH)
        {
            throw new TLVSectionException("Data was null or too short for TLV :" + ByteUtils.bytesToHexString(data));
        } else
        {
            int index = 0;
            while (index < data.length)
            {
                // Each section is parsed from the tail of the data that starts at the current
                // index.
                byte[] remainingData = ByteUtils.safeCopyOfRange(data, index, data.length);

                TLVSection newTLV = TLVSection.createTLVFromData(remainingData);
                int sectionLength = newTLV.fullLength;

                if (isExtendedLengthMarker(newTLV.type))
                {
                    // A wrapper's value is parsed again as the real section, and the inner section
                    // replaces the wrapper in the result.
                    newTLV = parseSection(newTLV.value, newTLV);
                }

                sections.add(newTLV);

                index += sectionLength;
                // More sections than input bytes means parsing went astray, so everything is
                // discarded and an empty list is returned.
                if (sections.size() > data.length)
                {
                    sections.clear();
                    break;
                }
            }
        }

        return sections;
    }

    /**
     * Parses a logical TLV data block into an array of {@link TLVSection}s.
     *
     * @param data The data to parse into an array of {@link TLVSection}s.
     * @return The array of {@link TLVSection}s generated from parsing the logical TLV data block, or an empty list if parsing fails.
     */
    public static ArrayList<TLVSection> tlvSectionsFromDataEmptyListIfException(byte[] data)
    {
        try
        {
            return tlvSectionsFromData(data);
        } catch (TLVSectionException e)
        {
            Logger.w(e);
            // Callers get an empty list both when parsing fails and when nothing could be parsed.
            return new ArrayList<>();
        }
    }

    /**
     * Parses an array of {@link TLVSection}s to generate a byte array.
     *
     * @param sections The array of {@link TLVSection}s to parse into a byte array.
     * @return The byte array generated from the array of {@link TLVSection}s
     */
    public static byte[] tlvSectionsToData(ArrayList<TLVSection> sections)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        for (TLVSection section : sections)
        {
            try
            {
                // A section that fails to write is logged and skipped; the rest are still written.
                output.write(section.toBytes());
            } catch (Exception exception)
            {
                Logger.w(exception);
            }
        }

        return output.toByteArray();
    }

    /**
     * Method to return a readable string from a list of TLVs.
     *
     * @param sections the list of TLVs to convert to a string.
     * @return a string representation of the {@link TLVSection}s.
     */
    public static String toString(ArrayList<TLVSection> sections)
    {
        StringBuilder builder = new StringBuilder();

        for (TLVSection section : sections)
        {
            builder.append(section.toString());
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Calculates the length of the value plus two bytes for type and length.
     *
     * @return The length of the value plus two.
     */
    public int calculateFullLength()
    {
        // Assumes a one-byte type and a one-byte length. Parsed sections with extended lengths
        // report their real size through getFullLength.
        return this.value.length + 2;
    }

    /**
     * Gets the overall length of this {@link TLVSection}.
     *
     * @return The length of the data within this {@link TLVSection}.
     */
    public int getFullLength()
    {
        return this.fullLength;
    }

    /**
     * Gets the type of the data within this {@link TLVSection}.
     *
     * @return An `int` representing the type of data stored within this {@link TLVSection}.
     */
    public int getType()
    {
        return this.type;
    }

    /**
     * Gets the value stored within this {@link TLVSection} as a byte array.
     *
     * @return A byte array representing the value stored within this {@link TLVSection}.
     */
    public byte[] getValue()
    {
        return this.value;
    }

    /**
     * Generates a byte array representation for the TLV data.
     *
     * @return A byte array representation for this TLV data.
     */
    public byte[] toBytes()
    {
        // Re-encodes using the stored length. A length needing more than one byte gets wrapped
        // again by createDataFromTLV.
        return createDataFromTLV(this.type, this.length, this.value);
    }

    /**
     * Method to output a debug-friendly string.
     */
    @Override
    public String toString()
    {
        return String.format(Locale.US, " Type: %d Length: %d  Value: %s", this.type, this.length, ByteUtils.bytesToHexString(this.value));
    }

    /**
     * A basic exception for errors related to parsing of {@link TLVSection}.
     */
    public static class TLVSectionException extends Exception
    {
        public TLVSectionException(String message)
        {
            super(message);
        }
    }
}
