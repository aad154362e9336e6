/*
 * Supplies a connection whose only change from the default is its response parser, so status lines
 * from ICY streaming servers can be read as HTTP responses.
 */
package com.dorlenex.tracker.helper;

import org.apache.http.HttpResponseFactory;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicLineParser;
import org.apache.http.params.HttpParams;

/**
 * A client connection that allows HTTP-response that don't comply with the Http standard 
 * 
 */
public class IcyClientConnection extends DefaultClientConnection {

    @Override
    protected HttpMessageParser createResponseParser(SessionInputBuffer buffer,
                                                     HttpResponseFactory responseFactory,
                                                     HttpParams params) {
         // Keeps the standard line parser; the ICY-to-HTTP rewrite happens inside
         // IcyHttpResponseParser before that parser sees the line.
         return new IcyHttpResponseParser(buffer, 
                 new BasicLineParser(),
                 responseFactory, params);
    }    
}
