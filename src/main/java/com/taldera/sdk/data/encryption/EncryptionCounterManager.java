/*
 * Hands out a per-destination 16-bit message counter, kept in a JSON map keyed by the destination
 * GID in decimal and saved to Counters.json as Base64 text. load() installs an empty map and
 * starts a background read; getAndIncrementCounter joins that reader before counting. Each
 * increment starts a new thread that writes the whole map. The reader, the writers and counting
 * all lock the single instance, so they run one at a time.
 */
package com.taldera.sdk.data.encryption;

import android.util.Base64;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

final public class EncryptionCounterManager
{
    private static final EncryptionCounterManager instance;

    static
    {
        instance = new EncryptionCounterManager();
    }

    /**
     * Null until load() runs, so load() must be called before any counter is requested.
     */
    private JSONObject counters;

    private Thread loader;

    private EncryptionCounterManager() {}

    private void incrementCounter(String groupKey)
    {
        try
        {
            if (this.counters.has(groupKey))
            {
                short lastCounterValue = (short) this.counters.getInt(groupKey);
                // Counters wrap: a stored 32767 becomes -32768, and the next increment gives
                // -32767.
                short newCounterValue = lastCounterValue == Short.MAX_VALUE ? Short.MIN_VALUE : (short) (lastCounterValue + 1);
                this.counters.put(groupKey, newCounterValue);
            } else
            {
                // A group seen for the first time stores 1, because the value handed out for it
                // was the default 0.
                this.counters.put(groupKey, 1);
            }

        } catch (JSONException ex)
        {
            Logger.w(ex);
        }

        // Runs for every increment, even after a logged JSON error, so the file is rewritten after
        // each count.
        saveCountersAsync();
    }

    private void saveCountersAsync()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Waits for any count or load in progress to finish before serializing the map.
                synchronized (instance)
                {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    String countersString = counters.toString();
                    // Base64.DEFAULT must match the decode in load().
                    String base64EncodedCounters = Base64.encodeToString(countersString.getBytes(), Base64.DEFAULT);
                    boolean success = FileUtils.writeToFileSynchronously(TaldeRa.getContext(), "Counters.json", base64EncodedCounters);
                    Logger.v("Saved EncryptionCounters to disk: %s", success);
                }
            }
        }).start();
    }

    public static EncryptionCounterManager getInstance()
    {
        return instance;
    }

    short getAndIncrementCounter(long groupGID)
    {
        // Counting waits for the stored counters, so no stored value is handed out again.
        try
        {
            if (loader != null)
            {
                loader.join();
            }
        } catch (InterruptedException ex)
        {
            Logger.w(ex);
        }

        // Under the instance lock, as the writer threads are, so they never see the map change.
        synchronized (this)
        {
            String groupGIDKey = Long.toString(groupGID);
            // Example: for a new GID 42 this returns 0 and stores 1; the next call returns 1 and
            // stores 2.
            short counter = (short) counters.optInt(groupGIDKey, 0);
            incrementCounter(groupGIDKey);
            return counter;
        }
    }

    /**
     * Only the first call does anything. An empty map is installed at once, and it is replaced by
     * the decoded file contents when the background read finishes; counting waits for that.
     */
    public void load()
    {
        if (counters == null)
        {
            counters = new JSONObject();
            loader = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (instance)
                    {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        String encodedCountersString = FileUtils.loadFileSynchronously(TaldeRa.getContext(), "Counters.json");
                        // A missing or empty file leaves the empty map in place, so counting
                        // starts from 0 for every group.
                        if (encodedCountersString != null && !encodedCountersString.equals(""))
                        {
                            try
                            {
                                byte[] decodedCountersData = Base64.decode(encodedCountersString, Base64.DEFAULT);
                                String decodedCountersString = new String(decodedCountersData);
                                // A Base64 or JSON failure is only logged and keeps the empty map.
                                counters = new JSONObject(decodedCountersString);
                            } catch (Exception ex)
                            {
                                Logger.w(ex);
                            }
                        } else
                        {
                            Logger.d("No data to load for EncryptionCounterManager");
                        }
                    }
                }
            });
            loader.start();
        }
    }
}
