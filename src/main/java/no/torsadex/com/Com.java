package no.torsadex.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.data.Project;
import no.torsadex.data.ProjectController;
import no.torsadex.smartly.R;

/**
 * This handles all communication with the master controller,
 * either over the local network or remote through the Traffic Server.
 */
public class Com implements Runnable {

		/**
		 * NO_CONTROLLER is stored, but setComStatus never reports it to the listener.
		 */
		public static enum ComStatus {
				NO_CONTROLLER /* Project has no controller */,
				DISCONNECTED,
				CONNECTING /* Opening Remote or Local connection */,
				WAIT_REMOTE /* Connected to Traffic Server, waiting for the controller */,
				REMOTE /* All good over Remote */,
				ATTEMPT_LOCAL /* Remote works, trying Local */,
				LOCAL /* All good over Local */
		}

		public static enum NetworkState {
				UNKNOWN, NONE, CONNECTED, WIFI, MOBILE
		}

		public static interface OnComListener {

				void onComStatusChanged(ComStatus status);

				void onComProcessTCP(String[] tokens);

				public void notifyHostingStatus(int daysLeft);
		}

		public static interface IncomingMessageListener {

				public void onIncomingMessage(String msg);
		}
		/**
		 * Used only for debug output, to parse the date and time tokens of a <ctrl ...> reply once
		 * they are joined by a space.
		 */
		static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		/**
		 * Hosting subscription states.
		 */
		static final class HostingState {

				public static final int ACTIVE = 1;
				public static final int WARNED = 2;
				public static final int EXPIRED = 3;

				protected HostingState() {
				}
		}
		private OnComListener comListener;
		private IncomingMessageListener messageListener;
		private ComStatus comStatus;
		private int hostingState;
		/**
		 * Starts as NONE; the constructor sets the real value through networkChanged.
		 * lastNetworkState is only recorded at the end of doWork and only read in its log line.
		 */
		private NetworkState networkState = NetworkState.NONE;
		private NetworkState lastNetworkState = NetworkState.UNKNOWN;
		// Local connection
		private String localIp;
		// Remote connection
		private String trafficServer;
		private UdpHandler udpHandler;
		// MAC of our controller
		private String controllerMac;
		private String controllerSerial;
		private final Object connectLock = new Object();
		private final Object workLock = new Object();
		private boolean running = false;
		/**
		 * The active connected and working TCP connection, null if not connected.
		 */
		private Tcp activeTcp;
		/**
		 * Active TCP connection, which is not yet connection and ready, 
		 * or new connection to replace one already active.
		 * Each TCP connection is either REMOTE or LOCAL.
		 */
		private Tcp connectingTcp;
		/**
		 * Used to schedule search for LAN
		 */
		private ScheduledExecutorService scheduler;
		/**
		 * Both flags come from comStart. forceRemote also stops the Wi-Fi local search and leaves
		 * the MAC out of the login. remoteOnly lets comStart continue without a controller and
		 * blocks every local connect.
		 */
		private boolean forceRemote = false;
		private boolean remoteOnly;
		/**
		 * Commands are added from caller threads and polled by the work thread, so a concurrent
		 * queue is used.
		 */
		private final Queue<ControllerCommand> commandQueue =
				new LinkedBlockingQueue<>();

		/**
		 * This will set up the initial network state from the active network.
		 *
		 * @param context Current caller context.
		 */
		public Com(Context context) {
				// getActiveNetworkInfo returns null when no network is active, and networkChanged
				// treats that as NONE.
				ConnectivityManager connectivityManager =
						(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// networkChanged ends with runNow, but no work thread exists yet, so that notify
				// has no effect here.
				networkChanged(networkInfo);
		}

		/**
		 * Set the current state of connection
		 *
		 * @param newStatus must be a valid status to set
		 */
		protected void setComStatus(ComStatus newStatus) {
				Debugger.v("com", "set Com status " + newStatus + ", was " + comStatus + ", listener=" + comListener);
				comStatus = newStatus;
				if (comListener != null && comStatus != ComStatus.NO_CONTROLLER) {
						comListener.onComStatusChanged(comStatus);
				}
		}

		/**
		 * Current connection status
		 */
		public ComStatus getComStatus() {
				return comStatus;
		}


		/**
		 * This is called when the network type changes.
		 * Sets the state of networkState, and network configuration.
		 *
		 * @param networkInfo The new network info.
		 */
		public void networkChanged(NetworkInfo networkInfo) {
				Debugger.v("com", "Network type changed, new type=" + (networkInfo != null ? networkInfo.getTypeName() : "null"));
				if (networkInfo != null && networkInfo.isConnected()) {
						if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
								networkState = NetworkState.WIFI;
								// On Wi-Fi the search starts at once instead of waiting for the 60
								// second schedule.
								if (!forceRemote) {
										startLocalSearch();
								}
						} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
								networkState = NetworkState.MOBILE;
						} else {
								networkState = NetworkState.CONNECTED;
						}
				} else {
						networkState = NetworkState.NONE;
				}
				Debugger.v("com", "Network - changed - State=" + networkState);
				// Wakes the work thread so doWork reacts to the new state at once, for example
				// NONE drops the connection.
				runNow();
		}

		/**
		 * Setup the access handler, and make the initial connection.
		 *
		 * If forceRemote is set, only a remote connection is attempted,
		 * a local connect will never be attempted.
		 *
		 * @param listener Listener to connection status
		 * @param msgListener Listener to incoming messages
		 * @param trafficSrv The Traffic Server to use
		 * @param forceRemoteAccess Force using remote mode only.
		 */
		public void comStart(OnComListener listener, IncomingMessageListener msgListener, String trafficSrv, boolean forceRemoteAccess) {
				// These fields are replaced even when Com is already running.
				comListener = listener;
				messageListener = msgListener;
				trafficServer = trafficSrv;
				forceRemote = forceRemoteAccess;
				remoteOnly = forceRemoteAccess;
				// Start and stop hold connectLock so running and scheduler change together.
				synchronized (connectLock) {
						if (running) {
								Debugger.e("com", "startCom, already started - RUNNING");
						} else {
								Debugger.v("com", "startCom this=" + this);
								running = true;
								hostingState = HostingState.ACTIVE;
								Debugger.v("com", "COM start " + networkState);

								// Get mac for current controller, if any
								ProjectController cntr =
										Global.getUser().getCurrentProject() != null ? Global.getUser().getCurrentProject().getMasterController() : null;
								if (cntr != null) {
										localIp = cntr.localIp;
										controllerMac = cntr.mac;
										controllerSerial = cntr.sn;
										setComStatus(ComStatus.DISCONNECTED);
								} else if (!remoteOnly) {
										Debugger.v("TCP", "No controller for project " + Global.getUser().currentProjectId);
										setComStatus(ComStatus.NO_CONTROLLER);
										// No work thread or search is started in this case.
										return;
								}
								Debugger.v("com", "Controller mac=" + controllerMac + ", serial=" + controllerSerial);

								// Start connecting TCP
								stopActiveTcp();
								// stopActiveTcp above also sets DISCONNECTED, the state in which
								// doWork opens connections. The thread loops until running is
								// false.
								new Thread(this).start();

								// Start searching local network
								if (!remoteOnly) {
										if (scheduler == null) {
												scheduler = Executors.newScheduledThreadPool(1);
										}
										// First run is immediate, then every 60 seconds. It
										// searches only on a non-mobile network and while not
										// already connected locally.
										scheduler.scheduleAtFixedRate(new Runnable() {

												@Override
												public final void run() {
														if (networkState != NetworkState.MOBILE && networkState != NetworkState.NONE && (activeTcp == null || !activeTcp.isLocalConnection())) {
																startLocalSearch();
														}
												}
										}, 0, 60, TimeUnit.SECONDS);
								}
						}
				}
		}

		/**
		 * Stop the access handler/usage.
		 * Stops threads and close port/socket if open.
		 */
		public void comStop() {
				// Cleared first so the DISCONNECTED status set by stopActiveTcp is not reported.
				comListener = null;
				synchronized (connectLock) {
						running = false;
						stopActiveTcp();
						// Wakes the worker so it sees running is false instead of waiting up to 20
						// seconds.
						runNow(); // Make sure thread ends fast
						if (scheduler != null) {
								// Set to null so a later comStart creates a new scheduler.
								scheduler.shutdown();
								scheduler = null;
						}
				}
		}

		/**
		 * Returns true if this Com is started. Does not imply we have a working connection.
		 */
		public boolean isRunning() {
				return running;
		}

		/**
		 * Returns true if Com is connected over local network
		 */
		public boolean isLocalConnection() {
				return comStatus == ComStatus.LOCAL;
		}

		/**
		 * Search the local network for the controller with our MAC.
		 */
		private void startLocalSearch() {
				// Created once and reused for every search.
				if (udpHandler == null) {
						udpHandler = new UdpHandler(new UdpHandler.UdpCallbackInterface() {

								/**
								 * Called when a matching controller is found on the local network.
								 */
								public void foundController(final String mac, final String ip, final String serial, final String protocol, final boolean isActive) {
										Debugger.v("UDP", "Found matching controller at " + ip + ", serial " + serial);
										updateLocalIpMacSerial(ip, serial);
								}
						});
				}
				if (controllerMac != null) {
						// Any running search is stopped so a new one does not run beside it.
						udpHandler.stop();
						udpHandler.startSearchForMAC(controllerMac, 3000);
				} else {
						// Happens in remote-only mode without a controller.
						Debugger.e("udp", "Abort local network search, no MAC for controller");
				}
		}
		// State/events

		/**
		 * This is called when a TCP connection changes status.
		 *
		 * @param tcp the connection reporting
		 * @param tcpStatus the new status
		 */
		protected void tcpStatusChanged(Tcp tcp, Tcp.TcpStatus tcpStatus) {
				// Only a remote connection sends a login here. A local connection waits for the
				// controller's <connect sn=...> line, handled in handleTcpCmd.
				if (tcpStatus == Tcp.TcpStatus.CONNECTED_READY) {
						Debugger.v("com", "tcp " + tcp + " - " + (tcp.isLocalConnection() ? "LOCAL" : "REMOTE")
																								+ " Connected - Send Login, connecting=" + connectingTcp);
						// Send Traffic Server login.
						if (tcp == connectingTcp && !tcp.isLocalConnection()) {
								String macLine = null;
								// Login example with token t, secret s, MAC m:
								// "<tokenId>t</tokenId><secret>s</secret><mac>m</mac><dev>WEB</dev><devType>ANDROID</devType>".
								// Without a MAC the mac element is left out.
								if (!forceRemote && Global.getUser().getCurrentProject() != null && Global.getUser().getCurrentProject().getMasterController() != null && !TextUtils.isEmpty(Global.getUser().getCurrentProject().getMasterController().mac)) {
										macLine = String.format("<mac>%s</mac>", Global.getUser().getCurrentProject().getMasterController().mac);
								}
								tcp.sendCmd(String.format("<tokenId>%s</tokenId><secret>%s</secret>%s<dev>WEB</dev><devType>ANDROID</devType>", Global.getUser().token, Global.getUser().secret, (macLine == null ? "" : macLine)));
						}
				} else if (tcpStatus == Tcp.TcpStatus.CLOSED_BY_ERROR || tcpStatus == Tcp.TcpStatus.CONNECTION_ENDED) {
						Debugger.v("com", "Tcp " + tcp + " reports status " + tcpStatus + ", active=" + activeTcp + ", connecting=" + connectingTcp);
						// A failed active connection drops both connections and sets DISCONNECTED.
						if (tcp == activeTcp) {
								stopActiveTcp();
						} else if (tcp == connectingTcp) {
								// If a connecting connection fails, stop it
								if (tcp.isLocalConnection()) {
										// Clearing localIp stops doWork from retrying that address
										// until a search reports one again.
										localIp = null;
								}
								// A connection fails when we are switching to local...
								if (comStatus == ComStatus.ATTEMPT_LOCAL && activeTcp != null) {
										setComStatus(ComStatus.REMOTE);
								}
								// With nothing active, start over from DISCONNECTED.
								if (activeTcp == null) {
										setComStatus(ComStatus.DISCONNECTED);
								}
								cancelConnecting();
						} else {
								tcp.stop();
						}
						// Only an error close triggers an immediate retry; an ended connection
						// waits for the next cycle.
						if (tcpStatus == Tcp.TcpStatus.CLOSED_BY_ERROR) {
								runNow();
						}
				} else {
						Debugger.v("com", describeTcp(tcp) + " tcp " + tcp + " reports status " + tcpStatus);
				}
		}

		/**
		 * This will handle all commands received over the TCP connection.
		 * Handshake replies from the controller and the Traffic Server set the active connection,
		 * other commands are forwarded to the listeners.
		 *
		 * @param tcp The connection the command was received on.
		 * @param inCmd The command string received on socket.
		 */
		protected void handleTcpCmd(Tcp tcp, final String inCmd) {
				Debugger.v("com", "Received " + describeTcp(tcp) + " " + (tcp.isLocalConnection() ? "local" : "remote") + " TCP command '" + inCmd + "'");
				// Lines from a replaced or cancelled connection are dropped and that connection is
				// closed.
				if (tcp != activeTcp && tcp != connectingTcp) {
						Debugger.e("com", "TCP command from unknown Tcp object " + tcp);
						tcp.stop();
						return;
				}
				// Split on single spaces, so repeated spaces produce empty tokens.
				String[] tokens = inCmd.split(" ");

				// The current project and its master controller must exist when a local handshake
				// arrives.
				if (inCmd.startsWith("<connect sn=")) {
						if (tcp.isLocalConnection()) {
								if (inCmd.contains("sn=\"" + Global.getUser().getCurrentProject().getMasterController().sn)) {
										Debugger.v("com", "Local connection established, setting activeTcp, save local IP " + tcp.sIpAddress);
										// The IP is persisted so the next start can connect
										// locally without a search.
										Global.getUser().getCurrentProject().getMasterController().localIp = tcp.sIpAddress;
										Global.getUser().writeToFile();
										setActiveTcp(tcp);
										setComStatus(ComStatus.LOCAL);
										activeTcp.startKeepaliveThread();
								} else {
										// Another controller answered on this IP, search the local network again
										Debugger.e("com", "handleTcpCmd - tcpLOCAL - INCORRECT Serial, should be=" + Global.getUser().getCurrentProject().getMasterController().sn);
										localIp = null;
										tcp.stop();
										startLocalSearch();
										runNow();
								}
						}
				} else if (!tcp.isLocalConnection() && inCmd.startsWith("Welcome")) {
						// Welcome makes the connection active only without a controller to wait
						// for. Otherwise the <ctrl ...> reply or "ahc connected" decides.
						if (forceRemote || (remoteOnly && (Global.getUser().getCurrentProject() == null || Global.getUser().getCurrentProject().getMasterController() == null))) {
								// We are connected to Traffic Server as REMOTE
								setActiveTcp(tcp);
								setComStatus(ComStatus.REMOTE);
								activeTcp.startKeepaliveThread();
						}
				} else if (!tcp.isLocalConnection() && inCmd.startsWith("<ctrl ") && inCmd.endsWith(">")) {
						// Needs five tokens: last contact, connect interval, date, and time with a
						// trailing '>'. A non-numeric value makes parseInt throw
						// NumberFormatException.
						if (tokens.length > 4) {
								Debugger.v("com", "Remote connection last connected=" + tokens[1] + ", connect interval=" + tokens[2]);
								int last = Integer.parseInt(tokens[1]);
								int interval = Integer.parseInt(tokens[2]);
								// Example: last=30, interval=60 gives WAIT_REMOTE with this
								// connection active, since the controller is due to connect.
								if (interval > 0 && last > 0 && last < interval && interval - last + 2 > 0) {
										setActiveTcp(tcp);
										setComStatus(ComStatus.WAIT_REMOTE);
								} else if (last - 120 > interval && interval > 0 && last > 0 && Debugger.scopeEnabled("com")) {
										// For debugging, we can parse the date - only prints result to debug output
										String date = tokens[3];
										String time = tokens[4].replace(">", "");
										try {
												Date lastSeen = dateFormat.parse(date + " " + time);
												long ms = lastSeen.getTime();
												Debugger.v("com", "ms since last contact with controller: " + (System.currentTimeMillis() - ms) + ", date " + lastSeen);
										} catch (ParseException p) {
												Debugger.e(p, "Com unable to parse date " + date + " " + time);
										}
								}
						}
				} else if (!tcp.isLocalConnection() && inCmd.equals("ahc connected")) {
						/** Just like Welcome signal */
						setActiveTcp(tcp);
						setComStatus(ComStatus.REMOTE);
						activeTcp.startKeepaliveThread();
				} else if (tokens.length > 0 && forwardedCommands.contains(tokens[0])) {
						Debugger.v("com", "Forward command to listener " + comListener);
						if (comListener != null) {
								comListener.onComProcessTCP(tokens);
						}
				} else if (inCmd.startsWith("remote_") || inCmd.startsWith("ctime") || inCmd.startsWith("DS2") || (inCmd.startsWith("<remote=") && inCmd.endsWith(">"))
						|| inCmd.startsWith("end")) {
						// No handling defined for these commands
				} else if (inCmd.startsWith("WFM ") || inCmd.startsWith("WFSI ")) {
						// Example: "WFM " is 4 characters, so at least 3 must follow it.
						if (messageListener != null && inCmd.length() > 6) {
								messageListener.onIncomingMessage(inCmd);
						} else {
								Debugger.e("com", "handleTcpCmd, couldn't forward message. Listener=" + messageListener + ", command " + inCmd);
						}
				} else if (inCmd.startsWith("ohce") || inCmd.equals("<pong>")) {
						// Echo and pong replies are ignored
				} else {
						Debugger.e("com", "handleTcpCmd - Cmd not handled Cmd='" + inCmd + "'");
				}
		}

		/**
		 * Queue a command for sending. This will be send on next work cycle.
		 */
		public void sendTcpCommand(ControllerCommand cmd) {
				// Commands are not queued without an active connection; they are logged and
				// dropped.
				if (activeTcp == null || cmd == null) {
						Debugger.e("com", "Could not send command, activeTcp=" + activeTcp + ", cmd=" + cmd);
				} else {
						Debugger.v("com", "queue command " + cmd);
						commandQueue.add(cmd);
						runNow();
				}
		}

		/**
		 * Set new local IP and serial number (Update if new).
		 *
		 * @param ip Set this string as the new local address.
		 * @param serial The controller's serial number.
		 */
		public void updateLocalIpMacSerial(String ip, String serial) {
				// ip must not be null. The project and controller must exist. Persisting happens
				// only on a change, but runNow is always called.
				if (!ip.equals(localIp)) {
						Debugger.v("com", "New local ip=" + ip + ", old=" + this.localIp + ". Serial=" + serial + ", old serial=" + controllerSerial);
						this.localIp = ip;
						this.controllerSerial = serial;
						Global.getUser().getCurrentProject().getMasterController().localIp = localIp;
						Global.getUser().getCurrentProject().getMasterController().sn = this.controllerSerial;
						Global.getUser().writeToFile();
				}
				runNow();
		}

		/**
		 * Set new active Tcp connection. This should only be called from handleTcpCmd(), to ensure correct comStatus
		 */
		private synchronized void setActiveTcp(Tcp newActive) {
				Debugger.v("com", "Set new activeTcp, current=" + activeTcp + ", new=" + newActive + ", connecting=" + connectingTcp + ", local=" + newActive.isLocalConnection());
				// The old connection is stopped when replaced, for example remote by local.
				if (activeTcp != null && activeTcp != newActive) {
						activeTcp.stop();
				}
				// Cleared so a later cancelConnecting cannot stop the connection that just became
				// active.
				if (connectingTcp != null && connectingTcp == newActive) {
						connectingTcp = null;
				}
				activeTcp = newActive;
		}
		/**
		 * Compared exactly with the first token of an incoming line.
		 */
		static final List<String> forwardedCommands =
				Arrays.asList("RSN", "SSN", "Clock", ControllerCommand.DOOR_STATUS, ControllerCommand.ALARMSTATUS, "logout");
		// ---------------------------------------------
		// We do all work in a separate thread, avoid waiting in main app
		// ---------------------------------------------
		private long workIntervalMs = 3000;

		@Override
		public void run() {
				while (running) {
						doWork();
						synchronized (workLock) {
								try {
										// Returns on runNow or timeout. An interrupt is ignored,
										// and the loop only checks running.
										workLock.wait(workIntervalMs);
								} catch (InterruptedException e) {
								}
						}
				}
		}

		/**
		 * Notify work thread to execute
		 */
		public void runNow() {
				synchronized (workLock) {
						workLock.notify();
				}
		}

		/**
		 * Sets the next wait: 20 seconds by default, 5 seconds when no connection is opening, 1
		 * second after a failed attempt.
		 */
		private synchronized void doWork() {
				Debugger.v("com", "doWork NS=" + networkState + ", LNS=" + lastNetworkState + ", status=" + comStatus + " activeTcp=" + activeTcp);
				workIntervalMs = 20000;
				switch (comStatus) {
						case DISCONNECTED:
								cancelConnecting();
								if (networkState != NetworkState.NONE) {
										// Normally, connect over local network
										setComStatus(ComStatus.CONNECTING);
										// A local attempt comes first when an IP is known, except
										// for demo users, remote-only mode or a mobile network.
										if (!Global.getUser().isDemoUser() && !remoteOnly && localIp != null && networkState != NetworkState.MOBILE) {
												openConnection(true);
										}
										// An expired subscription blocks remote connects until
										// comStart resets hostingState.
										if (hostingState != HostingState.EXPIRED) {
												setComStatus(ComStatus.CONNECTING);
												// Try to open remote connection
												if (connectingTcp == null) {
														openConnection(false);
												}
										} else {
												setComStatus(ComStatus.DISCONNECTED);
										}
								}
								if (connectingTcp == null) {
										// Retry sooner when no connection is being opened
										workIntervalMs = 5000;
								}
								break;
						case CONNECTING:
								// An attempt with no data received for 20 seconds is treated as
								// failed.
								if (networkState == NetworkState.NONE || (connectingTcp != null && connectingTcp.tcpStatus == Tcp.TcpStatus.CLOSED_BY_ERROR) || (connectingTcp != null && (System.currentTimeMillis() - connectingTcp.getLastReceiveTime()) > 20000)) {
										Debugger.v("com", "Connection error, stop connection. networkState=" + networkState + ", Tcp status " + (connectingTcp != null ? connectingTcp.tcpStatus : "null"));
										setComStatus(ComStatus.DISCONNECTED);
										cancelConnecting();
										workIntervalMs = 1000;
								}
								break;
						case WAIT_REMOTE:
						case REMOTE:
								// While remote, a local connection is tried every cycle; success
								// replaces the remote one.
								if (!Global.getUser().isDemoUser() && !remoteOnly && localIp != null && networkState != NetworkState.MOBILE && activeTcp != null && !activeTcp.isLocalConnection()) {
										setComStatus(ComStatus.ATTEMPT_LOCAL);
										openConnection(true);
								}
						// No break above: WAIT_REMOTE and REMOTE fall through to the health check
						// and the queue flush.
						case ATTEMPT_LOCAL:
						case LOCAL:
								if (networkState == NetworkState.NONE || (activeTcp != null && activeTcp.tcpStatus == Tcp.TcpStatus.CLOSED_BY_ERROR)) {
										Debugger.v("com", "Connection error, stop connection. networkState=" + networkState + ", Tcp status " + (activeTcp != null ? activeTcp.tcpStatus : "null"));
										stopActiveTcp();
								} else {
										if (activeTcp == null) {
												Debugger.e("com", "State is connected but activeTcp is null");
												stopActiveTcp();
										}
										// Handle queued commands
										for (; true; ) {
												// Drains the whole queue in order; it stops if the
												// connection was dropped.
												ControllerCommand cmd = activeTcp == null ? null : commandQueue.poll();
												if (cmd == null) {
														break;
												}
												Debugger.v("com", "Send command " + cmd);
												activeTcp.sendCmd(cmd.toString());
										}
								}
								break;
						default: // NO_CONTROLLER
								break;
				}
				lastNetworkState = networkState;
		}

		/**
		 * This will attempt to open a connection,
		 * either Local access or Remote Access by way of the Traffic Server.
		 *
		 * For remote connection, we must open to Traffic Server.
		 *
		 * @param local Set if local connection is attempted.
		 *
		 */
		private void openConnection(boolean local) {
				final Project project = Global.getUser().getCurrentProject();
				// A null or empty localIp makes a local call do nothing.
				if (local && localIp != null && localIp.length() != 0) {
						try {
								Debugger.v("com", "Start local connection to " + localIp);
								// UnknownHostException is an IOException, so a bad address also
								// clears localIp.
								InetAddress addr = InetAddress.getByName(localIp);
								// Only site-local addresses (10/8, 172.16/12, 192.168/16) are
								// connected.
								if (addr.isSiteLocalAddress()) {
										connectingTcp = new Tcp(localIp, this, true, false);
										connectingTcp.start(10000);
								} else {
										Debugger.v("com", "Unable to open local connection to " + localIp + " local=" + addr.isSiteLocalAddress());
										localIp = null;
								}
						} catch (IOException e) {
								Debugger.e("com", "Error opening local connection: " + e.getMessage());
								localIp = null;
						}
				} else if (!local) {
						// Without a project no hosting warning is given.
						int daysLeft = project != null ? project.hostingDaysLeft : Integer.MAX_VALUE;
						// Warns once per start, since the state moves from ACTIVE to WARNED.
						// Example: 5 days left warns and connects; 0 or fewer sets EXPIRED and
						// opens nothing.
						if (hostingState == HostingState.ACTIVE && daysLeft <= 10 && !TextUtils.isEmpty(Global.getContext().getString(R.string.subscription_url))) {
								Debugger.v("com", "Display warning, " + daysLeft + " left");
								if (comListener != null) {
										comListener.notifyHostingStatus(daysLeft);
								}
								if (daysLeft <= 0) {
										hostingState = HostingState.EXPIRED;
										setComStatus(ComStatus.DISCONNECTED);
										return;
								}
								hostingState = HostingState.WARNED;
						}
						// Without a Traffic Server, connectingTcp stays null and doWork retries
						// every 5 seconds.
						if (!TextUtils.isEmpty(trafficServer)) {
								Debugger.v("com", "Start remote connection to " + trafficServer);
								connectingTcp = new Tcp(trafficServer, this, false, forceRemote);
								connectingTcp.start(10000);
						} else {
								Debugger.e("com", "No Traffic Server defined");
						}
				}
		}

		/**
		 * Stop the active and the connecting connection, and set status DISCONNECTED.
		 */
		private synchronized void stopActiveTcp() {
				// Set first so the listener learns of the disconnect before the sockets close.
				setComStatus(ComStatus.DISCONNECTED);
				Debugger.v("com", "stopTcp, active=" + activeTcp + ", connecting=" + connectingTcp);
				if (activeTcp != null) {
						activeTcp.stop();
						activeTcp = null;
				}
				if (connectingTcp != null) {
						cancelConnecting();
				}
		}

		private synchronized void cancelConnecting() {
				Debugger.v("com", "Cancel connecting Tcp " + connectingTcp);
				if (connectingTcp != null) {
						connectingTcp.stop();
						connectingTcp = null;
				}
		}

		/**
		 * Used only in log output.
		 */
		private String describeTcp(Tcp tcp) {
				if (tcp == activeTcp) {
						return "active";
				} else if (tcp == connectingTcp) {
						return "connecting";
				} else {
						return "unknown";
				}
		}
}
