/*
 * Fetches a segment on a new thread for each call, with the given request headers, and passes the
 * body and content type to the callback, using the default content type when the response has
 * none. A status outside 2xx becomes an IOException, so the callback's onFailure gets its text,
 * e.g. "java.io.IOException: HTTP 404".
 */
package com.cdnbye.core.segment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

// The HTTP loader: fetches a segment's URL off the calling thread.
public class HttpLoader {
    // set while the scheduler is destroyed: no load starts or answers
    public static volatile boolean stopped;

    public static void load(final Segment segment, final Map<String, String> headers, final LoadCallback callback) {
        // The flag is checked before the thread starts and again before either callback, so a load
        // that is running when the flag is set finishes without calling back.
        if (stopped) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(segment.getUrlString()).openConnection();
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    int code = conn.getResponseCode();
                    if (code / 100 != 2) throw new IOException("HTTP " + code);
                    byte[] data;
                    try (InputStream in = conn.getInputStream()) {
                        data = in.readAllBytes();
                    }
                    String contentType = conn.getContentType();
                    if (!stopped) callback.onLoaded(data, contentType != null ? contentType : Segment.getDefaultContentType());
                } catch (IOException e) {
                    if (!stopped) callback.onFailure(e.toString());
                }
            }
        }).start();
    }
}
