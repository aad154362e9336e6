/*
 * Serves a local file that may still be growing to HTTP clients on a loopback port, so a player
 * can read it as a stream. init binds the server socket and records a starting position in
 * thousandths of the file. start runs the accept loop on a new thread, and stop ends it; init must
 * come first or start throws. Each accepted connection has its first request line read and is
 * answered with a fixed audio header and the file bytes from that position, polling for new data.
 * The nested parser, connection, operator and manager classes let an HTTP client accept status
 * lines that begin with ICY.
 */
package com.dorlenex.tracker.helper;

import android.content.Context;
import android.util.Log;

import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Timestamp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

/**
 * Local loopback proxy that answers each client with the growing local download file.
 */
public class StreamProxy implements Runnable  {

	private static final String LOG_TAG = StreamProxy.class.getName();
	/**
	 * 0 asks the system for any free port when init binds; init then stores the port actually
	 * bound, which getPort reports.
	 */
	private int port = 0;
	/**
	 * Volatile because stop clears it from another thread while run and the streaming loop in
	 * processRequest poll it.
	 */
	private volatile boolean isRunning = true;
	private ServerSocket socket;
	private Thread thread;
	private File downloadFile;
	/**
	 * Bytes sent to the current client, counted from the skipped start offset; reset to zero at
	 * the start of each processRequest and read by getProgress.
	 */
	private long totalReadBytes;
	/**
	 * Start offset in thousandths of the file length, set by init and reused when start has to
	 * rebind a closed socket.
	 */
	private long progress;

	private Context context;
	
	
	public StreamProxy(File download, Context context) {
		this.downloadFile = download;
		this.context = context;
	}

	/**
	 * Returns how far streaming has got, in thousandths of the file length; 1000 when nothing has
	 * been read yet or there is no file of at least 1000 bytes. Example: a 2,000,000-byte file
	 * gives a divisor of 2000, so 500,000 bytes read returns 250.
	 */
	public int getProgress() {
		if (totalReadBytes <= 0 || downloadFile == null || downloadFile.length() < 1000) {
			return 1000;
		} else {
			long ll = downloadFile.length();
			return (int) ( totalReadBytes / ( ll / 1000 ) );		
		}		
	}
	
	public int getPort() {
		return port;
	}

	/**
	 * Binds only while no socket exists; later calls keep the same socket and only refresh
	 * progress and port. Errors are logged, not thrown, which leaves socket null so that start
	 * throws.
	 */
	public void init(long progress) {
		this.progress = progress;
		try {
			if (socket == null) {
				int port = this.port;		
				InetAddress i = InetAddress.getByAddress(new byte[]{(byte) 127, 0, 0, 1});
				socket = new ServerSocket(port, 0, i);
				// The 5 s accept timeout wakes run regularly, so it can recheck isRunning and the
				// stored stop flag instead of blocking forever.
				socket.setSoTimeout(5000);				
			}
			this.port = socket.getLocalPort();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error initializing server", e);
		}
	}

	public void start() {
		// A socket closed by stop or by the end of run is dropped and rebound with the last
		// progress, which allows a restart; because port still holds the earlier bound port, the
		// same port is tried again.
		if (socket != null && socket.isClosed()) {
			socket = null;
			init(progress);
		}
		if (socket == null) {
			throw new IllegalStateException("Cannot start proxy; it has not been initialized.");
		}
		
		isRunning = true;
		// A new Thread each time, since a Thread that has finished cannot be started again.
		thread = new Thread(this);
		thread.start();
	}
	

	
	/**
	 * Closing the socket ends a waiting accept at once; a client still being served can keep the
	 * loop up to the 5 s that join waits.
	 */
	public void stop() {
		// Cleared first so the streaming loop in processRequest and the accept loop both see it
		// when they next check.
		isRunning = false;
		
		if(thread == null) {
			throw new IllegalStateException("Cannot stop proxy; it has not been started.");
		}
		
		try {
			socket.close();
		} catch (IOException e) { }
		// The interrupt cuts short a one-second sleep in the streaming loop, which then finds
		// isRunning false and ends.
		thread.interrupt();
		try {
			thread.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Runs in the main loop of the thread, listening for incoming connections and sending
	 * data to any connected clients.
	 */
	public void run() {
		// Each pass first reads the stored timestamp record and leaves the loop when its fm stop
		// flag is set, then waits up to 5 s for one client. Clients are served one at a time on
		// this thread, so a second client waits until the first stream ends.
		while (isRunning) {
			if ( context != null ) {
				Timestamp t = TimestampDbAdapter.getInstance(context).getTimestamp();
				if ( t.isFmstop() ) {
					break;
				}
			}
			
			try {
				// A SocketTimeoutException after 5 s without a client just returns to the top of
				// the loop to recheck the flags.
				Socket client = socket.accept();
				if (client == null) {
					continue;
				}

				HttpRequest request = readRequest(client);
				processRequest(request, client);
			} 			
			catch (SocketTimeoutException e){
				// Do nothing
			}
			catch (IOException e) {
				Log.e(LOG_TAG, "Error connecting to client", e);
				}
		}
		// Closing here also covers leaving through the stored stop flag, and start detects the
		// closed socket through isClosed to rebind.
		try {
			socket.close();
		} catch (IOException e) { }
	}
	
	/**
	 * Extends the HttpCore line parser so a response status line starting with ICY is accepted and
	 * treated as version 1.0.
	 */
	private class IcyLineParser extends BasicLineParser {

        private static final String ICY_PROTOCOL_NAME = "ICY";

        @Override	
        public boolean hasProtocolVersion(CharArrayBuffer buffer,
                ParserCursor cursor) {
            // Standard HTTP versions are tried first; ICY is looked for only when that fails,
            // using the base parser's cursor rules: a negative position checks at the line end,
            // zero allows leading whitespace.
            boolean superFound = super.hasProtocolVersion(buffer, cursor);
            if (superFound) {
                return true;
            }
            int index = cursor.getPos();
            final int protolength = ICY_PROTOCOL_NAME.length();

            if (buffer.length() < protolength)
                return false; // not long enough for the protocol name
            if (index < 0) {
                // end of line, no tolerance for trailing whitespace
                index = buffer.length() - protolength;
            } else if (index == 0) {
                // beginning of line, tolerate leading whitespace
                while ((index < buffer.length())
                        && HTTP.isWhitespace(buffer.charAt(index))) {
                    index++;
                }
            } // else within line, don't tolerate whitespace

            if (index + protolength > buffer.length()) {
                return false;
            }

            return buffer.substring(index, index + protolength).equals(
                    ICY_PROTOCOL_NAME);
        }

        /**
         * ICY lines give version 1.0; any other prefix falls back to the base parser. There must
         * be room for the three letters plus four more characters, so for "ICY 200 OK" starting at
         * 0, 0 + 3 + 4 = 7 must not exceed the upper bound.
         */
        public ProtocolVersion parseProtocolVersion(CharArrayBuffer buffer,
                ParserCursor cursor) throws ParseException {

            if (buffer == null) {
                throw new IllegalArgumentException(
                        "Char array buffer may not be null");
            }
            if (cursor == null) {
                throw new IllegalArgumentException(
                        "Parser cursor may not be null");
            }

            final int protolength = ICY_PROTOCOL_NAME.length();
            final int indexfrom = cursor.getPos();
            final int indexto = cursor.getUpperBound();

            // Skipping whitespace moves the cursor, so i marks where the name starts; indexfrom is
            // kept only for the error message.
            skipWhitespace(buffer, cursor);

            final int i = cursor.getPos();

            // long enough for a protocol version?
            if (i + protolength + 4 > indexto) {
                throw new ParseException("Not a valid protocol version: "
                        + buffer.substring(indexfrom, indexto));
            }

            // check the protocol name
            if (!buffer.substring(i, i + protolength).equals(ICY_PROTOCOL_NAME)) {
                return super.parseProtocolVersion(buffer, cursor);
            }
            // Only the three letters are consumed, leaving the cursor at the following space for
            // the status code.
            cursor.updatePos(i + protolength);

            return createProtocolVersion(1, 0);
        }

        @Override
        public StatusLine parseStatusLine(CharArrayBuffer buffer,
                ParserCursor cursor) throws ParseException {

            return super.parseStatusLine(buffer, cursor);
        }
		
	}
	
	/**
	 * Connection whose response parser uses IcyLineParser; the operator and manager classes below
	 * exist to get this connection into a DefaultHttpClient.
	 */
	class MyClientConnection extends DefaultClientConnection {
		
		protected HttpMessageParser createResponseParser(
				SessionInputBuffer buffer, HttpResponseFactory responseFactory,
				HttpParams params) {
			return new DefaultResponseParser(buffer, new IcyLineParser(),
					responseFactory, params);
		}
	}
	
	class MyClientConnectionOperator extends
	DefaultClientConnectionOperator {

	public MyClientConnectionOperator(SchemeRegistry sr) {
		super(sr);
	}

	public OperatedClientConnection createConnection() {
		return new MyClientConnection();
	}
}
	
	/**
	 * Connection manager that supplies MyClientConnectionOperator, which in turn creates
	 * MyClientConnection.
	 */
	class MyClientConnManager extends SingleClientConnManager {
		
		private MyClientConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }
		
		protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
		       return new MyClientConnectionOperator(sr);  
		}
		
	}
	
	
	/**
	 * Reads the request sent from the client
	 */
	private HttpRequest readRequest(Socket client) {
		// Only the first line is read; it is split on whitespace into method and path, and the
		// path's leading slash is dropped, so "GET /song.mp3 HTTP/1.1" gives method GET and uri
		// "song.mp3". Returns null at end of stream or on a read error, which processRequest
		// answers by closing the client. A line with fewer than two tokens makes nextToken throw
		// NoSuchElementException.
		HttpRequest request = null;
		InputStream is;
		String firstLine;
		try {
			is = client.getInputStream();
			// The reader is left open, because closing it would close the socket before the reply
			// is written.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
			firstLine = reader.readLine();
			if(firstLine == null) {
				return request;
			}
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "Error parsing request", e);
			return request;
		}

		StringTokenizer st = new StringTokenizer(firstLine);

		String method = st.nextToken();
		String uri = st.nextToken();
        uri = uri.substring(1);

		request = new BasicHttpRequest(method, uri);

		return request;
	}
	
	/**
	 * Requests the given URL through a client that also accepts ICY status lines.
	 */
	private HttpResponse download(String url){
		// This first client only supplies default params; the real client uses MyClientConnManager
		// with an http scheme on port 80, so responses are parsed by IcyLineParser.
		DefaultHttpClient seed = new DefaultHttpClient();
		SchemeRegistry registry = new SchemeRegistry();
	    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    SingleClientConnManager mgr = new MyClientConnManager(seed.getParams(), registry);
		DefaultHttpClient http = new DefaultHttpClient(mgr, seed.getParams());
		HttpGet method = new HttpGet(url);
		HttpResponse response = null;
		try {
			// Any failure is swallowed and leaves the response null.
			response = http.execute(method);
		}
		catch (Exception e) {
		}	
		return  response;
	}
	
	/**
	 * Streams the local download file to the client.
	 */
	private void processRequest(HttpRequest request, Socket client) throws IllegalStateException, IOException {		
		if (request == null) {
			client.close();
			return;
		}

		// The reply header is the same for every request; the request's method and uri are not
		// consulted.
		String httpString2 = constructHttpHeader();
		BufferedOutputStream bos = null;
		long filesize = 0;
		if ( downloadFile != null) {
			filesize = downloadFile.length();
		}
		
		if ( downloadFile == null || ! downloadFile.exists() ) {
			client.close();
			return;
		}

		FileInputStream fi = new FileInputStream(downloadFile);
		// Skips to the start position: with a filesize of 2,000,000 and progress 250, (2,000,000 /
		// 1000) * 250 = 500,000 bytes are skipped.
		if (progress > 0 && filesize > 0) {
			long ll = (filesize / 1000) * progress;
			fi.skip(ll);
		}

		try {
			bos = new BufferedOutputStream(client.getOutputStream());
			bos.write(httpString2.toString().getBytes());

			int readBytes = 0;
			
			int v = 0;
			byte[] buffer2 = new byte[5120];
			// Reset for each client so getProgress reflects only the current stream.
			totalReadBytes=0;
			// stop after six empty reads of the local file in a row
			while ( isRunning && v<6 ) {
				// End of file is treated as data not yet written, not as the end: wait one second
				// and try again, giving the download about six seconds to add data before the
				// stream ends.
				if ( (readBytes = fi.read(buffer2, 0, buffer2.length)) ==-1 ) {
					v++;
					try {
						Thread.sleep(1000);
					} catch (Exception e) { }
					continue;
				}
				// Any data resets the count of empty reads.
				v=0;
				
				totalReadBytes += readBytes;
				
				try {
					bos.write(buffer2, 0, readBytes);
				} catch (Exception e) {
					// A failed write is retried once after a second; a second failure, or an
					// interrupt during this sleep, escapes to the outer catch and ends streaming.
					Thread.sleep(1000);
					bos.write(buffer2, 0, readBytes);
				}
				
			}
		}
		catch (Exception e) {
		}
		finally {
			// The file and the client socket are both closed once streaming ends.
			try {
				if (bos != null) bos.flush();
			} catch (Exception e) { }
			try {
				fi.close();
				client.close();
			} catch (Exception e) { }
		}

	}
	
	/**
	 * Fixed HTTP/1.0 200 header with Connection: close, an audio/mpeg type and no Content-Length,
	 * so the client reads until the socket closes.
	 */
	private String constructHttpHeader() {
		String http = "HTTP/1.0 ";
		http += "200 OK";
		http += "\r\n";
		http += "Connection: close\r\n";
		http += "Server: ObvizoServer\r\n";
		http += "Content-Type: audio/mpeg\r\n";
		http += "\r\n";
		return http;
	}
	


}
