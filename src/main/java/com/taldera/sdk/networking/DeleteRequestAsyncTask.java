package com.taldera.sdk.networking;

import android.os.AsyncTask;

import com.taldera.sdk.logs.Logger;

import java.io.ByteArrayOutputStream;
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
 * Asynchronous request task sent with an HTTP DELETE request
 */
public class DeleteRequestAsyncTask extends AsyncTask<String, Void, byte[]>
{
    /**
     * The listener to be triggered on request completion
     */
    private DeleteRequestTaskListener listener;

    /**
     * The params to be added
     */
    private HashMap<String, String> params;

    /**
     * Constructor
     *
     * @param listener the listener to be added
     */
    public DeleteRequestAsyncTask(DeleteRequestTaskListener listener)
    {
        // params stays null, which sends an empty body.
        this.listener = listener;
    }

    /**
     * Constructor
     *
     * @param params   the params to be added to the request
     * @param listener the listener to be added
     */
    public DeleteRequestAsyncTask(HashMap<String, String> params, DeleteRequestTaskListener listener)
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
        // Entries follow HashMap iteration order, not insertion order. Example: {"q": "a b&c"}
        // gives "q=a+b%26c". A null key or value makes URLEncoder throw; doInBackground catches
        // this and returns null.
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
        // Only strings[0], the URL, is read. A call with no strings returns null without making a
        // request.
        if (strings != null && strings.length > 0)
        {
            try
            {
                String urlString = strings[0];
                Logger.v("Making DELETE request to %s", urlString);
                URL url = new URL(urlString);

                // URL-encoded text is pure ASCII, so the default-charset byte count matches the
                // characters.
                byte[] bodyBytes = DeleteRequestAsyncTask.encodeParams(this.params).getBytes();

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Allows 15 seconds to connect and 15 seconds between reads. A timeout lands in
                // the generic catch and yields null.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("DELETE");
                urlConnection.setRequestProperty("Connection", "close");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // The declared length must equal the number of bytes written below.
                urlConnection.setFixedLengthStreamingMode(bodyBytes.length);

                OutputStream output = urlConnection.getOutputStream();
                output.write(bodyBytes);
                output.close();

                int responseCode = urlConnection.getResponseCode();
                Logger.v("HTTP Response: %d", responseCode);

                // Any 2xx (e.g. 200, 202 or 204) returns data, empty when there is no body. Every
                // other code gives the listener null, the same as an exception.
                if (responseCode >= 200 && responseCode < 300)
                {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    InputStream is = urlConnection.getInputStream();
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
            }
            catch (UnknownHostException e)
            {
                // Must be caught before Exception, its superclass. Only the message is logged,
                // with no trace.
                Logger.w(e.getLocalizedMessage());
            }
            catch (Exception e)
            {
                Logger.w(e);
            }
        }
        return null;
    }

    /**
     * Handles the post-execution method
     *
     * @param response the response string from the request
     */
    @Override
    protected void onPostExecute(byte[] response)
    {
        // Runs on the main thread. The response is null on any failure or any code other than 2xx.
        if (this.listener != null)
        {
            this.listener.onResponseReceived(response);
        }
    }

    /**
     * Interface that listens to request completion
     */
    public interface DeleteRequestTaskListener
    {
        /**
         * Callback method when the response is received from the request
         *
         * @param response the response from the request
         */
        void onResponseReceived(byte[] response);
    }
}
