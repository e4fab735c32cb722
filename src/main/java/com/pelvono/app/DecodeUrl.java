package com.pelvono.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a URL with GET and returns its body as text. When the system property pelvono.server is
 * set (e.g. http://127.0.0.1:8089), it replaces the scheme and host of every URL the app opens.
 */
public class DecodeUrl {

    public String getOnline(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) serverUrl(url).openConnection();
        try {
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    static URL serverUrl(String url) throws MalformedURLException {
        URL codeUrl = new URL(url);
        String server = System.getProperty("pelvono.server");
        if (server == null || server.isEmpty()) {
            return codeUrl;
        }
        return new URL(server + codeUrl.getFile());
    }

    static String readAll(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            return body.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
