/*
 * Finds controllers on the local network over UDP. sendQueryCtrl broadcasts a query to port 9777,
 * and a UdpProbe thread listening on that same port parses each reply into MAC, address, serial,
 * protocol and an active flag for the callback. startSearchForMAC replaces the static probe shared
 * by all handlers and, given a positive timeout, schedules stop() on the main looper. stop() ends
 * the probe by clearing its flag, interrupting its thread and closing its socket.
 */
package no.torsadex.com;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import no.torsadex.Debugger;
import no.torsadex.Global;

public class UdpHandler {

	/**
	 * Static, so a search from any UdpHandler replaces another's probe, and stop() acts on
	 * whichever probe is current.
	 */
	private static UdpProbe probe = null;
	public Boolean udpListenerRunning = false;
	public int timeOut = 0;
	private long startTime = 0;
	private UdpCallbackInterface callback = null;
		
	public interface UdpCallbackInterface {
		public void foundController(String mac, String ipAddress, String serial, String protocol, boolean isActive);
	}

	public UdpHandler(UdpCallbackInterface callback) {
		this.callback = callback;
	}
	
	/**
	 * With mac null the probe keeps receive timeout 0, which waits without limit, and reports
	 * every reply; with a mac it also uses timeOut as the receive timeout and ends on the first
	 * match.
	 */
	public void startSearchForMAC(String mac, int timeOut) {
		// Search for all addresses if mac is null
		if (mac == null) {
			probe = new UdpProbe();
		} else {
			probe = new UdpProbe(mac, timeOut);
		}
		probe.startAsThread();
		this.timeOut = timeOut;
		if (this.timeOut > 0) {
			final UdpProbe started = probe;
			Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {
				public void run() {
					// A later search has its own timeout.
					if (probe == started) {
						stop();
					}
				}
			}, this.timeOut);
		}
	}

	public void stop() {
		if (probe != null) {
			probe.running = false;
			if (probe.thread != null) {
				Thread t = probe.thread;
				// Clearing the thread first makes the run loop's thread identity check fail on its
				// next pass.
				probe.thread = null;
				t.interrupt();
			}
			
			if (probe.socket != null) {
				// Closing makes a blocked receive throw, which ends the loop.
				probe.socket.close();
			}
		}
	}

	/**
	 * Keeps the last two hex digits of n. A byte passed here is sign-extended: 0xAB arrives as
	 * -85, giving ffffffab, cut to ab; 5 gives 5, padded to 05.
	 */
	static private String toHexByte(int n) {
		String h = Integer.toHexString(n);
		if (h.length() > 2) {
			h = h.substring(h.length() - 2);
		}
		else if (h.length() == 1) {
			h = "0" + h;
		}
		return h;
	}
	
	public class UdpProbe implements Runnable {
		boolean running = true;
		public Thread thread = null;
		public DatagramSocket socket = null;
		private int macCount = 0;
		private int timeout = 0;
		private String targetMac;

		public UdpProbe() {
			// Search for all controllers
		}
		
		public UdpProbe(String mac, int timeOut) {
			// Search for specific mac
			this.targetMac = mac;
			this.timeout = timeOut; 
		}
		
		public void startAsThread() {
			thread = new Thread(this, "UdpProbe");
			thread.start();
		}

		@Override
		public void run() {
			try {
				startTime = System.currentTimeMillis();
				
				if (socket != null) {
					socket.close();
				}

				// 9777 = TBC.
				socket = new DatagramSocket(9777);
				socket.setBroadcast(false);
				// A value of 0 makes receive block until a packet arrives or the socket is closed.
				socket.setSoTimeout(timeout);
				
				byte[] recvBuf = new byte[2048];
				DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);

				udpListenerRunning = true;
				// The listening socket is bound before the query goes out, so replies sent back to
				// port 9777 can be received.
				sendQueryCtrl();
				
				while (running && Thread.currentThread() == thread && Thread.interrupted() == false) { // NOTE use interrupted function to get thread state and clear interrupt flag
				    //Wait for a response
				    boolean error = false;
					try {
						// A receive timeout or a close from stop() both end the search here.
						socket.receive(packet);
					} catch (IOException e) {
						Debugger.e("udp", "UDP read failed, finish.");
						error = true;
					}
					if (error) {
						break;
					}
					
					int dataLength = packet.getLength();
				    String msg = new String(recvBuf, 0, dataLength);
				    String mac = "";
				    String ipAddress = "";
				    String serial = "";
				    String protocol = "";
				    String[] s = msg.split(" ");
				    boolean valid = s.length >= 5;	// Ignore messages with too few fields
				    if (!valid) { 
				    	continue; 
				    }
				    
				    // Test if this is new or old TBC
				    int type = 10;
				    // Replies without a vN field count as version 10; for example v12 gives 12.
				    if (s.length > 4 && s[3].startsWith("v")) {
				    	type = Integer.parseInt(s[3].substring(1));
				    }
				    if (type >= 11) {
				    	// Get protocol
				    	if (s.length >= 5) {
				    		int i = s[4].indexOf("!");
				    		if (i != -1) {
				    			protocol = s[4].substring(i + 1);
				    		}
				    	}
				    	// Go back to the 'Z' marker in the message
				    	for (; dataLength > 0;) {
				    		dataLength--;
				    		if (recvBuf[dataLength] == 'Z') {
				    			break;
				    		}
				    	}
				    }

				    if (dataLength > 15) {	// The six bytes before the marker hold the MAC
					    mac = toHexByte(recvBuf[dataLength - 6]) + ":"
				    		+ toHexByte(recvBuf[dataLength - 5]) + ":"
				    		+ toHexByte(recvBuf[dataLength - 4]) + ":"
				    		+ toHexByte(recvBuf[dataLength - 3]) + ":"
				    		+ toHexByte(recvBuf[dataLength - 2]) + ":"
				    		+ toHexByte(recvBuf[dataLength - 1]);
	
					    // Steps over the MAC and one byte more, so the scan below starts before
					    // the MAC.
					    dataLength -= 7;
				    }
				    
				    // Go back to the zero terminator
				    while (recvBuf[dataLength] != 0 && dataLength > 0) {
				    	dataLength--;
				    }
				    msg = new String(recvBuf, 0, dataLength);
				    
				    // Get serial and ip from message
				    int idx1 = msg.indexOf("@");
				    int idx2 = msg.indexOf("@", idx1 + 1);
				    // Example: text 1@XY99@addr gives idx1 1 and idx2 6, so serial XY99, address
				    // addr, and isActive true from the leading 1; idx1 > 0 needs at least one
				    // character before the first @.
				    if (idx1 > 0 && idx2 > idx1 && idx2 < dataLength) {
				    	serial = msg.substring(idx1 + 1, idx2);
				    	ipAddress = msg.substring(idx2 + 1);
				    }
				    
				    boolean isActive = msg.length() > 0 && msg.startsWith("1");
				    
				    if (targetMac == null) {	// Default - find all controllers
				    	if (callback != null) {
				    		callback.foundController(mac, ipAddress, serial, protocol, isActive);
				    	}
					} else if (targetMac.equalsIgnoreCase(mac) && ipAddress.length() > 5 && serial.length() > 3) {	// Require plausible ip and serial lengths
				    	if (callback != null) {
				    		callback.foundController(mac, ipAddress, serial, protocol, isActive);
				    	}
				    	// Stops after the first matching reply; the finally block then closes the
				    	// socket.
				    	running = false;
				    }
				} // while
			} 
			catch (Exception e) {
				Debugger.e(e, "UDP - UdpProbe - Exception=" + e.getMessage());
			}
			finally {
				if (socket != null) {
					socket.close();
				}
			}
			
			// Set only after the socket is closed, whether the loop ended normally or by
			// exception.
			udpListenerRunning = false;
		} // run
	} // class

	/**
	 * Uses a short-lived socket of its own, separate from the probe's listening socket.
	 */
	public void sendQueryCtrl() {
		// Send UDP broadcast to discover controllers on the network
		final String broadcastAddress = Global.getPreferences().getString("broadcastAddress", "255.255.255.255");
		final int port = 9777;
		final String data = "query_ctrl";
		
		DatagramSocket udpSocket = null;
		try {
			udpSocket = new DatagramSocket();
			udpSocket.setBroadcast(true);
			
			InetAddress addr = InetAddress.getByName(broadcastAddress);
			// Taken from the string; for this ASCII payload it equals the byte count.
			int len = data.length();
			byte[] msg = data.getBytes();
			DatagramPacket pack = new DatagramPacket(msg, len, addr, port); 
			udpSocket.send(pack);
		} catch (Exception e) {
			Debugger.e("udp", "UDP - UDPSender - SendQueryCtrl, Exception=" + e.getMessage());
		}
		finally {
			if (udpSocket != null) {
				udpSocket.close();
			}
		}
	}
}
