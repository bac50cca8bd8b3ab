package com.taldera.sdk.connection;

import com.taldera.sdk.data.CommandMode;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Processes individual chunks of data coming in and joins them into a complete byte array
 * once a full response or frame is joined
 */

final class ChunkProcessor {

    private final GTCommandCenter commandCenter;
    /**
     * Chunks waiting to form a frame. Only touched while holding this list's lock, in reset and
     * addChunk; the private helpers run only from inside addChunk.
     */
    private final List<byte[]> chunks;
    private final CommandMode mode;


    /**
     * Primary constructor for the ChunkProcessor
     *
     * @param mode the mode to process the chunks in
     */
    ChunkProcessor(final CommandMode mode) {
        commandCenter = GTCommandCenter.getInstance();
        chunks = new ArrayList<>();
        this.mode = mode;
    }

    /**
     * Joins the current chunks together
     *
     * @return the full frame or response byte array
     */
    private byte[] joinChunks(final List<byte[]> chunks) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // An empty list gives an empty array, which every check below treats as incomplete or as
        // having no valid start.
        if (chunks.size() >= 1) {
            try {
                for (final byte[] byteArray : chunks) {
                    outputStream.write(byteArray);
                }
            } catch (final IOException e) {
                Logger.w(e);
            }
        }

        return outputStream.toByteArray();
    }

    /**
     * Takes a look at the current chunks in the ChunkProcessor and determines if they comprise a complete
     * frame or response
     *
     * @return true if the chunks comprise a full response, and false if the response is either only part way
     * complete or it is invalid
     */
    private boolean isFrameComplete() {
        return mode == CommandMode.USB
                ? isUsbFrameComplete()
                : isMeshFrameComplete();
    }

    private boolean isUsbFrameComplete() {
        final byte[] frame = joinChunks(chunks);

        if (frame.length < 3) {
            return false;
        }

        // USB layout is start byte, two length bytes as decoded by EndianUtils.bytesToInteger,
        // then the payload. For example, a length of 5 needs exactly 8 bytes in total; any extra
        // trailing byte keeps the frame incomplete.
        final byte[] lengthBytes = Arrays.copyOfRange(frame, 1, 3);
        final byte[] payload = Arrays.copyOfRange(frame, 3, frame.length);
        return EndianUtils.bytesToInteger(lengthBytes) == payload.length;
    }

    private boolean isMeshFrameComplete() {
        final byte[] frame = joinChunks(chunks);
        final byte[] frameStart = ByteUtils.hexStringToByteArray("10");
        final byte[] frameEnd = ByteUtils.hexStringToByteArray("03");
        // Only reached after hasMeshStart, so the frame holds at least the two start bytes.
        byte[] previousBytes = Arrays.copyOfRange(frame, 0, 1);
        byte[] currentBytes;

        // The frame is complete at the first 0x10 0x03 pair whose 0x10 is not the second half of a
        // doubled 0x10. For example, 10 02 41 10 03 completes, but 10 02 41 10 10 03 does not.
        for (int i = 0; i < frame.length - 1; i++) {
            int startIndex = 1 + i;
            int endIndex = startIndex + 1;
            currentBytes = Arrays.copyOfRange(frame, startIndex, endIndex);

            if (previousBytes != null && ByteUtils.containsSameData(previousBytes, frameStart)) {
                // A doubled 0x10 is an escaped data byte, not a prefix for the next byte.
                if (ByteUtils.containsSameData(currentBytes, frameStart)) {
                    // Clearing it keeps the consumed 0x10 from pairing with the byte after it.
                    currentBytes = null;
                    // Frame end at the right place.
                } else if (ByteUtils.containsSameData(currentBytes, frameEnd)) {
                    return true;
                }
            }
            previousBytes = currentBytes;
        }

        return false;
    }

    /**
     * Checks the beginning of the received chunks of data to ensure that it is a valid
     * response
     *
     * @return true if the chunks include a valid start of response header
     */
    private boolean startsValidFrame() {
        return mode == CommandMode.USB
                ? hasUsbStart()
                : hasMeshStart();
    }

    private boolean hasUsbStart() {
        final byte[] frame = joinChunks(chunks);

        if (frame.length < 1) {
            return false;
        }

        final byte[] frameStart = ByteUtils.hexStringToByteArray("7E");
        final byte[] firstByteOfResponse = Arrays.copyOfRange(frame, 0, 1);
        return ByteUtils.containsSameData(firstByteOfResponse, frameStart);
    }

    private boolean hasMeshStart() {
        final byte[] frame = joinChunks(chunks);

        // Fewer than two bytes counts as no valid start, so addChunk drops the whole buffer.
        if (frame.length < 2) {
            return false;
        }

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(ByteUtils.hexStringToByteArray("10"));
            outputStream.write(ByteUtils.hexStringToByteArray("02"));
        } catch (final IOException e) {
            Logger.w(e);
        }
        final byte[] frameStart = outputStream.toByteArray();
        final byte[] firstTwoBytesOfResponse = Arrays.copyOfRange(frame, 0, 2);
        return ByteUtils.containsSameData(firstTwoBytesOfResponse, frameStart);
    }

    /**
     * Clears the ChunkProcessor of data.
     */
    void reset() {
        synchronized (chunks) {
            Logger.d("CLEARING CHUNK PROCESSOR");
            chunks.clear();
        }
    }

    /**
     * Adds the byte array 'chunk' to the current ChunkProcessor to be joined and dispatched.
     *
     * @param chunk the byte array to be added to the current ChunkProcessor
     */
    void addChunk(final byte[] chunk) {
        synchronized (chunks) {
            chunks.add(chunk);

            // A buffer whose first chunk does not open with the start marker is discarded whole.
            // Later chunks are only kept once a new chunk starts at the marker.
            if (startsValidFrame()) {
                if (isFrameComplete()) {
                    final byte[] joinedResponse = joinChunks(chunks);
                    // Cleared before dispatch so the next chunk starts a new frame. Dispatch runs
                    // under the lock, so concurrent addChunk calls wait for it.
                    chunks.clear();
                    commandCenter.dispatchResponse(joinedResponse);
                }
            } else {
                chunks.clear();
            }
        }
    }
}
