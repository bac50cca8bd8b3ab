/*
 * Keeps an in-memory list of detailed debugging info records, mirrors it to an encrypted file
 * named ddi.log, and tells registered listeners about each added record. All disk work is posted
 * to one dedicated HandlerThread, so saves and loads run one after another in the order they were
 * posted and never overlap. addLog appends, notifies listeners synchronously on the caller's
 * thread, trims, then posts a save. The file is a Base64 string of the encrypted JSON array of
 * each record's flattened hex string, and loading reverses those steps.
 */
package com.taldera.sdk.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.responses.DetailedDebuggingInfoData;
import com.taldera.sdk.utils.FileUtils;
import com.taldera.sdk.utils.aes.Aes128EncryptionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class that contains a local log of the device's DDI command hex values
 * <p>
 * Use getDebuggingInfoDataList() to get current list
 */
public final class DdiLogManager {

    /**
     * Interface for listening to added logs
     */
    public interface DdiLogManagerListener {

        /**
         * Called when a new log is added
         *
         * @param ddiData The log added to the Data store
         */
        void logAdded(DetailedDebuggingInfoData ddiData);
    }

    /**
     * Created eagerly, so the disk thread starts when the class initializes.
     */
    private static final DdiLogManager instance = new DdiLogManager();

    private final List<DetailedDebuggingInfoData> logs;
    private final List<DdiLogManagerListener> listeners;
    private final Handler handler;

    private DdiLogManager() {

        // The thread has to be started before getLooper, which waits until the thread's looper
        // exists.
        HandlerThread thread = new HandlerThread("DdiLogManager Thread");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();

        handler = new Handler(thread.getLooper());

        logs = new ArrayList<DetailedDebuggingInfoData>();
        listeners = new ArrayList<DdiLogManagerListener>();
    }

    private List<DetailedDebuggingInfoData> parseDebuggingInfo(JSONArray jsonArray) throws JSONException {

        List<DetailedDebuggingInfoData> result = new ArrayList<>();
        int size = jsonArray.length();

        for (int i = 0; i < size; i++) {
            String detailedDebugInfoData = jsonArray.getString(i);
            result.add(new DetailedDebuggingInfoData(detailedDebugInfoData));
        }

        return result;
    }

    /**
     * Reaching 32 entries drops the oldest 16, so 32 becomes 16; called after every add, it keeps
     * the list below 32.
     */
    private void trimLogs() {

        synchronized (logs) {
            if (logs.size() >= 32) {
                //remove the first 16 entries
                for (int i = 0; i < 16; i++) {
                    logs.remove(0);
                }
            }
        }
    }

    /**
     * The snapshot is taken when the posted task runs, not when this is called. Lowering the
     * priority here applies to the handler thread itself, so after the first save every later
     * task, loads included, runs at background priority instead of the MAX_PRIORITY set in the
     * constructor.
     */
    private void saveToDisk() {

        handler.post(new Runnable() {
            @Override
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                Context context = TaldeRa.getContext();
                byte[] data = Aes128EncryptionUtils.encryptData(context, toJsonArray().toString().getBytes());
                String result = Base64.encodeToString(data, Base64.DEFAULT);
                FileUtils.writeToFileSynchronously(context, "ddi.log", result);
            }
        });
    }

    private JSONArray toJsonArray() {

        JSONArray jsonArray = new JSONArray();

        synchronized (logs) {
            for (DetailedDebuggingInfoData data : logs) {
                jsonArray.put(data.toFlattenedHexString());
            }
        }

        return jsonArray;
    }

    public static DdiLogManager getInstance() {

        return instance;
    }

    /**
     * Listeners run on the caller's thread while the listeners monitor is held, and the list is
     * iterated directly, so a listener must not add or remove listeners inside logAdded. They see
     * the record before the trim and save.
     */
    void addLog(DetailedDebuggingInfoData data) {

        synchronized (logs) {
            logs.add(data);
        }

        synchronized (listeners) {

            for (DdiLogManagerListener listener : listeners) {
                listener.logAdded(data);
            }
        }

        trimLogs();
        saveToDisk();
    }

    /**
     * Add a listener for logs being added to the log data store
     *
     * @param ddiLogManagerListener Listener for logs being added to the log data store
     */
    public void addListener(DdiLogManagerListener ddiLogManagerListener) {

        // Duplicates are detected with equals and ignored, so one listener is notified once per
        // log.
        synchronized (listeners) {
            if (!listeners.contains(ddiLogManagerListener)) {
                listeners.add(ddiLogManagerListener);
            }
        }
    }

    /**
     * The posted save writes an encrypted empty array, so the file is emptied after queued tasks
     * finish.
     */
    public void deleteAllLogs() {

        synchronized (logs) {
            logs.clear();
        }

        saveToDisk();
    }

    /**
     * Returns a copy, so callers can't change the stored list.
     */
    public List<DetailedDebuggingInfoData> getDebuggingInfoDataList() {

        synchronized (logs) {
            return new ArrayList<DetailedDebuggingInfoData>(logs);
        }
    }

    /**
     * A missing or empty file leaves the list untouched; a decode, decrypt or JSON failure before
     * the lock also leaves it, but a failure while parsing entries comes after the clear and
     * leaves it empty.
     */
    public void loadFromDisk() {

        handler.post(new Runnable() {
            @Override
            public void run() {

                Context context = TaldeRa.getContext();
                String data = FileUtils.loadFileSynchronously(context, "ddi.log", false);

                if (data == null || data.equals("")) {
                    return;
                }

                try {
                    byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
                    byte[] decrypted = Aes128EncryptionUtils.decryptData(context, encrypted);
                    JSONArray jsonArray = new JSONArray(new String(decrypted));

                    synchronized (logs) {
                        logs.clear();
                        logs.addAll(parseDebuggingInfo(jsonArray));
                    }
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        });
    }

    /**
     * Remove the provided listener from the list of listeners set to track changes
     *
     * @param ddiLogManagerListener Listener to be removed
     */
    public void removeListener(DdiLogManagerListener ddiLogManagerListener) {

        // Removing a listener that was never added changes nothing.
        synchronized (listeners) {
            listeners.remove(ddiLogManagerListener);
        }
    }
}
