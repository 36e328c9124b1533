/*
 * Builds an Apache HttpClient request that reports DELETE as its method and, by extending the
 * entity-enclosing base class, can carry a request body.
 */
package com.brivevio.tvlink.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class DeleteRequest extends HttpEntityEnclosingRequestBase
{
    @Override
    public String getMethod()
    {
        return "DELETE";
    }

    public DeleteRequest()
    {
        super();
    }

    public DeleteRequest(final String uri)
    {
        super();
        setURI(URI.create(uri));
    }
}
