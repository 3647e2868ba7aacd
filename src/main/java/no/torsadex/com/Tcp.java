/*
 * Keeps one framed text connection to a controller host. start() opens the socket and launches
 * run() on a reader thread, which splits incoming text into commands between 0x01 and 0x02 and
 * hands them to Com; sendCmd() writes the same framing. Each status change goes through
 * setTcpStatus, which notifies Com, and sendCmd waits while the status is CONNECTED_NOT_READY or
 * NEGOTIATING_TLS. Remote hostname connections request STARTTLS, and on TLS GO the reader wraps
 * the socket and replaces the stream and writer. A keepalive thread probes after 5 s of silence
 * and flags failure after 20 s.
 */
package no.torsadex.com;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import no.torsadex.Debugger;
import no.torsadex.Utils;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class Tcp implements Runnable {

	public static final int LOCAL = 0;
	public static final int REMOTE = 1;
	public static final int BUFFER_SIZE = 4096;
	public static final int READ_TIMEOUT = 20000;
	public static final String WINDOWS_1252 = "cp1252";
	public static final String UTF_8 = "UTF-8";
	public static final String MARKER_START = (char)1 + ""; // Char 0x01
	public static final String MARKER_END = (char)2 + ""; // Char 0x02

	enum TcpStatus {
		NONE,
		DO_CONNECT,
		CONNECTING,
		CONNECTED_NOT_READY,
		CONNECTED_READY,
		CLOSED,
		CLOSED_BY_ERROR,
		CONNECTION_ENDED,
		DO_NOT_CONNECT,
		NEGOTIATING_TLS,
	}
	
	public  TcpStatus tcpStatus;
	private Socket socket;
	private OutputStreamWriter writer = null;
	private Thread keepAliveThread = null;
	/**
	 * Appended to each echo keepalive so successive echo commands differ; grows by one per echo
	 * sent.
	 */
	int echoCounter = 0;
	public String sIpAddress;
	private Com com = null;
	private boolean localMode;
	private long lastReceiveTime;
	private boolean pingMode;
		
	/**
	 * Remote ports tried in turn; portIndex is static, so every Tcp shares it and a new connection
	 * starts at the port where the previous attempt stopped.
	 */
	private static final int PORTS[] = {3428, 25, 81, 82, 110, 3429, 3430, 3431, 3432};
	private static int portIndex = 0;
	private String charset;
	
	public Tcp(String ip, Com com, boolean localMode, boolean pingMode) {
		sIpAddress = ip;
		this.localMode = localMode;
		this.pingMode = pingMode;
		// Runs before com is set, so this first status is not reported to Com.
		setTcpStatus(TcpStatus.DO_CONNECT);
		this.com = com;
		// Seeded here so the keepalive thread does not count the time before the first read as
		// silence.
		lastReceiveTime = System.currentTimeMillis();
		charset = localMode ? WINDOWS_1252 : UTF_8; 	// "cp1252" - Windows code page
	}

	public long getLastReceiveTime() {
		return lastReceiveTime;
	}

	public void setTcpStatus(TcpStatus stat) {
		tcpStatus = stat;
		if (com != null) {
			com.tcpStatusChanged(this, tcpStatus);
		}
	}

	/**
	 * Blocks the caller for the name lookup and up to timeOut ms per connect try; on success
	 * starts the reader thread, and any IOException leaves the status CLOSED_BY_ERROR.
	 */
	public synchronized void start(int timeOut) {
		try {
			setTcpStatus(TcpStatus.CONNECTING);
			
			InetAddress addr = InetAddress.getByName(sIpAddress);
			InetSocketAddress sockAddr;
			if (localMode == false) {
				int tries = 0;
				do {
					socket = new Socket();
					// Increase port index after each try 
					sockAddr = new InetSocketAddress(addr, PORTS[portIndex]);
					try {
						socket.connect(sockAddr, timeOut);
					} catch (IOException e) {
						Debugger.e("tcp","Failed to connect to port " + PORTS[portIndex] + ": " + e);
					}
					// The loop condition advances portIndex by one modulo 9 only after a failed
					// try; its comparison with Integer.MAX_VALUE is always true. Example: if 3428
					// fails and 25 connects, the loop ends with portIndex 1; if all nine fail, it
					// ends on the last port tried.
					tries++;
				} while (!socket.isConnected() && tries < PORTS.length && ( ((portIndex = (++portIndex % PORTS.length)) < Integer.MAX_VALUE)) );
			}
			else {
				socket = new Socket();
				// Local mode makes a single try on port 10023; a connect failure goes to the outer
				// catch.
				sockAddr = new InetSocketAddress(addr, 10023);
				socket.connect(sockAddr, timeOut);
			}
			
			writer = new OutputStreamWriter(socket.getOutputStream(), charset);

			if (socket.isConnected()) {
				// Send STARTTLS immediately after open for remote connections by hostname,
				// before the welcome prompt is received.
				if (localMode == false && Utils.isIpAddress(sIpAddress) == false) { 
					// Sent before the status becomes CONNECTED_NOT_READY below, because sendCmd
					// would wait in that state and the reader thread that leaves it has not
					// started yet.
					sendCmd("STARTTLS");
				}
				setTcpStatus(TcpStatus.CONNECTED_NOT_READY);
				Thread t = new Thread(this);
				t.start();
			}
			else {
				Debugger.e("tcp","Socket was not connected.");
				setTcpStatus(TcpStatus.CLOSED_BY_ERROR);
			}
			
		} catch (IOException e) {
			Debugger.e("tcp","TCP failed to connect to " + sIpAddress + ". E=" + e.getMessage());
			setTcpStatus(TcpStatus.CLOSED_BY_ERROR);
		}
	}

	public synchronized void stop() {
		// Cleared first so status changes raised while shutting down, including those from the
		// reader thread's failing read, no longer reach Com.
		com = null;
		
		if (keepAliveThread != null) {
			Thread t = keepAliveThread;
			// The field is cleared before the interrupt so KeepAliveThread sees it no longer
			// matches itself and exits even when the interrupt only wakes its sleep.
			keepAliveThread = null;
			t.interrupt();
		}
		
		if (socket != null && socket.isConnected()) {
			// stop() returns without waiting on close(); closing the socket makes the reader
			// thread's blocked read throw and end run().
			final Socket oldSocket = socket;
			writer = null;
			socket = null;
			// Close socket in a separate thread
			new Thread() {
				public final void run() {
					try {
						oldSocket.close();
					} catch (IOException e) { 
						Debugger.e(e, "TCP - Could not close socket.");
					}
				}
				
			}.start();
		}
	}

	public boolean isLocalConnection() {
		return localMode;
	}

	/**
	 * Returns false when there is no connected socket or writer, or when the write fails; a write
	 * failure also sets CLOSED_BY_ERROR.
	 */
	public boolean sendCmd(String str) {
		boolean res = true;
		
		if (socket != null && socket.isConnected() == true && writer != null) {
			try {
				// Locking on the writer keeps frames from different threads from interleaving; the
				// sleep loop polls tcpStatus, so a send during TLS setup waits until TLS OK or
				// another status ends the wait.
				synchronized (writer) {
					// Wait until ready or negotiating encryption.
					// Should not send in other states than these
					while (tcpStatus==TcpStatus.NEGOTIATING_TLS || tcpStatus==TcpStatus.CONNECTED_NOT_READY) {
						Thread.sleep(100);
					}
					
					// Wraps str as 0x01, str, 0x02, the framing run() expects on receive.
					writer.write(1);	// SOH
					writer.write(str);
					writer.write(2);	// STX
					writer.flush();
				}
			}
			catch (Exception e) {
				Debugger.e("tcp", "Tcp.sendCmd, Exception=" + e.getMessage());
				res = false;
				setTcpStatus(TcpStatus.CLOSED_BY_ERROR);
			}
		}
		else {
			Debugger.e("tcp", "TCP - Could not send cmd. SocketConnected=" + (socket != null ? socket.isConnected() : "<socket==null>") + " Cmd=" + str);
			res = false;
		}
		return res;
	}
	
	public void startKeepaliveThread() {
		// Start thread to send echo and check for stale connection
		if (keepAliveThread == null) {
			// Only one keepalive thread runs per Tcp; a second call while one is running does
			// nothing.
			keepAliveThread = new KeepAliveThread();
			keepAliveThread.start();
		}
	}

	public class KeepAliveThread extends Thread {
		public void run() {
			while (true) {
				// stop() sets keepAliveThread to null, which is how this thread learns it should
				// end.
				if (Thread.currentThread() != keepAliveThread) {
					break;
				}
				if (Thread.interrupted()) { // Clears interruption flag
					break;
				}

				long now = System.currentTimeMillis();
				// Checked every 5 s, so once more than 5 s pass without data a probe goes out on
				// each pass; received bytes reset lastReceiveTime in run().
				if (now - lastReceiveTime > 5000) {
					if (pingMode) {
						sendCmd("<ping/>");
					} else {
						sendCmd("echo \"ohce " + echoCounter++ + "\"");
					}
				}
				
				// After 20 s of silence the status is set on each pass; this thread neither closes
				// the socket nor stops itself.
				if (now - lastReceiveTime > READ_TIMEOUT) {
					Debugger.e("tcp", "No data received in " + (now - lastReceiveTime)/1000 + " seconds. Kill stale connection");
					setTcpStatus(TcpStatus.CLOSED_BY_ERROR);
				}

				try {
					Thread.sleep(5000);
				}
				catch (Exception e) {
					// An interrupt during sleep lands here with the flag cleared; the loop then
					// exits through the keepAliveThread check once stop() has nulled the field.
					Debugger.e("tcp","TCP keepalive thread - Exception " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads until end of stream or an exception, so a closed or failed socket always ends this
	 * thread with CONNECTION_ENDED or CLOSED_BY_ERROR.
	 */
	public void run() {
		byte[] buffer = new byte[BUFFER_SIZE];

		try {
			InputStream inStream = socket.getInputStream();
			StringBuilder sbCmd = new StringBuilder();
			while (true) {
				int len = inStream.read(buffer);
				if (len < 0) {
					break; // End of stream encountered
				}

				lastReceiveTime = System.currentTimeMillis();
				// Each read is decoded and appended, so a command split across reads is completed
				// by later reads.
				sbCmd.append(new String(buffer, 0, len, charset));
				int start = sbCmd.indexOf(MARKER_START);
				int end = start >= 0 ? sbCmd.indexOf(MARKER_END, start) : -1;
				// Example: with text 0x01 Welcome 0x02 0x01 ab, the first pass yields Welcome, the
				// delete removes through its 0x02, and 0x01 ab waits for its closing 0x02.
				while (start >= 0 && end > start && end <= sbCmd.length()) {
					String cmd = sbCmd.substring(start+1, end).trim();

					// Connections that never negotiate TLS become ready on their first complete
					// frame.
					if ((localMode || Utils.isIpAddress(sIpAddress)) && tcpStatus == TcpStatus.CONNECTED_NOT_READY) {
						// Connection from TBC (local mode) is ready. Also when remote connection is via IP address
						setTcpStatus(TcpStatus.CONNECTED_READY);
					}

					if (localMode == false && cmd.equals("Welcome")) {
						// The Welcome frame is still passed to Com below.
						sendCmd("unicode on");
					}

					if (cmd.equals("TLS GO")) {
						setTcpStatus(TcpStatus.NEGOTIATING_TLS);
						try {
							SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
							factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
							// Layers TLS over the same connected socket without closing it on
							// close (autoClose false), verifying against the peer's host name.
							socket = factory.createSocket(socket, socket.getInetAddress().getHostName(), socket.getPort(), false);
							
							// The outer loop's next read uses this stream, so later frames are
							// decrypted.
							inStream = socket.getInputStream();
							writer = new OutputStreamWriter(socket.getOutputStream(), charset); // New writer instance after socket is upgraded
						} catch (Exception e) {
							Debugger.e("tcp","Create TLS: " + e);
							setTcpStatus(TcpStatus.CLOSED_BY_ERROR);
							stop();
							return;
						}
					}
					else if (cmd.equals("TLS OK")) {
						// Ends the NEGOTIATING_TLS wait so pending sendCmd calls proceed.
						setTcpStatus(TcpStatus.CONNECTED_READY);
					}
					else if (com != null) {
						com.handleTcpCmd(this, cmd);
					}
					else {
						Debugger.e("tcp","No Com attached, cmd=" + cmd);
					}
					// Deleting through end also drops any text ahead of the start marker.
					sbCmd.delete(0, end + 1);
					start = sbCmd.indexOf(MARKER_START);
					end = start >= 0 ? sbCmd.indexOf(MARKER_END, start) : -1;
				}
			}

			Debugger.e("tcp", "End of stream reached");
			setTcpStatus(TcpStatus.CONNECTION_ENDED);
			// Called after the status change, because stop() clears com and a later status would
			// not be reported.
			stop();
		} catch (SocketException e) {
			Debugger.e("tcp","Socket exception: " + e.getMessage());
			setTcpStatus(TcpStatus.CLOSED_BY_ERROR);
		} catch (Exception e) {
			Debugger.e(e, "Tcp.run exited abnormally");
			setTcpStatus(TcpStatus.CLOSED_BY_ERROR);
		}

	}

}
