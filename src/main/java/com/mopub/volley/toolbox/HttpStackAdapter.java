/*
 * Adapts a legacy HttpStack, which returns Apache HttpResponse objects, to BaseHttpStack.
 * executeRequest forwards the call and turns a ConnectTimeoutException into a
 * SocketTimeoutException. It then copies the status code and every header into Volley types and
 * wraps the entity stream with its length in a Volley HttpResponse. A response without an entity
 * carries status and headers only.
 */
package com.mopub.volley.toolbox;

import com.mopub.volley.AuthFailureError;
import com.mopub.volley.Request;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

class HttpStackAdapter extends BaseHttpStack
{
    /**
     * The wrapped stack; every request is delegated to it.
     */
    private final HttpStack httpStack;

    HttpStackAdapter(HttpStack httpStack)
    {
        this.httpStack = httpStack;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request,
                                       Map<String, String> additionalHeaders) throws IOException, AuthFailureError
    {
        org.apache.http.HttpResponse apacheResp = null;
        try
        {
            apacheResp = httpStack.performRequest(request, additionalHeaders);
        } catch (ConnectTimeoutException me)
        {
            // Apache's ConnectTimeoutException does not extend SocketTimeoutException.
            // Let's re-cast the exception to a SocketTimeoutException.
            throw new SocketTimeoutException(me.getMessage());
        }

        // Make an HttpResponse from the apache HttpResponse
        int statusCode = apacheResp.getStatusLine().getStatusCode();
        // Headers are copied in order, one Volley Header per Apache header, including repeated
        // names.
        Header[] headers = apacheResp.getAllHeaders();
        List<com.mopub.volley.Header> headerList = new ArrayList<com.mopub.volley.Header>(headers.length);
        for (Header header : headers)
        {
            headerList.add(new com.mopub.volley.Header(header.getName(), header.getValue()));
        }

        if (apacheResp.getEntity() == null)
        {
            return new HttpResponse(statusCode, headerList);
        }

        // The content length must fit in an int
        long contentLength = apacheResp.getEntity().getContentLength();
        // The cast keeps the low 32 bits: 3,000,000,000 becomes -1,294,967,296, which differs, so
        // an IOException is thrown. An unknown length of -1 survives the cast and is passed on as
        // -1.
        if ((int) contentLength != contentLength)
        {
            throw new IOException("Response too large: " + contentLength);
        }

        // The entity's content stream is handed on unread, together with the checked length.
        return new HttpResponse(statusCode, headerList, (int) apacheResp.getEntity().getContentLength(),
                apacheResp.getEntity().getContent());
    }
}
