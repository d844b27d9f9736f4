package com.valvotia.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one request at a time on the worker
 * thread. The bytes go to a partial file that is renamed when complete, so TO_PATH never holds
 * half a file. Every reply carries the request's extras, so the service gets back its own
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.valvotia.mp3.extra.";
    private static final String CANCEL = "com.valvotia.mp3.FileDownloader.action.CANCEL";
    /** Sends a report at most this often while bytes arrive. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Cancel time by url: a request made before its url's cancel is cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here on the main thread, so the download running on the worker sees it at
     * once. The intent still joins the queue, where it does nothing, so the service stops as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent reply(String name, Intent request) {
        Intent intent = new Intent("com.valvotia.mp3.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || request.getAction() != null)
            return; // a cancel, already noted by onStartCommand
        if (isCancelled(request)) {
            send(reply("CANCELLED", request));
            return;
        }
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE a complete file already there is kept as the download.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(reply("DOWNLOADED", request));
            return;
        }
        send(reply("DOWNLOADING", request));
        File partial = new File(file.getPath() + AudioCacheMap.PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, code + " " + connection.getResponseMessage() + ": " + url);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(request, "Refused " + type + ": " + url);
                return;
            }
            long total = connection.getContentLength();
            partial.getParentFile().mkdirs();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        Intent progress = reply("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done);
                        // Left out when the length is unknown, so no bar is shown.
                        if (total >= 0)
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (cancelled) {
                partial.delete();
                send(reply("CANCELLED", request));
            }
            else if (partial.renameTo(file))
                send(reply("DOWNLOADED", request));
            else
                throw new IOException("Cannot rename " + partial + " to " + file);
        } catch (IOException e) {
            partial.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
