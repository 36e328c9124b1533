package com.brivevio.tvlink.vimeo.http;

import android.net.http.AndroidHttpClient;

import com.brivevio.tvlink.util.PatchRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Static helpers for the GET, PUT, DELETE, POST and PATCH requests sent to the Vimeo API.
 */
final class HttpRequests
{
    /**
     * Handles GET Requests.
     *
     * @param kind      The request ID.
     * @param url       The URL to connect to.
     * @param bearerKey The bearer key.
     * @return The request data.
     */
    public static VimeoRequest.Result sendGet(final byte kind, final String url, final String bearerKey)
    {
        // A new client is built for every call, so the timeout settings below apply only to this
        // request.
        final HttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        getRequest.addHeader("Accept", "application/vnd.vimeo.*+json;version=3.2");
        getRequest.addHeader("User-Agent", "TV.Link.1.1.android (gzip)");
        getRequest.addHeader("Accept-Encoding", "gzip");
        // A null bearerKey is concatenated as the text "Bearer null" rather than omitting the
        // header.
        getRequest.addHeader("Authorization", "Bearer " + bearerKey);

        try
        {
            // The connect and read timeouts are both 15000 ms (15 s), and they are set before
            // execute so this request uses them.
            client.getParams().setParameter("http.connection.timeout", 15000);
            client.getParams().setParameter("http.socket.timeout", 15000);
            final HttpResponse response = client.execute(getRequest);
            final HttpEntity entity = response.getEntity();
            final VimeoRequest.Result result = new VimeoRequest.Result();
            // success is true only for 200 to 299, so 204 gives
            // true and 304 gives false.
            result.statusCode = response.getStatusLine().getStatusCode();
            result.kind = kind;
            // This flag stands only when there is no body. Otherwise it is recomputed below once
            // the rate limit headers are read.
            result.success = result.statusCode > 199 && result.statusCode < 300;

            if (entity != null)
            {
                //check if GZIP is ok
                InputStream is;
                Header header = response.getFirstHeader("Content-Encoding");

                // The header match ignores case. Any other encoding, or none, is read as raw
                // content.
                if (header != null && header.getValue().equalsIgnoreCase("gzip"))
                {
                    is = AndroidHttpClient.getUngzippedContent(entity);
                }
                else
                {
                    is = entity.getContent();
                }

                //stream content
                String jsonString = "";

                try
                {
                    // No charset is given, so the bytes decode with the platform default.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;

                    // readLine drops line terminators, so a multi-line body is joined with no
                    // separators between lines.
                    while ((line = reader.readLine()) != null)
                    {
                        jsonString += line;
                    }
                }
                finally
                {
                    //close stream
                    is.close();
                }

                //check rate limit
                boolean rateReached = false;
                Header[] headers = response.getAllHeaders();

                //check if rate was reached
                for (Header h : headers)
                {
                    // Any X-RateLimit-Remaining header counts. Once one reports zero or less, the
                    // rest are skipped.
                    if (h.getName().equalsIgnoreCase("X-RateLimit-Remaining") && rateReached == false)
                    {
                        try
                        {
                            // A value that is not a number is ignored and does not mark the limit
                            // as reached.
                            final int count = Integer.parseInt(h.getValue());

                            if (count <= 0)
                            {
                                //reached or exceeded rate limit
                                rateReached = true;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                }

                // A 2xx response whose remaining count is 0 or less still carries its body in
                // value but has success false, so callers must test success rather than value.
                result.success = rateReached == false && result.statusCode > 199 && result.statusCode < 300;
                result.value = jsonString;
            }

            // With no body, value is left as the Result constructor set it.
            return result;
        }
        catch (Throwable t)
        {
            // Any failure, including timeouts, I/O errors or a bad gzip stream, returns null
            // instead of a Result, so callers must check for null.
            return null;
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Handles PUT Requests.
     *
     * @param kind      The request ID.
     * @param url       The URL to connect to.
     * @param bearerKey The bearer key.
     * @return The request data.
     */
    public static VimeoRequest.Result sendPut(final byte kind, final String url, final String bearerKey)
    {
        // A new client is built for every call, so the timeouts below apply only to this request.
        final HttpClient client = new DefaultHttpClient();
        final HttpPut putRequest = new HttpPut(url);
        putRequest.addHeader("Accept", "application/vnd.vimeo.*+json;version=3.2");
        putRequest.addHeader("User-Agent", "TV.Link.1.1.android (gzip)");
        putRequest.addHeader("Accept-Encoding", "gzip");
        putRequest.addHeader("Authorization", "Bearer " + bearerKey);

        try
        {
            // The connect and read timeouts are both 15000 ms.
            client.getParams().setParameter("http.connection.timeout", 15000);
            client.getParams().setParameter("http.socket.timeout", 15000);
            final HttpResponse response = client.execute(putRequest);
            final HttpEntity entity = response.getEntity();
            // Here the Result is built only after the response is read, and value is set to null
            // explicitly when there is no body.
            VimeoRequest.Result result;

            if (entity != null)
            {
                //check if GZIP is ok
                InputStream is;
                Header header = response.getFirstHeader("Content-Encoding");

                // The gzip check ignores case, the same as for GET.
                if (header != null && header.getValue().equalsIgnoreCase("gzip"))
                {
                    is = AndroidHttpClient.getUngzippedContent(entity);
                }
                else
                {
                    is = entity.getContent();
                }

                //stream content
                String jsonString = "";

                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;

                    while ((line = reader.readLine()) != null)
                    {
                        jsonString += line;
                    }
                }
                finally
                {
                    //close stream
                    is.close();
                }

                //check rate limit
                boolean rateReached = false;
                Header[] headers = response.getAllHeaders();

                //check if rate was reached
                for (Header h : headers)
                {
                    // The first header reporting zero or less ends the check. Non-numeric values
                    // are ignored.
                    if (h.getName().equalsIgnoreCase("X-RateLimit-Remaining") && rateReached == false)
                    {
                        try
                        {
                            final int count = Integer.parseInt(h.getValue());

                            if (count <= 0)
                            {
                                //reached or exceeded rate limit
                                rateReached = true;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                }

                result = new VimeoRequest.Result();
                result.statusCode = response.getStatusLine().getStatusCode();
                result.kind = kind;
                result.value = jsonString;
                // A 2xx status with the limit used up still gives success false.
                result.success = rateReached == false && result.statusCode > 199 && result.statusCode < 300;
            }
            else
            {
                result = new VimeoRequest.Result();
                result.statusCode = response.getStatusLine().getStatusCode();
                result.kind = kind;
                result.value = null;
                // Without a body no rate limit check is made, so any 2xx status gives success true.
                result.success = result.statusCode > 199 && result.statusCode < 300;
            }

            return result;
        }
        catch (Throwable t)
        {
            // Any failure returns null.
            return null;
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Handles DELETE Requests.
     *
     * @param kind      The request ID.
     * @param url       The URL to connect to.
     * @param bearerKey The bearer key.
     * @return The request data.
     */
    public static VimeoRequest.Result sendDelete(final byte kind, final String url, final String bearerKey)
    {
        // A new client is built for every call.
        final HttpClient client = new DefaultHttpClient();
        final HttpDelete deleteRequest = new HttpDelete(url);
        deleteRequest.addHeader("Accept", "application/vnd.vimeo.*+json;version=3.2");
        deleteRequest.addHeader("User-Agent", "TV.Link.1.1.android (gzip)");
        deleteRequest.addHeader("Accept-Encoding", "gzip");
        deleteRequest.addHeader("Authorization", "Bearer " + bearerKey);

        try
        {
            // The connect and read timeouts are both 15000 ms.
            client.getParams().setParameter("http.connection.timeout", 15000);
            client.getParams().setParameter("http.socket.timeout", 15000);
            final HttpResponse response = client.execute(deleteRequest);
            final HttpEntity entity = response.getEntity();
            final VimeoRequest.Result result = new VimeoRequest.Result();
            result.statusCode = response.getStatusLine().getStatusCode();
            result.kind = kind;
            // This flag is kept only when the response has no body, which a DELETE often lacks.
            result.success = result.statusCode > 199 && result.statusCode < 300;

            if (entity != null)
            {
                //check if GZIP is ok
                InputStream is;
                Header header = response.getFirstHeader("Content-Encoding");

                if (header != null && header.getValue().equalsIgnoreCase("gzip"))
                {
                    is = AndroidHttpClient.getUngzippedContent(entity);
                }
                else
                {
                    is = entity.getContent();
                }

                //stream content
                String jsonString = "";

                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;

                    while ((line = reader.readLine()) != null)
                    {
                        jsonString += line;
                    }
                }
                finally
                {
                    //close stream
                    is.close();
                }

                //check rate limit
                boolean rateReached = false;
                Header[] headers = response.getAllHeaders();

                //check if rate was reached
                for (Header h : headers)
                {
                    // The rate limit check is the same as for GET. Non-numeric values are ignored.
                    if (h.getName().equalsIgnoreCase("X-RateLimit-Remaining") && rateReached == false)
                    {
                        try
                        {
                            final int count = Integer.parseInt(h.getValue());

                            if (count <= 0)
                            {
                                //reached or exceeded rate limit
                                rateReached = true;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                }

                result.value = jsonString;
                // A 2xx status with the limit used up still gives success false.
                result.success = rateReached == false && result.statusCode > 199 && result.statusCode < 300;

            }

            return result;
        }
        catch (Throwable t)
        {
            // Any failure returns null.
            return null;
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Handles POST Requests.
     *
     * @param kind       The request ID.
     * @param url        The URL to connect to.
     * @param jsonParams The JSON Params to include in the request.
     * @param bearerKey  The bearer key.
     * @return The request data.
     */
    public static VimeoRequest.Result sendPost(final byte kind, final String url, final String jsonParams, final String bearerKey)
    {
        final HttpClient client = new DefaultHttpClient();
        final HttpPost postRequest = new HttpPost(url);
        postRequest.addHeader("Accept", "application/vnd.vimeo.*+json;version=3.2");
        postRequest.addHeader("User-Agent", "TV.Link.1.1.android (gzip)");
        postRequest.addHeader("Accept-Encoding", "gzip");

        // Content-Type is sent only with a non-empty body. The same test guards the entity below,
        // so keep the two in step.
        if (jsonParams != null && jsonParams.length() > 0)
        {
            postRequest.addHeader("Content-Type", "application/json");
        }

        postRequest.addHeader("Authorization", "Bearer " + bearerKey);

        try
        {
            // The connect and read timeouts are both 15000 ms.
            client.getParams().setParameter("http.connection.timeout", 15000);
            client.getParams().setParameter("http.socket.timeout", 15000);

            // An empty string is treated like null, and the request goes out with no body.
            if (jsonParams != null && jsonParams.length() > 0)
            {
                //set request body
                postRequest.setEntity(new StringEntity(jsonParams, "UTF-8"));
            }

            final HttpResponse response = client.execute(postRequest);
            final HttpEntity entity = response.getEntity();
            final VimeoRequest.Result result = new VimeoRequest.Result();
            result.statusCode = response.getStatusLine().getStatusCode();
            result.kind = kind;
            // This flag stands only when the response has no body.
            result.success = result.statusCode > 199 && result.statusCode < 300;

            if (entity != null)
            {
                //check if GZIP is ok
                InputStream is;
                Header header = response.getFirstHeader("Content-Encoding");

                if (header != null && header.getValue().equalsIgnoreCase("gzip"))
                {
                    is = AndroidHttpClient.getUngzippedContent(entity);
                }
                else
                {
                    is = entity.getContent();
                }

                //stream content
                String jsonString = "";

                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;

                    while ((line = reader.readLine()) != null)
                    {
                        jsonString += line;
                    }
                }
                finally
                {
                    //close stream
                    is.close();
                }

                //check rate limit
                boolean rateReached = false;
                Header[] headers = response.getAllHeaders();

                //check if rate was reached
                for (Header h : headers)
                {
                    // The first header reporting zero or less ends the check. Non-numeric values
                    // are ignored.
                    if (h.getName().equalsIgnoreCase("X-RateLimit-Remaining") && rateReached == false)
                    {
                        try
                        {
                            final int count = Integer.parseInt(h.getValue());

                            if (count <= 0)
                            {
                                //reached or exceeded rate limit
                                rateReached = true;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                }

                result.value = jsonString;
                // A 2xx status with the limit used up gives success false, though value still holds
                // the body.
                result.success = rateReached == false && result.statusCode > 199 && result.statusCode < 300;
            }

            return result;
        }
        catch (Throwable t)
        {
            // Any failure, including a StringEntity error, returns null.
            return null;
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Handles PATCH Requests.
     *
     * @param kind       The request ID.
     * @param url        The URL to connect to.
     * @param jsonParams The JSON Params to include in the request.
     * @param bearerKey  The bearer key.
     * @return The request data.
     */
    public static VimeoRequest.Result sendPatch(final byte kind, final String url, final String jsonParams, final String bearerKey)
    {
        final HttpClient client = new DefaultHttpClient();
        // The request goes through PatchRequest. Headers and body follow the same rules as POST.
        final PatchRequest patchRequest = new PatchRequest(url);
        patchRequest.addHeader("Accept", "application/vnd.vimeo.*+json;version=3.2");
        patchRequest.addHeader("User-Agent", "TV.Link.1.1.android (gzip)");
        patchRequest.addHeader("Accept-Encoding", "gzip");

        // The header is set only when a body is attached below, under the same test.
        if (jsonParams != null && jsonParams.length() > 0)
        {
            patchRequest.addHeader("Content-Type", "application/json");
        }

        patchRequest.addHeader("Authorization", "Bearer " + bearerKey);

        try
        {
            // The connect and read timeouts are both 15000 ms.
            client.getParams().setParameter("http.connection.timeout", 15000);
            client.getParams().setParameter("http.socket.timeout", 15000);

            // An empty string is treated like null, and no body is sent.
            if (jsonParams != null && jsonParams.length() > 0)
            {
                //set request body
                patchRequest.setEntity(new StringEntity(jsonParams, "UTF-8"));
            }

            final HttpResponse response = client.execute(patchRequest);
            final HttpEntity entity = response.getEntity();
            final VimeoRequest.Result result = new VimeoRequest.Result();
            result.statusCode = response.getStatusLine().getStatusCode();
            result.kind = kind;
            // This flag stands only when the response has no body.
            result.success = result.statusCode > 199 && result.statusCode < 300;

            if (entity != null)
            {
                //check if GZIP is ok
                InputStream is;
                Header header = response.getFirstHeader("Content-Encoding");

                if (header != null && header.getValue().equalsIgnoreCase("gzip"))
                {
                    is = AndroidHttpClient.getUngzippedContent(entity);
                }
                else
                {
                    is = entity.getContent();
                }

                //stream content
                String jsonString = "";

                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;

                    while ((line = reader.readLine()) != null)
                    {
                        jsonString += line;
                    }
                }
                finally
                {
                    //close stream
                    is.close();
                }

                //check rate limit
                boolean rateReached = false;
                Header[] headers = response.getAllHeaders();

                //check if rate was reached
                for (Header h : headers)
                {
                    // The first header reporting zero or less ends the check. Non-numeric values
                    // are ignored.
                    if (h.getName().equalsIgnoreCase("X-RateLimit-Remaining") && rateReached == false)
                    {
                        try
                        {
                            final int count = Integer.parseInt(h.getValue());

                            if (count <= 0)
                            {
                                //reached or exceeded rate limit
                                rateReached = true;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                }

                result.value = jsonString;
                // A 2xx status with the limit used up gives success false.
                result.success = rateReached == false && result.statusCode > 199 && result.statusCode < 300;
            }

            return result;
        }
        catch (Throwable t)
        {
            // Any failure returns null.
            return null;
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
    }
}
