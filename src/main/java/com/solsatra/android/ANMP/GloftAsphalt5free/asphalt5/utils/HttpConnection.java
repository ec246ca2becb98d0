/*
 * Wraps one HttpURLConnection: openStream opens it and returns the body, and close disconnects it.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP download: openStream gives the response's body, close ends the connection.
 */
public class HttpConnection {
    private HttpURLConnection connection;

    /**
     * An error answer throws, a missing file (404) as FileNotFoundException.
     */
    public InputStream openStream(String url) throws IOException {
        // openConnection only prepares the connection; getInputStream sends the request and throws
        // for error responses.
        this.connection = (HttpURLConnection) new URL(url).openConnection();
        return this.connection.getInputStream();
    }

    public void close() {
        // Does nothing before openStream or on a second call, as the field is cleared.
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
    }
}
