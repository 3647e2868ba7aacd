package no.torsadex.handlers;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.com.ControllerCommand;
import no.torsadex.services.ComService;

/**
 * A table of numbered facts about this client, told to the controller as TokenInfo lines, for
 * example "TokenInfo 16 <guiId> ". Values may be set before the ComService exists; they are kept
 * and sent with sendAllValues. All methods may be called from any thread.
 */
public class TokenInfoHandler {

	/** Id of the GUI shown. */
	public static final int GUI_ID = 16;
	/** Name (SSID) of the Wi-Fi network the device is on. Number chosen by this client. */
	public static final int WIFI_NAME = 17;
	/** IPv4 address of the device. Number chosen by this client. */
	public static final int IP_ADDRESS = 18;

	private static TokenInfoHandler instance;

	private final Map<Integer, String> values = new TreeMap<>();

	public static synchronized TokenInfoHandler getInstance() {
		if (instance == null) {
			instance = new TokenInfoHandler();
		}
		return instance;
	}

	/**
	 * Drops the instance and its values.
	 */
	public static synchronized void shutDown() {
		instance = null;
	}

	private TokenInfoHandler() {
	}

	/**
	 * Stores the value and sends it at once when the controller connection is up.
	 */
	public void setValue(int key, String value) {
		synchronized (this) {
			values.put(key, value);
		}
		ComService service = ComService.getInstance();
		if (service != null && service.isConnected()) {
			service.sendCommand(new ControllerCommand(ControllerCommand.TOKEN_INFO, String.valueOf(key), value));
		}
	}

	/**
	 * Sends every stored value, when the controller connection is up.
	 */
	public void sendAllValues() {
		ComService service = ComService.getInstance();
		if (service == null || !service.isConnected()) {
			Debugger.e("tokeninfo", "Not connected, values not sent");
			return;
		}
		List<ControllerCommand> commands = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<Integer, String> entry : values.entrySet()) {
				commands.add(new ControllerCommand(ControllerCommand.TOKEN_INFO, String.valueOf(entry.getKey()), entry.getValue()));
			}
		}
		for (ControllerCommand command : commands) {
			service.sendCommand(command);
		}
	}

	/**
	 * Stores the name of the current Wi-Fi network, or forgets it when not on Wi-Fi. Sent by
	 * sendAllValues.
	 */
	public void updateWifiName() {
		String ssid = null;
		try {
			WifiManager wifiManager = (WifiManager) Global.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
			if (info != null) {
				ssid = info.getSSID();
			}
		} catch (Exception e) {
			Debugger.e("tokeninfo", "Unable to read the Wi-Fi name: " + e.getMessage());
		}
		// A name that is valid UTF-8 comes in quotes; "<unknown ssid>" means none is known.
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		} else if ("<unknown ssid>".equals(ssid)) {
			ssid = null;
		}
		store(WIFI_NAME, ssid);
	}

	/**
	 * Stores the first IPv4 address of an interface that is up, or forgets it when there is none.
	 * Sent by sendAllValues.
	 */
	public void updateIpAddress() {
		String ip = null;
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address.getAddress().length == 4 && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
						ip = address.getHostAddress();
						break;
					}
				}
				if (ip != null) {
					break;
				}
			}
		} catch (Exception e) {
			Debugger.e("tokeninfo", "Unable to read the IP address: " + e.getMessage());
		}
		store(IP_ADDRESS, ip);
	}

	private synchronized void store(int key, String value) {
		if (value == null || value.length() == 0) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}
}
