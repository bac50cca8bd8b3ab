/*
 * Downloads the URL in strings[0] to the file path in strings[1] on a background thread, then
 * hands the file and HTTP status to a listener on the main thread. While the body is copied, each
 * chunk can publish a percent that reaches the listener through onProgressChanged. After that,
 * onResponseReceived gets the file, or null on failure. setAuthHeader has to be called before
 * execute for the Authorization header to be sent. responseCode is written in the background and
 * read later by onPostExecute and getResponseCode.
 */
package com.taldera.sdk.networking;

import android.os.AsyncTask;

import com.taldera.sdk.logs.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Asynchronous request task sent with an HTTP GET request primed for download with progress updates
 */
public class GetRequestDownloadAsyncTask extends AsyncTask<String, Integer, File>
{
    /**
     * The listener to be notified of completion
     */
    private final GetRequestDownloadTaskListener listener;
    private String authHeader;
    /**
     * Stays 0 if the request fails before a status is read, and the listener then receives that 0.
     */
    private int responseCode;

    /**
     * Constructor
     *
     * @param listener the listener to be added
     */
    public GetRequestDownloadAsyncTask(GetRequestDownloadTaskListener listener)
    {
        this.listener = listener;
    }

    /**
     * Executes the asynchronous task
     *
     * @param strings the strings for the request
     * @return the data returned from the response
     */
    @Override
    protected File doInBackground(String... strings)
    {
        if (strings != null && strings.length > 0)
        {
            File downloadFile = null;
            try
            {
                String urlString = strings[0];

                downloadFile = new File(strings[1]);
                // Missing parent directories are created before any network call; if that fails,
                // the task ends with null.
                if (!downloadFile.getParentFile().exists())
                {
                    if (!downloadFile.getParentFile().mkdirs())
                    {
                        Logger.e("Error creating download directory");
                        return null;
                    }
                }

                Logger.v("Making GET request to %s", urlString);
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Connection", "close");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                if (authHeader != null)
                {
                    urlConnection.setRequestProperty("Authorization", authHeader);
                }
                responseCode = urlConnection.getResponseCode();
                Logger.v("HTTP Response: %d", responseCode);
                InputStream is;
                // Only 200 and 201 read the normal body; any other status reads the error stream,
                // and that body is still written to the file and the file returned, so callers
                // must check the response code.
                if (responseCode == 200 || responseCode == 201)
                {
                    is = urlConnection.getInputStream();
                }
                else
                {
                    is = urlConnection.getErrorStream();
                }
                int bytesRead = 0;
                double totalBytesRead = 0;
                final FileOutputStream os = new FileOutputStream(downloadFile);
                // Held as a double so the division below is not integer division; when the server
                // sends no length this is -1 and progress is never published.
                double contentLength = urlConnection.getContentLength();
                byte data[] = new byte[1024];
                while ((bytesRead = is.read(data)) != -1)
                {
                    os.write(data, 0, bytesRead);
                    if (contentLength > 0)
                    {
                        totalBytesRead += bytesRead;
                        // Example: 512 of 2048 bytes read gives (512 / 2048) * 100 = 25.
                        publishProgress((int) ((totalBytesRead / contentLength) * 100));
                    }
                }
                os.close();
                is.close();
                return downloadFile;
            }
            catch (UnknownHostException e)
            {
                Logger.w(e.getLocalizedMessage());
            }
            catch (Exception e)
            {
                Logger.w(e);
                // For failures other than an unknown host, the partly written file is removed if
                // possible, and the listener then receives null.
                if (downloadFile != null && downloadFile.delete())
                {
                    Logger.d("Deleted output file");
                }
            }
        }
        return null;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    /**
     * Handles the post-execution method
     *
     * @param response Response string from the request
     */
    @Override
    protected void onPostExecute(File response)
    {
        if (this.listener != null)
        {
            this.listener.onResponseReceived(response, responseCode);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        if (this.listener != null)
        {
            // Runs on the main thread with the single percent value passed to publishProgress.
            this.listener.onProgressChanged(progress[0]);
        }
    }

    /**
     * Interface that listens to request completion
     */
    public interface GetRequestDownloadTaskListener
    {
        /**
         * Callback method when the response is received from the request
         *
         * @param response the response from the request
         */
        void onResponseReceived(File response, int responseCode);

        void onProgressChanged(int progress);
    }

    /**
     * Returns this so the call can be chained before execute.
     */
    public GetRequestDownloadAsyncTask setAuthHeader(String authHeader)
    {
        this.authHeader = authHeader;
        return this;
    }
}
