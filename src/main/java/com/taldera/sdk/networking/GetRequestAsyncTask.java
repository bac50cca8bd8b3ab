package com.taldera.sdk.networking;

import android.os.AsyncTask;

import com.taldera.sdk.logs.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Asynchronous request task sent with an HTTP GET request
 */
public class GetRequestAsyncTask extends AsyncTask<String, Void, byte[]>
{
    /**
     * The listener to be notified of completion
     */
    private final GetRequestTaskListener listener;
    private String authHeader;
    /**
     * Stays 0 if no response arrived. It is written in doInBackground and passed on in
     * onPostExecute.
     */
    private int responseCode;

    /**
     * Constructor
     *
     * @param listener the listener to be added
     */
    public GetRequestAsyncTask(GetRequestTaskListener listener)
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
    protected byte[] doInBackground(String... strings)
    {
        if (strings != null && strings.length > 0)
        {
            try
            {
                String urlString = strings[0];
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
                // Read while the request is being built, so setAuthHeader must be called before
                // execute.
                if (authHeader != null)
                {
                    urlConnection.setRequestProperty("Authorization", authHeader);
                }
                // Stored before the body is read, so the code is kept even if a later read fails
                // and the result is null.
                responseCode = urlConnection.getResponseCode();
                Logger.v("HTTP Response: %d", responseCode);
                InputStream is;
                // A code other than 200 or 201 still returns a body (the error body), so callers
                // must check the code. getErrorStream gives null when there is no body; the read
                // then throws and the task returns null.
                if (responseCode == 200 || responseCode == 201)
                {
                    is = urlConnection.getInputStream();
                }
                else
                {
                    is = urlConnection.getErrorStream();
                }

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                while ((bytesRead = is.read(buffer)) != -1)
                {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.close();
                is.close();
                return outputStream.toByteArray();
            }
            catch (UnknownHostException e)
            {
                Logger.w(e.getLocalizedMessage());
            }
            catch (Exception e)
            {
                Logger.w(e);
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
    protected void onPostExecute(byte[] response)
    {
        if (this.listener != null)
        {
            this.listener.onResponseReceived(response, responseCode);
        }
    }

    /**
     * Returns this so it can be chained before execute.
     */
    public GetRequestAsyncTask setAuthHeader(String authHeader)
    {
        this.authHeader = authHeader;
        return this;
    }

    /**
     * Interface that listens to request completion
     */
    public interface GetRequestTaskListener
    {
        /**
         * Callback method when the response is received from the request
         *
         * @param response the response from the request
         */
        void onResponseReceived(byte[] response, int responseCode);
    }
}
