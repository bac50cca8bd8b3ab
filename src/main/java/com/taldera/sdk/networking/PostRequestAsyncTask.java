package com.taldera.sdk.networking;

import android.os.AsyncTask;

import com.taldera.sdk.logs.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Asynchronous request task sent with an HTTP POST request
 */
public class PostRequestAsyncTask extends AsyncTask<String, Void, byte[]>
{
    /**
     * The listener to be notified of completion
     */
    private PostRequestTaskListener listener;

    /**
     * The params to be added
     */
    private HashMap<String, String> params;
    private String authHeader;
    /**
     * Protected so subclasses can set it through readResponseData. Stays 0 if no response arrived.
     */
    protected int responseCode;

    /**
     * Constructor
     *
     * @param listener the listener to be added
     */
    public PostRequestAsyncTask(PostRequestTaskListener listener)
    {
        this.listener = listener;
    }

    /**
     * Constructor
     *
     * @param params   the params to be added to the request
     * @param listener the listener to be added
     */
    public PostRequestAsyncTask(HashMap<String, String> params, PostRequestTaskListener listener)
    {
        this.params = params;
        this.listener = listener;
    }

    /**
     * Helper method to append the params to the request
     *
     * @param params the params to append
     * @return an encoded string with the params
     * @throws UnsupportedEncodingException invalid encoding
     */
    private static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException
    {
        // Entries follow HashMap iteration order. Example: {"q": "a b"} gives "q=a+b". A null key
        // or value makes URLEncoder throw, which doInBackground turns into a null result.
        StringBuilder result = new StringBuilder();
        if (params != null)
        {
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }

        return result.toString();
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
                Logger.v("Making POST request to %s", urlString);
                URL url = new URL(urlString);

                // With no params the body is empty, and a zero-length POST is still sent.
                byte[] postDataBytes = encodeParams(this.params).getBytes();

                // Subclasses add headers by overriding getUrlConnection.
                HttpURLConnection connection = this.getUrlConnection(url);

                connection.setFixedLengthStreamingMode(postDataBytes.length);

                OutputStream output = connection.getOutputStream();
                output.write(postDataBytes);
                output.close();
                return this.readResponseData(connection);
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
     * Shared setup for every POST subclass: 15-second connect and read timeouts, output enabled,
     * and the auth header when one is set. The header is read here on the background thread, so it
     * must be set before execute.
     */
    protected HttpURLConnection getUrlConnection(URL url) throws IOException
    {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(15000);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Connection", "close");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        if (authHeader != null)
        {
            urlConnection.setRequestProperty("Authorization", authHeader);
        }
        return urlConnection;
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

    protected byte[] readResponseData(HttpURLConnection connection) throws IOException
    {
        // Read before the body so the code is kept for the listener even if reading then fails.
        this.responseCode = connection.getResponseCode();
        Logger.v("HTTP Response: %d", responseCode);
        InputStream is;
        // A code other than 200 or 201 returns the error body. getErrorStream gives null when
        // there is none; the read then throws and the caller's catch produces null.
        if (responseCode == 200 || responseCode == 201)
        {
            is = connection.getInputStream();
        }
        else
        {
            is = connection.getErrorStream();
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

    /**
     * Returns this so it can be chained before execute.
     */
    public PostRequestAsyncTask setAuthHeader(String authHeader)
    {
        this.authHeader = authHeader;
        return this;
    }

    /**
     * Interface that listens to request completion
     */
    public interface PostRequestTaskListener
    {
        /**
         * Callback method when the response is received from the request
         *
         * @param response the response from the request
         */
        void onResponseReceived(byte[] response, int responseCode);
    }
}
