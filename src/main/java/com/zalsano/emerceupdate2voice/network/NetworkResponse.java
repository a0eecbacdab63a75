package com.zalsano.emerceupdate2voice.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The reply to a NetworkRequest: its status and body, read from the open connection.
 */
public class NetworkResponse {

    private final HttpURLConnection connection;

    public NetworkResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * The body of a successful reply; an error status throws.
     */
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    /**
     * The body as text; for an error status the error body, so that the backend's error is read too.
     */
    public String readResponse() throws IOException {
        InputStream in = null;
        try {
            in = connection.getResponseCode() >= 400 && connection.getErrorStream() != null
                    ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }
}
