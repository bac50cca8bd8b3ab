/*
 * Reads and writes text files in the app's private storage, and reads raw resources, either on the
 * calling thread or through AsyncTask subclasses that report back via listener interfaces. The
 * async loaders wrap their inputs in a parameter object that travels from execute into
 * doInBackground, where the shared readSource fills in its contents field, and then into
 * onPostExecute, which hands those contents to the listener. Writes follow the same pattern, with
 * WriteFileParams carrying a success flag. Reads add a newline after every line, and failures are
 * logged and surfaced as null or false rather than thrown.
 */
package com.taldera.sdk.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.taldera.sdk.logs.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class FileUtils {

    /**
     * Common carrier for the async loaders: contents is filled by readSource on the background
     * thread and then read on the main thread in onPostExecute.
     */
    private static class FileLoadParams {
        public Context context;
        public String contents;
        public LoadFromFileListener listener;
    }

    /**
     * Makes readSource use openFileInput, so fileName is resolved against the app's private files
     * directory.
     */
    private static class LoadFileParams extends FileLoadParams {
        public String fileName;

        public LoadFileParams(Context context, String fileName, LoadFromFileListener listener) {
            this.context = context;
            this.fileName = fileName;
            this.listener = listener;
        }
    }

    /**
     * Makes readSource use openRawResource, so resourceId must name a raw resource packaged with
     * the app.
     */
    private static class LoadRawFileParams extends FileLoadParams {
        public int resourceId;

        public LoadRawFileParams(Context context, int resourceId, LoadFromFileListener listener) {
            this.context = context;
            this.resourceId = resourceId;
            this.listener = listener;
        }
    }

    /**
     * Picks the stream by the runtime subclass of loadParams and returns the same object it was
     * given, which is why the task classes can cast the result back to their own parameter type.
     * If the object is neither subclass, no stream is opened and contents keeps its prior value.
     */
    private static FileLoadParams readSource(FileLoadParams loadParams) {
        try {
            InputStream inputStream = null;
            if (loadParams instanceof LoadRawFileParams) {
                LoadRawFileParams rawFileParams = (LoadRawFileParams)loadParams;
                inputStream = loadParams.context.getResources().openRawResource(rawFileParams.resourceId);
            } else if (loadParams instanceof LoadFileParams) {
                LoadFileParams fileParams = (LoadFileParams)loadParams;
                inputStream = loadParams.context.openFileInput(fileParams.fileName);
            }
            if (inputStream != null) {
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                // readLine strips the line terminator and a "\n" is appended back, so "a\r\nb"
                // becomes "a\nb\n"; an empty file yields "".
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append("\n");
                }

                loadParams.contents = stringBuilder.toString();
                streamReader.close();
                inputStream.close();
                reader.close();
            }

        } catch (FileNotFoundException fileNotFoundException) {
            // FileNotFoundException has to be caught before its superclass IOException; on either
            // path contents is not assigned, and since the tasks clear it first, listeners receive
            // null.
            Logger.w("FileUtils.loadFile: File not found: %s", fileNotFoundException.toString());
        } catch (IOException ioException) {
            Logger.e("FileUtils.loadFile: Cannot read file: %s", ioException.toString());
        }
        return loadParams;
    }

    /**
     * Returns at once; the listener is called later on the main thread with the text or null, and
     * execute is expected to be called from the main thread.
     */
    public static void loadFile(Context context, String fileName, LoadFromFileListener listener) {
        LoadFileTask fileTask = new LoadFileTask();
        LoadFileParams params = new LoadFileParams(context, fileName, listener);
        fileTask.execute(params);
    }

    public static String loadFileSynchronously(Context context, String fileName) {
        return loadFileSynchronously(context, fileName, true);
    }

    /**
     * checkExistence only decides whether a missing file is logged; a missing or unreadable file
     * returns null either way, so callers probing for optional files can pass false to stay quiet.
     */
    public static String loadFileSynchronously(Context context, String fileName, boolean checkExistence) {
        String result = null;
        try (InputStream inputStream = context.openFileInput(fileName)) {

            if (inputStream != null) {
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append("\n");
                }

                result = stringBuilder.toString();
                streamReader.close();
                inputStream.close();
                reader.close();
            }

        } catch (FileNotFoundException fileNotFoundException) {
            if (checkExistence) {
                Logger.w("FileUtils.Synchronously: File not found: %s", fileNotFoundException.toString());
            }
        } catch (IOException ioException) {
            Logger.e("FileUtils.Synchronously: Cannot read file: %s", ioException.toString());
        }
        return result;
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the listener
     * callback does not run on the thread doing the file I/O.
     */
    private static class LoadFileTask extends AsyncTask<LoadFileParams, Void, LoadFileParams> {
        protected LoadFileParams loadInBackground(LoadFileParams... params) {
            if (params != null && params.length > 0) {
                LoadFileParams loadParams = params[0];
                // Clears contents so that a failed read reports null rather than any earlier
                // value.
                loadParams.contents = null;
                return (LoadFileParams)readSource(loadParams);
            }
            return null;
        }
        protected void notifyLoadResult(LoadFileParams result) {
            if (result != null && result.listener != null) {
                result.listener.didLoadFileData(result.contents);
            }
        }

        @Override
        protected LoadFileParams doInBackground(LoadFileParams... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(final LoadFileParams result) {
            notifyLoadResult(result);
        }
    }

    /**
     * Same flow as loadFile, but reads a packaged raw resource instead of a private file.
     */
    public static void loadRawFile(Context context, int resourceID, LoadFromFileListener listener) {
        LoadRawFileTask fileTask = new LoadRawFileTask();
        LoadRawFileParams params = new LoadRawFileParams(context, resourceID, listener);
        fileTask.execute(params);
    }

    private static class LoadRawFileTask extends AsyncTask<LoadRawFileParams, Void, LoadRawFileParams> {
        protected LoadRawFileParams loadRawInBackground(LoadRawFileParams... params) {
            if (params != null && params.length > 0) {
                LoadRawFileParams loadParams = params[0];
                loadParams.contents = null;
                return (LoadRawFileParams)readSource(loadParams);
            }
            return null;
        }
        protected void notifyRawLoadResult(LoadRawFileParams result) {
            if (result != null && result.listener != null) {
                result.listener.didLoadFileData(result.contents);
            }
        }

        @Override
        protected LoadRawFileParams doInBackground(LoadRawFileParams... params) {
            return loadRawInBackground(params);
        }

        @Override
        protected void onPostExecute(final LoadRawFileParams result) {
            notifyRawLoadResult(result);
        }
    }

    public interface LoadFromFileListener {
        void didLoadFileData(String contents);
    }

    public static void writeToFile(Context context, String fileName, String contents, WriteToFileListener listener) {
        WriteFileTask fileTask = new WriteFileTask();
        WriteFileParams params = new WriteFileParams(context, fileName, contents, listener);
        fileTask.execute(params);
    }

    /**
     * success stays false unless the write finishes without an IOException, so listeners receive
     * false on any failure.
     */
    private static class WriteFileParams {
        Context context;
        String fileName;
        String contents;
        WriteToFileListener listener;
        boolean success;

        public WriteFileParams(Context context, String fileName, String contents, WriteToFileListener listener) {
            this.context = context;
            this.fileName = fileName;
            this.contents = contents;
            this.listener = listener;
            this.success = false;
        }
    }

    public interface WriteToFileListener {
        void didWriteToDisk(boolean success);
    }

    private static class WriteFileTask extends AsyncTask<WriteFileParams, Void, WriteFileParams> {
        protected WriteFileParams writeInBackground(WriteFileParams... params) {
            if (params != null && params.length > 0) {
                WriteFileParams writeParams = params[0];
                // MODE_PRIVATE replaces any existing file of that name instead of appending, and
                // creates the file if it is missing.
                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(writeParams.context.openFileOutput(writeParams.fileName, Context.MODE_PRIVATE))) {
                    outputStreamWriter.write(writeParams.contents);
                    outputStreamWriter.close();
                }
                catch (IOException e) {
                    Logger.e("File write failed: %s", e.toString());
                    // Returns early so success is never set; the callback still runs and receives
                    // false.
                    return writeParams;
                }
                writeParams.success = true;
                return writeParams;
            }
            // With no parameters the task yields null, and notifyWriteResult then skips the
            // callback.
            return null;
        }
        protected void notifyWriteResult(WriteFileParams result) {
            if (result != null && result.listener != null) {
                result.listener.didWriteToDisk(result.success);
            }
        }

        @Override
        protected WriteFileParams doInBackground(WriteFileParams... params) {
            return writeInBackground(params);
        }

        @Override
        protected void onPostExecute(final WriteFileParams result) {
            notifyWriteResult(result);
        }
    }

    /**
     * Same write as the async task, but run on the caller's thread; true means the text was
     * written, and false means an IOException was logged.
     */
    public static boolean writeToFileSynchronously(Context context, String fileName, String contents) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(contents);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Logger.w(e);
            return false;
        }
        return true;
    }

    private FileUtils() {
    }
}
