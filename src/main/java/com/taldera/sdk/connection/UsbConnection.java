package com.taldera.sdk.connection;

import android.content.Context;

import com.taldera.sdk.data.CommandMode;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.packets.GTPacket;
import com.taldera.sdk.logs.Logger;

/**
 * Packets over USB: a command's packets go out through the {@link DataListener}; the bytes read from the port
 * are joined into responses by a {@link ChunkProcessor}.
 */
final class UsbConnection {

    interface DataListener {
        void writeBytes(byte[] data);
    }

    private final DataListener dataListener;
    private final ChunkProcessor chunkProcessor = new ChunkProcessor(CommandMode.USB);

    UsbConnection(Context context, DataListener dataListener) {
        this.dataListener = dataListener;
    }

    void stopConnection() {
        chunkProcessor.reset();
    }

    void writeCommand(GTCommand command) {
        for (GTPacket packet : command.packets) {
            dataListener.writeBytes(packet.data);
        }
    }

    void onPacketReceived(byte[] data) {
        chunkProcessor.addChunk(data);
    }

    void onEchoProcessed() {
        Logger.i("USB ECHO PROCESSED, READY FOR COMMANDS");
    }
}
