/*
 * Sends HTTP POST and GET requests with HttpURLConnection and reads a 200 response body into a
 * string through a 1024-byte buffer. Both methods use 3-second connect and read timeouts, catch
 * every exception and report failure with a sentinel, and disconnect in finally. Each call opens
 * its own connection, so instances hold no state.
 */
package com.dravovel.yfwelllid;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyRequest{
    // Returns the response body, or "-1" on a non-200 response or any error
    public String post(String url, String body){
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(3000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);

            httpURLConnection.connect();

            DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());

            // getBytes uses the platform default charset; a null body throws here and the catch
            // turns it into "-1".
            outputStream.write(body.getBytes());
            outputStream.flush();
            // Closing the stream finishes the body before getResponseCode reads the reply.
            outputStream.close();

            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = httpURLConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                // read returns -1 at end of stream, and only len bytes are copied, so a 2500-byte
                // body arrives as 1024, 1024 and 452.
                while ((len = inputStream.read(buffer)) != -1){
                    byteArrayOutputStream.write(buffer, 0, len);
                    byteArrayOutputStream.flush();
                }
                // Decodes with the platform default charset.
                return byteArrayOutputStream.toString();
            }
            return "-1";
        } catch (Exception e) {
            return "-1";
        } finally {
            // Runs after the return value is computed, on success and failure alike.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    // Returns the response body, or null on a non-200 response or any error
    public String get(String url){
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(3000);

            // getResponseCode connects implicitly, so no connect call is needed.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = httpURLConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1){
                    byteArrayOutputStream.write(buffer, 0, len);
                    byteArrayOutputStream.flush();
                }
                return byteArrayOutputStream.toString();
            }
        } catch (Exception e) {

        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        // Reached on a non-200 status and after any caught exception.
        return null;
    }
}
