/*
 * Builds an Apache HttpClient request that reports PATCH as its method and, by extending the
 * entity-enclosing base class, can carry a body; the string constructor parses its argument with
 * URI.create.
 */
package com.brivevio.tvlink.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class PatchRequest extends HttpEntityEnclosingRequestBase
{
    //region constructors

    public PatchRequest()
    {
        super();
    }

    public PatchRequest(final String uri)
    {
        super();
        setURI(URI.create(uri));
    }

    //endregion

    //region overrides

    @Override
    public String getMethod()
    {
        return "PATCH";
    }

    //endregion
}
