package com.pelvono.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One POST request: the headers set before doPost go with it, and its status and body are kept
 * for the caller. Honours the pelvono.server setting as DecodeUrl does.
 */
public class HttpRequest {

    private final Map<String, String> headers = new LinkedHashMap<>();
    private int responseCode;
    private String responseBody;

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void doPost(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) DecodeUrl.serverUrl(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body.getBytes("UTF-8"));
            outputStream.close();

            responseCode = connection.getResponseCode();
            InputStream responseStream = responseCode < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            responseBody = responseStream == null ? null : DecodeUrl.readAll(responseStream);
        } finally {
            connection.disconnect();
        }
    }

    public String getResponseBody() {
        return responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
