package com.taldera.sdk.data;

import android.content.Context;
import android.util.Base64;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.FileUtils;
import com.taldera.sdk.utils.aes.Aes128EncryptionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Static class for verifying that a packet with a given `packetId` has not already been processed.
 * <p>
 * Stores the `packetIds` of each processed packet in a JSON file, which is encrypted using {@link com.taldera.sdk.utils.aes.Aes128EncryptionUtils}
 */
public final class PacketVerifier
{
    /**
     * Null until load() runs. The oldest ids are at the front, which is where trimPackets removes
     * from.
     */
    private static List<String> packetIds;

    private PacketVerifier()
    {
    }

    /**
     * Adds a `packetId` to an array of `packetIds` that have already been processed.
     *
     * @param packetId The packet ID to record.
     */
    static synchronized void addPacketId(String packetId)
    {
        // Trimming happens before the add, so the list peaks at 129 entries. The next add trims it
        // to 65 and then adds, giving 66.
        trimPackets();

        packetIds.add(packetId);
        persistPackets();
    }

    /**
     * Stores the PacketVerifier `packetIds` to the appropriate JSON file.
     */
    private static void persistPackets()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // The list is serialized and written under the class lock, so the last write
                // holds the newest ids whatever order the writer threads run in.
                synchronized (PacketVerifier.class)
                {
                    final byte[] data = new JSONArray(packetIds).toString().getBytes();
                    // Stored as Base64 text of the encrypted JSON array. load() reverses these
                    // steps in the opposite order.
                    String b64String = Base64.encodeToString(Aes128EncryptionUtils.encryptData(TaldeRa.getContext(), data), Base64.DEFAULT);
                    boolean savedToDisk = FileUtils.writeToFileSynchronously(TaldeRa.getContext(), "PacketVerification.json", b64String);

                    Logger.v("Saved PacketIdVerification to disk: " + savedToDisk);
                }
            }
        }).start();
    }

    /**
     * Verifies if a given packet has been processed before.
     *
     * @param packetId A unique identifer for the packet that was received.
     * @return Whether or not the packet has been processed before.
     */
    static synchronized boolean isKnownPacket(String packetId)
    {
        if (packetId == null)
        {
            return true; // a null packet id is treated as already processed
        } else
        {
            return packetIds.contains(packetId);
        }
    }

    /**
     * Removes half of the `packetIds` to prevent the array from becoming too large.
     */
    private static void trimPackets()
    {
        if (packetIds.size() > 128)
        {
            // Removes the older half from the front. For example, at 129 entries 64 are removed,
            // leaving 65.
            int removeCount = packetIds.size() / 2;
            for (int i = 0; i < removeCount; i++)
            {
                packetIds.remove(0);
            }
        }
    }

    /**
     * Loads the `packetIds` for previously processed packets from the appropriate JSON file.
     */
    public static void load()
    {
        if (packetIds == null)
        {
            // An empty list is assigned at once, before the file is read, and a second call does
            // nothing.
            packetIds = new ArrayList<>();

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    Context context = TaldeRa.getContext();
                    String b64String = FileUtils.loadFileSynchronously(context, "PacketVerification.json");

                    // A missing or empty file leaves the empty list in place.
                    if (b64String == null || b64String.equals(""))
                    {
                        Logger.d("No data to load for PacketIdVerification");

                    }
                    else
                    {
                        // Any Base64, decryption or JSON failure is only logged, and the list
                        // keeps its current contents.
                        try
                        {
                            byte[] decryptedBytes = Aes128EncryptionUtils.decryptData(context, Base64.decode(b64String, Base64.DEFAULT));

                            JSONArray json = new JSONArray(new String(decryptedBytes));

                            List<String> loadedIds = new ArrayList<>();
                            for (int i = 0; i < json.length(); i++)
                            {
                                String packetId = json.getString(i);

                                loadedIds.add(packetId);
                            }
                            // The stored ids go before any added while the file was read.
                            synchronized (PacketVerifier.class)
                            {
                                packetIds.addAll(0, loadedIds);
                            }

                            Logger.d("Successfully Loaded PacketIdVerification Data: %d", loadedIds.size());
                        } catch (Exception e)
                        {
                            Logger.w(e);
                        }
                    }
                }
            }).start();
        }
    }
}
