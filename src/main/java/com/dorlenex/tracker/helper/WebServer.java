/*
 * A thread that starts itself on construction, listens on a loopback port and serves one file to
 * each client in turn, reading it as it grows. Each client gets a first-line check for GET or
 * HEAD, a five-second pause, a 200 audio header and, for GET, the file bytes until ten empty reads
 * in a row or until stopStreaming is called. The accept loop has no exit, so stopStreaming only
 * ends transfers.
 */
package com.dorlenex.tracker.helper;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WebServer extends Thread {

	private int port;
	private String filename;
	
	private volatile boolean stopped = false;
	
	/**
	 * @param port 
	 * @param filename
	 */
	public WebServer(int port, String filename) {
		this.port = port;
		this.filename = filename;
		// The thread starts as soon as the object is built, so callers must not call start again,
		// which would throw IllegalThreadStateException.
		start();
	}
	
	public void run(){
		ServerSocket serverSocket = null;
		try{
			InetAddress loopback = InetAddress.getByAddress(new byte[]{(byte) 127, 0, 0, 1});
			serverSocket = new ServerSocket(port, 0, loopback);
		}catch (Exception e){
			Log.e("error", "\nFatal Error:", e);
			return;
		}
		while (true) {
			try{
				// Clients are handled one at a time on this thread; an error for one client is
				// swallowed and the loop accepts the next.
				Socket s = serverSocket.accept(); 
				s.setSendBufferSize(8192 );
				s.setKeepAlive(true);
				s.setSoLinger(true, 60000);
				// Reads from the client time out after 60 s.
				s.setSoTimeout(60000);

				s.getInetAddress();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				DataOutputStream output = new DataOutputStream( s.getOutputStream());
				
				httpHandler(in, output);				
			}catch (Exception e){
			}			
		}
	}
	
	private void httpHandler(BufferedReader in, DataOutputStream out){
		FileInputStream requestedfile = null;
		
		int method = 0;
		
		BufferedOutputStream bos = new BufferedOutputStream(out);
		
		try{
			String tmp = in.readLine();
			tmp.toUpperCase();
			// Matching is done on the line as received; a line that starts with neither GET nor
			// HEAD gets a 501 reply and the connection is closed.
			if (tmp.startsWith("GET")){
				method = 1;
			}
			if (tmp.startsWith("HEAD")){
				method = 2;
			}
			if (method == 0){
				try{
					out.writeBytes(constructHttpHeader(501, 0));
					out.close();					
					return;
				}catch (Exception e3){Log.e("error", "Fehler", e3);}
			}
			
		}catch (Exception e){Log.e("error", "Fehler", e);}
		
		try{
			requestedfile = new FileInputStream(filename);
		}catch (Exception e){
			try{
				//filename not found
				out.writeBytes(constructHttpHeader(404, 0));
				out.close();
			}catch (Exception e2){}
		}
		long z = 0;
		try{
			// Waits five seconds before writing any reply.
			Thread.sleep(5000);
		}catch(Exception iee){}
			
		try{ 
			out.writeBytes(constructHttpHeader(200, 5));
			
			if (method == 1){ // Get was called, return filename
				int v =0;
				// stop after ten empty reads of the file in a row
				while (v<10 && !stopped){
					byte[] buf = new byte[4096];
					int i = requestedfile.read(buf);
					z += i;
					// An empty read waits 4 s, so the stream ends after about 40 s with no new
					// data.
					if ( i==-1 ) {
						try{
							Thread.sleep(4000);
						} catch (Exception e8) {Log.i("error", "Fehler ppp",e8);}
						v++;
						continue;
					}
					v=0;
					bos.write(buf, 0, i);
				}
			}	
			bos.close();
			requestedfile.close();
			out.close();
		} catch (Exception e7){
			// Logs the running byte total z and the file's current length along with the error.
			File r = new File(filename);
			Log.e("error", "Fehler: "+z+" requestedfile: "+r.length(), e7);
			try{
				if (requestedfile != null) requestedfile.close();
				out.close();
			}catch (Exception e9){}
		}
	}
	
	/**
	 * Writes an HTTP/1.0 header for the given status code with no Content-Length; audio/mpeg only on 200.
	 */
	private String constructHttpHeader(int return_code, int file_type){
		String Http = new String();
		Http = "HTTP/1.0 ";
		Http += return_code == 200 ? "200 OK" : return_code == 404 ? "404 Not Found" : "501 Not Implemented";
		Http += "\r\n";
		Http += "Server: ObvizoServer\r\n";
		if (return_code == 200) Http += "Content-Type: audio/mpeg\r\n";
		Http += "\r\n";
		return Http;
	}	

	public void stopStreaming() {
		// Read by the GET loop in httpHandler; it does not stop the accept loop, and a later GET
		// gets the header with no body.
		stopped = true;
	}
}
