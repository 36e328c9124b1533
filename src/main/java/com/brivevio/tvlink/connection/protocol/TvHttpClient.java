package com.brivevio.tvlink.connection.protocol;

import android.net.http.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

/**
 *
 *    Static http helpers for talking to the TV application.
 *
 */
public class TvHttpClient {

    /**
     * Queries the info endpoint on port 80 first and falls back to port 8080.
     *
     * @return the result of the request, null if neither port answered with a status code.
     */
    public static HttpResult fetchInfo(final String address) {

        // attempt to query port 80
        HttpResult request = requestInfo(address, false);

        // no result, try port 8080
        if (request == null) request = requestInfo(address, true);
        // Port 8080 is tried only when port 80 gave no status code, so any HTTP status from port
        // 80, errors included, is returned as is.
        return request;
    }

    /**
     * Requests the info endpoint of the given address.
     *
     * @params address - the ip address to query
     * @params isSecure - true to use port 8080, false to use port 80
     */
    private static HttpResult requestInfo(final String address, final boolean isSecure) {

        // response body and status code
        String body = null;
        // 0 is kept as the "no response" marker, since any real HTTP status is nonzero.
        int scode = 0;

        // construct the remote object base
        final String remote = "http://" + address + ":" + ((isSecure) ? "8080" : "80") + "/ws/app/TVLink/info";

        // establish a get and response handler
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(remote);

        // assign connection and socket timeouts
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1000);
        // Both timeouts are in milliseconds, so an unreachable host costs about one second per
        // port attempt.
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 1000);

        // establish a response handler
        HttpResponse response;

        try {

            // Execute HTTP Get Request
            response = client.execute(get);

            // assign the content
            HttpEntity entity = response.getEntity();

            // capture the response code
            scode = response.getStatusLine().getStatusCode();

            // ensure the contents not null
            if (entity != null) {

                // header response
                InputStream content = null;

                // test header for a gzip encoded value
                Header encoding = response.getFirstHeader("Content-Encoding");

                // unzip if needed
                if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
                    // The gzip body is unpacked before reading, so the body holds decoded text.
                    content = AndroidHttpClient.getUngzippedContent(entity);
                } else {
                    content = entity.getContent();
                }

                // always close the stream
                try {

                    // buffer the entire response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    // readLine drops line terminators, so a multi-line body is joined without
                    // separators.
                    body = "";
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        body += line;
                    }
                } finally {
                    content.close();
                }
            }
        } catch (Exception ex) {
            // A failure after the status line was read keeps the status code, so the result still
            // returns, with a null body.
            body = null;
        } finally {
            client.getConnectionManager().shutdown();
        }

        // no status code, no result
        if (scode == 0) return null;

        // construct and return result
        final HttpResult result = new HttpResult();
        result.statusCode = scode;
        result.body = body;
        // True only means port 8080 was used. The scheme is always plain http.
        result.secure = isSecure;

        // return built object
        return result;
    }

    /**
     * Establish a connection with a given device and note the response code
     *
     * @param address - the connection input ip address
     * @param port - the reference http port to establish negotiation
     *
     * @return the result of the request, null if no status code was received
     */
    public static HttpResult connect(final String address, final String port) {

        // response body and status code
        String body = null;
        int scode = 0;

        // construct the remote object base
        final String remote = "http://" + address + ":" + port + "/ws/app/TVLink";

        // establish a post and response handler
        HttpClient client = new DefaultHttpClient();
        // The POST carries no body; only the headers below identify the client.
        HttpPost post = new HttpPost(remote + "/connect");
        // Fixed identification headers are sent with every connect request.
        post.addHeader("SLDeviceID", "27315");
        post.addHeader("VendorID", "VenderMe");
        post.addHeader("DeviceName", "TVLink");
        post.addHeader("GroupID", "tvlGroup");
        post.addHeader("ProductID", "SMARTTVL");
        post.addHeader("User-Agent", "TV.Link.1.1.android");

        // assign connection and socket timeouts
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1000);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 1000);

        // establish a response handler
        HttpResponse response;

        try {

            // Execute HTTP Post Request
            response = client.execute(post);

            // assign the content
            HttpEntity entity = response.getEntity();

            // capture the response code
            scode = response.getStatusLine().getStatusCode();

            // ensure the contents not null
            if (entity != null) {

                // header response
                InputStream content = null;

                // test header for a gzip encoded value
                Header encoding = response.getFirstHeader("Content-Encoding");

                // unzip if needed
                if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
                    content = AndroidHttpClient.getUngzippedContent(entity);
                } else {
                    content = entity.getContent();
                }

                // always close the stream
                try {

                    // buffer the entire response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    body = "";
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        body += line;
                    }
                } finally {
                    content.close();
                }
            }
        } catch (Exception ex) {
            body = null;
        } finally {
            client.getConnectionManager().shutdown();
        }

        // no status code, no result
        if (scode == 0) return null;

        // construct and return result
        final HttpResult result = new HttpResult();
        result.statusCode = scode;
        // secure is not set here, so it stays false for connect results.
        result.body = body;

        // return built object
        return result;
    }

    /**
     * Queue a remote ip on the device
     *
     * @param address - the connection input ip address
     * @param port - the reference http port to establish negotiation
     * @param remIp - the value sent under the remip key
     *
     * @return the result of the request, null if no status code was received or remIp is empty
     */
    public static HttpResult queueRemoteIp(final String address, final String port, final String remIp) {

        // bail now?
        if (remIp == null || remIp.length() <= 0) return null;

        // response body and status code
        String body = null;
        int scode = 0;

        // construct the remote object base
        final String remote = "http://" + address + ":" + port + "/ws/app/TVLink";

        // establish a post and response handler
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(remote + "/queue");
        // The JSON Accept and Content-Type headers match the payload built below.
        post.addHeader("Accept", "application/json");
        post.addHeader("SLDeviceID", "27315");
        post.addHeader("User-Agent", "TV.Link.1.1.android");
        post.addHeader("Content-Type", "application/json");

        // assign connection and socket timeouts
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1000);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 1000);

        // create the json payload
        JSONObject json = new JSONObject();
        try {
            // The payload is {"remip":"<remIp>"}.
            json.put("remip", remIp);
        } catch(Exception ex) {
            // A failed put makes the method return null without sending a request.
            json = null;
        }

        // ensure the object has content
        if (json != null) {

            // fetch the string contents
            String content = json.toString();

            try {

                // assign the entity
                post.setEntity(new StringEntity(content));

                // establish a response handler
                HttpResponse response;

                // Execute HTTP Post Request
                response = client.execute(post);

                // assign the content
                HttpEntity entity = response.getEntity();

                // capture the response code
                scode = response.getStatusLine().getStatusCode();

                // ensure the contents not null
                if (entity != null) {

                    // header response
                    InputStream contents = null;

                    // test header for a gzip encoded value
                    Header encoding = response.getFirstHeader("Content-Encoding");

                    // unzip if needed
                    if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
                        contents = AndroidHttpClient.getUngzippedContent(entity);
                    } else {
                        contents = entity.getContent();
                    }

                    // always close the stream
                    try {

                        // buffer the entire response
                        BufferedReader reader = new BufferedReader(new InputStreamReader(contents));
                        body = "";
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            body += line;
                        }
                    } finally {
                        contents.close();
                    }
                }
            } catch (Exception ex) {
                body = null;
            } finally {
                client.getConnectionManager().shutdown();
            }

            // no status code, no result
            if (scode == 0) return null;

            // construct and return result
            final HttpResult result = new HttpResult();
            result.statusCode = scode;
            result.body = body;

            // return built object
            return result;
        }

        // no object constructed thus, bail w/null
        return null;
    }

    /**
     * Simple result object
     */
    public static final class HttpResult {

        /**
         * 0 never appears here; results without a status code are not built.
         */
        public int statusCode;  // http status codes
        public String body;     // contents of the http response
        /**
         * Set only by the info request; connect and queue results leave it false.
         */
        public boolean secure;  // true if port 8080 was used
    }

}
