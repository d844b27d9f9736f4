package com.valvotia.mp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on the SHOUTcast v1 server that hosts it: GET /7.html on the
 * stream's host and port, whose body is one CSV line
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class TrackInfoLoadTask extends MetadataLoader<String, LookupResult> {

    /**
     * Told the outcome on the main thread. After an error the listener is still handed
     * {@link LookupResult#empty()}, because only the result closes the screen's progress dialog.
     */
    public interface LookupListener {
        void onLookupResult(LookupResult result);

        /**
         * @param uri  the stream uri that was looked up, which screens remember as a bad stream
         * @param code -1 the URL can't be built or the host can't be reached, -2 I/O error or
         *             timeout (worth asking again), -3 the reply is not a status page
         */
        void onLookupError(String uri, int code);
    }

    private static final int TIMEOUT_MS = 10000;

    private final LookupListener listener;
    private String uri;
    private int error;

    public TrackInfoLoadTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // v1 servers give the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.connect();
        } catch (IOException e) {
            error = -1;
            return null;
        }
        StringBuilder body = new StringBuilder();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            error = -2;
            return null;
        } finally {
            connection.disconnect();
        }
        // At most 7 parts, as the song title may itself hold commas.
        String[] parts = body.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            error = -3;
            return null;
        }
        try {
            LookupResult result = new LookupResult(parts[6]);
            result.currentListeners = Integer.parseInt(parts[0].trim());
            result.status = Integer.parseInt(parts[1].trim());
            result.peakListeners = Integer.parseInt(parts[2].trim());
            result.maxListeners = Integer.parseInt(parts[3].trim());
            result.uniqueListeners = Integer.parseInt(parts[4].trim());
            result.bitrate = Integer.parseInt(parts[5].trim());
            return result;
        } catch (NumberFormatException e) {
            error = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (result == null) {
            listener.onLookupError(uri, error);
            result = LookupResult.empty();
        }
        listener.onLookupResult(result);
    }
}
