/*
 * Keeps an in-memory list of basic debugging info records and mirrors it to an encrypted file
 * named bdi.log. addLog appends a record, trims the list and then starts a background save;
 * deleteAllLogs clears the list and saves; loadFromDisk reads the file on a background thread and
 * replaces the list. The file holds a JSON array of each record's flattened hex string, encrypted
 * with the AES helper and then Base64-encoded, and loading undoes those steps in reverse. The list
 * is guarded by its own monitor, and readers get copies rather than the live list.
 */
package com.taldera.sdk.data;

import android.content.Context;
import android.util.Base64;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.responses.BasicDebuggingInfoData;
import com.taldera.sdk.utils.FileUtils;
import com.taldera.sdk.utils.aes.Aes128EncryptionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class that contains a local log of the device's BDI command hex values
 * <p>
 * Use getDebuggingInfoDataList() to get current list
 */
public final class BdiLogManager {

    /**
     * Created eagerly when the class initializes, so every caller shares one list.
     */
    private static final BdiLogManager instance = new BdiLogManager();

    /**
     * Every read and write of this list synchronizes on the list itself.
     */
    private final List<BasicDebuggingInfoData> logs = new ArrayList<BasicDebuggingInfoData>();

    private BdiLogManager() {

        /* Private constructor */
    }

    private List<BasicDebuggingInfoData> parseDebuggingInfo(JSONArray jsonArray) throws JSONException {

        List<BasicDebuggingInfoData> result = new ArrayList<>();
        int size = jsonArray.length();

        for (int i = 0; i < size; i++) {
            String basicDebugInfoData = jsonArray.getString(i);
            result.add(new BasicDebuggingInfoData(basicDebugInfoData));
        }

        return result;
    }

    /**
     * Once the list reaches 32 entries the oldest 16 are dropped, so 32 becomes 16; because addLog
     * calls this after each append, the list stays below 32 after each add.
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
     * Starts a new thread on every call. The file gets a snapshot taken when that thread runs, not
     * when the call was made; the threads write one at a time, so the last write is the newest.
     */
    private void saveToDisk() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                Context context = TaldeRa.getContext();
                // This lock is the manager object, separate from the list's monitor, which
                // toJsonArray takes inside it.
                synchronized (BdiLogManager.this) {
                    // Snapshot the list as JSON, encrypt its bytes, then Base64 the result so the
                    // file holds text.
                    byte[] data = Aes128EncryptionUtils.encryptData(context, toJsonArray().toString().getBytes());
                    String result = Base64.encodeToString(data, Base64.DEFAULT);
                    FileUtils.writeToFileSynchronously(context, "bdi.log", result);
                }
            }
        });

        thread.start();
    }

    private JSONArray toJsonArray() {

        JSONArray jsonArray = new JSONArray();

        synchronized (logs) {
            for (BasicDebuggingInfoData data : logs) {
                jsonArray.put(data.toFlattenedHexString());
            }
        }

        return jsonArray;
    }

    public static BdiLogManager getInstance() {

        return instance;
    }

    /**
     * Order matters: the trim runs before the save, so the file never receives the untrimmed
     * 32-entry list from this call.
     */
    void addLog(BasicDebuggingInfoData data) {

        synchronized (logs) {
            logs.add(data);
        }

        trimLogs();
        saveToDisk();
    }

    /**
     * The save that follows writes an encrypted empty array, so the file is emptied too.
     */
    public void deleteAllLogs() {

        synchronized (logs) {
            logs.clear();
        }

        saveToDisk();
    }

    public List<BasicDebuggingInfoData> getDebuggingInfoDataList() {

        synchronized (logs) {
            return new ArrayList<BasicDebuggingInfoData>(logs);
        }
    }

    /**
     * Runs on its own thread with no ordering against addLog, so loaded entries replace anything
     * added in between. A missing or empty file leaves the list untouched; a decode, decrypt or
     * JSON failure before the lock also leaves it, but a failure while parsing entries happens
     * after the clear and leaves it empty.
     */
    public void loadFromDisk() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                Context context = TaldeRa.getContext();
                String data = FileUtils.loadFileSynchronously(context, "bdi.log", false);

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

        thread.start();
    }
}
