package com.taldera.sdk.networking;

import com.taldera.sdk.logs.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Asynchronous request task sent with an HTTP POST request with raw JSON data
 */
public class PostJsonRequestAsyncTask extends PostRequestAsyncTask
{
    /**
     * The json data for the request
     */
    private String body;

    /**
     * Constructor
     *
     * @param body     the json data for the request
     * @param listener the listener to be added
     */
    public PostJsonRequestAsyncTask(String body, PostRequestTaskListener listener)
    {
        // The base params stay null; this class sends body instead of encoded form fields.
        super(listener);
        this.body = body;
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
                Logger.v("Making POST JSON request to %s", urlString);
                URL url = new URL(urlString);
                // Uses the base connection setup plus the JSON content type added by the override
                // below.
                HttpURLConnection connection = this.getUrlConnection(url);

                // The declared length must equal the number of bytes written below;
                // HttpURLConnection throws if more are written, or fewer by the time the stream
                // closes. A null body throws here and the task returns null.
                connection.setFixedLengthStreamingMode(this.body.getBytes(StandardCharsets.UTF_8).length);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(this.body.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();

                // Also records responseCode for the listener.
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

    @Override
    protected HttpURLConnection getUrlConnection(URL url) throws IOException
    {
        HttpURLConnection conn = super.getUrlConnection(url);
        conn.setRequestProperty("Content-Type", "application/json");
        return conn;
    }
}
