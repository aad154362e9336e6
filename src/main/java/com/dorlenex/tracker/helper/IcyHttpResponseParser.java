/*
 * Reads the status line of a response while tolerating ICY streaming servers. Each line is read,
 * and if it contains "ICY " every "ICY" in it becomes "HTTP/1.0"; lines that still lack a leading
 * protocol version are skipped as junk. The first line that has one is parsed as the status line
 * and passed to the factory to create the response.
 */
package com.dorlenex.tracker.helper;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponseFactory;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.LineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.util.CharArrayBuffer;

/**
 * A HttpResponseParser which accepts some non-standard compliant response lines, for example
 * ICY 400 Error
 * 
 */
public class IcyHttpResponseParser extends DefaultResponseParser {

    private final HttpResponseFactory icyResponseFactory;
    private CharArrayBuffer icyLineBuf;
    private int icyMaxGarbageLines;

    public IcyHttpResponseParser(
            final SessionInputBuffer buffer,
            final LineParser parser, 
            final HttpResponseFactory responseFactory, 
            final HttpParams params) {
        super(buffer, parser, responseFactory, params);
        
        // Up to 1000 junk lines are skipped: count runs 0 to 999 for them, and the line read at
        // count 1000 is still checked before the ProtocolException.
        this.icyMaxGarbageLines = 1000;
        
        this.icyResponseFactory = responseFactory;
        this.icyLineBuf = new CharArrayBuffer(128);
    }

    @Override
    protected HttpMessage parseHead(SessionInputBuffer sessionBuffer) throws IOException, HttpException {
        //parse out the leading junk lines
        int count = 0;
        while(true) {
            icyLineBuf.clear();
            int i = sessionBuffer.readLine(icyLineBuf);
            String tmp = icyLineBuf.substring(0,icyLineBuf.length());
            // For example "ICY 200 OK" becomes "HTTP/1.0 200 OK", which the standard line parser
            // accepts.
            if(tmp.contains("ICY ")){
            	tmp = tmp.replace("ICY", "HTTP/1.0");
            }
            // A new buffer sized to the rewritten text, since "HTTP/1.0" is longer than "ICY".
            icyLineBuf = new CharArrayBuffer(Math.max(128, tmp.length()));
            System.arraycopy(tmp.toCharArray(), 0, icyLineBuf.buffer(), 0, tmp.length());
            icyLineBuf.setLength(tmp.length());
            // End of stream fails this way only on the first line; later it reaches the give-up
            // branch below.
            if ((i == -1) && (count == 0)) {
                // The channel is closed. This is leading (empty) line,
                // throw an exception to signal the channel is closed
                throw new NoHttpResponseException(
                        "The target server failed to respond");
            }
            ParserCursor cursor = new ParserCursor(0, this.icyLineBuf.length());
            if (this.lineParser.hasProtocolVersion(this.icyLineBuf, cursor)) {
                StatusLine statusline = lineParser.parseStatusLine(this.icyLineBuf, cursor);
                return this.icyResponseFactory.newHttpResponse(statusline, null);
            } else if (i == -1 || count >= this.icyMaxGarbageLines) {
                // Giving up
                throw new ProtocolException("The server failed to respond with a valid HTTP response");
            }
            count++;
        }
    }
}
