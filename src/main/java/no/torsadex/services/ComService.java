/*
 * Runs an Android service that owns two Com channels: a traffic channel to the current project's
 * master controller traffic server, and a server channel opened through the proxy from Utils.
 * connect() creates both channels. On flavors whose name starts with SmartlyPanel it also holds a
 * partial wake lock. It then starts the traffic channel, or starts the server channel directly
 * when there is no traffic server. Traffic-channel status then drives the server channel: REMOTE
 * stops it and LOCAL starts it. Status, TCP and hosting events from both channels are forwarded to
 * the one listener given to connect(). Incoming WFM and WFSI messages go to MessageHandler, and a
 * connectivity receiver passes network changes to the traffic channel.
 */
package no.torsadex.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.activities.MessageActivity;
import no.torsadex.com.Com;
import no.torsadex.com.ControllerCommand;
import no.torsadex.data.Message;
import no.torsadex.data.Project;
import no.torsadex.gui.GuiRoot;
import no.torsadex.handlers.MessageHandler;
import no.torsadex.handlers.TokenInfoHandler;
import no.torsadex.smartly.BuildConfig;

/**
 * Class handling connection and message handling
 *
 */
public class ComService extends Service implements Com.IncomingMessageListener, Com.OnComListener {

    /**
     * Set in onCreate and not cleared in onDestroy, so getInstance returns null until the service
     * is created.
     */
    private static ComService instance;

    public static ComService getInstance() {
        return instance;
    }

    /**
     * Channel to the controller traffic server; its status changes arrive in onComStatusChanged
     * below.
     */
    private Com trafficCom;
    /**
     * Channel to the proxy server; it runs only while the traffic channel is not REMOTE.
     */
    private Com serverCom;

    private PowerManager.WakeLock wakeLock;
    private Com.OnComListener listener;
    private BroadcastReceiver networkReceiver;

    /**
     * Guards onDestroy so the receiver is unregistered at most once, since unregistering an
     * unknown receiver throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        networkReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                try {
                    final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // May be null when no network is active; the null is passed on to the traffic
                    // channel unchanged.
                    final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                    if (trafficCom != null) {
                        trafficCom.networkChanged(activeNetwork);
                    }

                } catch (Exception e) {
                    Debugger.e(e, "NetworkStateReceiver");
                }
            }
        };
        this.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receiverRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (networkReceiver != null && receiverRegistered) {
            unregisterReceiver(networkReceiver);
            receiverRegistered = false;
            networkReceiver = null;
        }
    }

    /**
     * Repeated calls reuse the existing Com objects and only replace the listener.
     */
    public void connect(Com.OnComListener listener) {
        this.listener = listener;
        if (trafficCom == null) {
            trafficCom = new Com(this);
        }
        if (serverCom == null) {
            serverCom = new Com(this);
        }

        if (BuildConfig.FLAVOR.startsWith("SmartlyPanel")) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Releases any earlier lock before acquiring a new one, so repeated connect calls hold
            // at most one lock.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ComService");
            wakeLock.acquire();
        }

        //assure the handler is initialized
        TokenInfoHandler.getInstance();

        String mediaHost=null;

        //find controller traffic server
        Project project=Global.getUser().getCurrentProject();
        // Leaves mediaHost null when there is no project, no master controller or an empty traffic
        // server.
        if (project!=null && project.getMasterController()!=null && !TextUtils.isEmpty(project.getMasterController().trafficServer)) {
            mediaHost =  project.getMasterController().trafficServer;
        }

        if (!TextUtils.isEmpty(mediaHost)) {
            trafficCom.comStart(this, this, mediaHost, false);
        } else {
            Debugger.e("com", "ComService was unable to detect a traffic server, or no connection necessary.");
            // With no traffic host, LOCAL never arrives, so the server channel has to be started
            // here.
            startServerChannel();
        }
    }

    public void disconnect() {
        // Cleared first, so callbacks that arrive while the channels stop are not forwarded.
        this.listener = null;
        if (trafficCom != null) {
            trafficCom.comStop();
        }
        if (serverCom != null) {
            serverCom.comStop();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        TokenInfoHandler.shutDown();
    }

    public void reconnect() {
        // Saved before disconnect() clears the field, so connect() gets the same listener back.
        Com.OnComListener listener = this.listener;
        disconnect();
        connect(listener);
    }

    @Override
    public void onComStatusChanged(Com.ComStatus status) {
        // On a remote traffic link, refreshes the Wi-Fi name and IP address in TokenInfoHandler
        // and pushes all values.
        if (status == Com.ComStatus.REMOTE ) {
                TokenInfoHandler.getInstance().updateWifiName();
                TokenInfoHandler.getInstance().updateIpAddress();
                TokenInfoHandler.getInstance().sendAllValues();
        }

        // Once traffic is REMOTE, commands already reach the server through it; sendServerCommand
        // falls back to trafficCom in that case.
        if (status == Com.ComStatus.REMOTE) {
            //close the service connection as soon as it is unnecessary
            serverCom.comStop();
        } else if (status == Com.ComStatus.LOCAL) {
            startServerChannel();
        }

        if (listener != null) {
            listener.onComStatusChanged(status);
        }
    }

    @Override
    public void onComProcessTCP(String cmd[]) {
        if (listener != null) {
            listener.onComProcessTCP(cmd);
        }
    }

    @Override
    public void notifyHostingStatus(int status) {
        if (listener != null) {
            listener.notifyHostingStatus(status);
        }
    }

    @Override
    public void onIncomingMessage(String message) {
        // Prefix lengths set the substring offsets: "WFM x" yields "x" via substring(4), "WFSI x"
        // yields "x" via substring(5). Any other message is ignored.
        if (message.startsWith("WFM ")) {
            MessageHandler.getInstance().processMessage(message.substring(4));
        } else if (message.startsWith("WFSI ")) {
            MessageHandler.getInstance().processScheduledEvent(message.substring(5));
        }
    }

    public void displayMessage(Message messageObj) {
        if (messageObj != null) {
            Intent messageActivityIntent = new Intent(ComService.this, MessageActivity.class);
            messageActivityIntent.putExtra("", MessageHandler.getInstance().messageToJson(messageObj));
            // NEW_TASK is needed to start an activity from a Service context. MULTIPLE_TASK with
            // NEW_DOCUMENT gives each message its own task.
            messageActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_FROM_BACKGROUND);
            startActivity(messageActivityIntent);
        }
    }

    public void sendCommand(ControllerCommand command) {
        // Requires connect() to have run first; trafficCom is null before that.
        trafficCom.sendTcpCommand(command);
    }

    /**
     * Forwards command from client to server
     *
     * @param command The ControllerCommand to send
     */
    public boolean sendServerCommand(ControllerCommand command) {
        // Prefers the server channel and falls back to the traffic channel; it returns false only
        // when neither channel is REMOTE.
        if (serverCom != null && serverCom.getComStatus() == Com.ComStatus.REMOTE) {
            serverCom.sendTcpCommand(command);
        } else if (trafficCom != null && trafficCom.getComStatus() == Com.ComStatus.REMOTE) {
            trafficCom.sendTcpCommand(command);
        } else {
            Debugger.e("com", "Failed to send server command");
            return false;
        }
        return true;
    }

    /**
     * Returns whether the connection is up or not.
     */
    public boolean isConnected() {
        // Only LOCAL and REMOTE count as connected; any other status returns false.
        return trafficCom != null &&
                (trafficCom.getComStatus() == Com.ComStatus.LOCAL ||
                        trafficCom.getComStatus() == Com.ComStatus.REMOTE);
    }

    public boolean isLocalConnection() {
        return trafficCom != null && trafficCom.isLocalConnection();
    }

    /**
     * Gets the current connection state
     *
     * @return The current connection state
     */
    public Com.ComStatus getComStatus() {
        // Reports only the traffic channel; server-channel status is not reflected here.
        return trafficCom.getComStatus();
    }

    /**
     * Starts the service-based com channel to handle non-home-based communication
     */
    private void startServerChannel() {

        // Without a proxy the server channel stays down, and sendServerCommand can then only use a
        // remote traffic channel.
        String proxy = Utils.getProxy();
        if(proxy!=null) {
            // Uses a separate listener so that server-channel status never reaches
            // onComStatusChanged, which would otherwise stop or restart this same channel.
            serverCom.comStart(new ServerChannelListener(), null, proxy, true);
        } else {
            Debugger.e("com","Couldn't find server for server channel");
        }
    }

    //Listener for a server connection
    final class ServerChannelListener implements Com.OnComListener {

        @Override
        public final void onComStatusChanged(Com.ComStatus status) {
            // Only a Gui2Activity listener triggers the refresh, and only when the server channel
            // becomes REMOTE.
            if (status == Com.ComStatus.REMOTE && listener instanceof Gui2Activity) {
                //Tell the root to send a refresh that will be published over the server com
                final GuiRoot root = ((Gui2Activity)listener).getRoot();
                if (root != null) {
                    root.sendServerRefresh();
                }
            }
        }

        @Override
        public final void onComProcessTCP(final String cmd[]) {
            // TCP and hosting events are routed through the outer methods, so they reach the same
            // listener as traffic-channel events.
            ComService.this.onComProcessTCP(cmd);
        }

        @Override
        public final void notifyHostingStatus(final int status) {
            ComService.this.notifyHostingStatus(status);
        }

    };


}
