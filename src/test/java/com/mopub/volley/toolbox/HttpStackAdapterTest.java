/*
 * Checks that HttpStackAdapter turns an Apache HttpResponse from a wrapped HttpStack into volley's
 * HttpResponse. It covers status, headers in order, content length and body stream, plus how
 * oversized lengths and Apache connect timeouts are treated. Each test feeds a prepared response
 * or exception through a lambda stack, so no network is used.
 */
package com.mopub.volley.toolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Collections;

public class HttpStackAdapterTest {

    /**
     * The lambda ignores request and headers, so a null request and an empty map suffice; the
     * result is the adapter's conversion of the given response.
     */
    private static HttpResponse execute(org.apache.http.HttpResponse apacheResponse) throws Exception {
        return new HttpStackAdapter((request, headers) -> apacheResponse)
                .executeRequest(null, Collections.<String, String>emptyMap());
    }

    private static BasicHttpResponse response(int status) {
        return new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "reason");
    }

    @Test
    public void statusHeadersAndBodyComeThrough() throws Exception {
        BasicHttpResponse apache = response(201);
        apache.addHeader("Content-Type", "text/plain");
        apache.addHeader("Set-Cookie", "a=1");
        apache.addHeader("Set-Cookie", "b=2");
        byte[] body = "hello body".getBytes("UTF-8");
        apache.setEntity(new ByteArrayEntity(body));

        HttpResponse response = execute(apache);

        assertEquals(201, response.getStatusCode());
        // Both Set-Cookie headers survive as separate entries in their original order, giving
        // three headers with b=2 last.
        assertEquals(3, response.getHeaders().size());
        assertEquals("Set-Cookie", response.getHeaders().get(2).getName());
        assertEquals("b=2", response.getHeaders().get(2).getValue());
        assertEquals(body.length, response.getContentLength());
        InputStream content = response.getContent();
        byte[] read = new byte[body.length];
        assertEquals(body.length, content.read(read));
        assertArrayEquals(body, read);
    }

    @Test
    public void noEntityGivesStatusAndHeadersWithoutBody() throws Exception {
        // A 204 with no entity still converts its headers, and getContent gives null instead of an
        // empty stream.
        BasicHttpResponse apache = response(204);
        apache.addHeader("X-Id", "7");

        HttpResponse response = execute(apache);

        assertEquals(204, response.getStatusCode());
        assertEquals("7", response.getHeaders().get(0).getValue());
        assertNull(response.getContent());
    }

    @Test
    public void lengthsThatDoNotFitAnIntAreRejectedAndUnknownPasses() throws Exception {
        BasicHttpResponse apache = response(200);
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(new ByteArrayInputStream(new byte[0]));
        // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so the adapter throws an
        // IOException whose message starts with "Response too large".
        entity.setContentLength(3_000_000_000L);
        apache.setEntity(entity);
        try {
            execute(apache);
            fail("a length past Integer.MAX_VALUE must be refused");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Response too large"));
        }

        // The same entity is reused; -1 marks an unknown length and is passed through as -1
        // instead of being refused.
        entity.setContentLength(-1);
        assertEquals(-1, execute(apache).getContentLength());
    }

    @Test
    public void apacheConnectTimeoutBecomesSocketTimeout() throws Exception {
        // Here the stack itself throws, so the adapter's translation shows directly: the Apache
        // ConnectTimeoutException comes out as a SocketTimeoutException keeping its message.
        HttpStackAdapter adapter = new HttpStackAdapter((request, headers) -> {
            throw new ConnectTimeoutException("connect timed out");
        });
        try {
            adapter.executeRequest(null, Collections.<String, String>emptyMap());
            fail("the timeout must come out");
        } catch (SocketTimeoutException e) {
            assertEquals("connect timed out", e.getMessage());
        }
    }
}
