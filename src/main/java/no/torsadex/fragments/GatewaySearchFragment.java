/*
 * Lists controllers found by a UDP broadcast search and opens the web page of the one the user
 * taps. onCreate builds the UdpHandler, and its callback turns each answer into an [ip, serial]
 * pair. Unkeyed controllers go straight into the list. Keyed ones are shown only if a web-service
 * lookup answers with "PROJECT: NO". onCreateView creates the adapter and the ignore list once per
 * fragment instance, and the callback relies on both; onResume clears the list and restarts the
 * search, and onPause stops it.
 */
package no.torsadex.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import no.torsadex.Global;
import no.torsadex.activities.BaseActivity;
import no.torsadex.activities.FullScreenWebActivity;
import no.torsadex.com.TextResponseParser;
import no.torsadex.com.UdpHandler;
import no.torsadex.smartly.R;

public class GatewaySearchFragment extends Fragment {
	
	ViewGroup progressContainer, resultsContainer;
	ListView controllerList;
	ArrayAdapter<ArrayList<String>> adapter;
	ArrayList<ArrayList<String>> ignoredControllers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("udp", "Search fragment onCreate, handler=" + udpHandler);
		
		super.onCreate(savedInstanceState);
		udpHandler = new UdpHandler(new UdpHandler.UdpCallbackInterface() {
			@Override
			public void foundController(String lanIP, final String ip, final String serial,
					String keypad, boolean keyed) {

				// The pair is compared with ArrayList.equals, element by element, so two answers
				// with the same IP and serial count as one entry, both in the adapter and in
				// ignoredControllers.
				final ArrayList<String> item = new ArrayList<String>(2);
				item.add(ip);
				item.add(serial);
				
				Log.d("udp", "Found matching controller with serial " + serial + " at " + ip + ", keyed=" + keyed);

				if (adapter.getPosition(item)<0) {
					// This IP has not been added yet, so we add it. It might already exist if several field units 
					// answered the broadcast search.
					
					if (!keyed) {
							// Visibility is changed inside a posted Runnable so that the view is
							// touched on the UI thread.
							if (resultsContainer!=null && resultsContainer.getVisibility()!=View.VISIBLE) {
								progressContainer.post(new Runnable() {
									@Override
									public void run() {
										resultsContainer.setVisibility(View.VISIBLE);
									}
								});
							}
							Log.d("udp", "Index for " + item.get(0) + " is " + adapter.getPosition(item));
							controllerList.post(new Runnable() {
								public void run() {
									// Checked again inside the Runnable because several answers
									// for the same controller can pass the outer check before any
									// queued add has run; without this second check the list could
									// show duplicates.
									if (adapter.getPosition(item) < 0) {
										adapter.add(item);
									}
									adapter.notifyDataSetChanged();
								}
							});
					} else {
						// Items rejected by an earlier lookup are skipped so the web service is
						// not asked again; this list survives restartSearch, which clears only the
						// adapter.
						if (!ignoredControllers.contains(item)) {
							// Check whether to add this controller to list, based on project code from homecontrol.
							// If we do not have a keypad IP set, we use homecontrol.
							if (TextUtils.isEmpty(keypad)) {
								keypad = "homecontrol.example";
							}
							
							Global.getWebServiceCom().sendGetMacState(keypad, lanIP, new TextResponseParser() {
								@Override
								public void processResponseText(String response) {
									// Only a non-empty response that contains "PROJECT: NO" makes
									// a keyed controller visible; an empty or any other response
									// puts it on the ignore list.
									if (!TextUtils.isEmpty(response) && response.contains("PROJECT: NO")) {
										Log.d("udp", item + " should probably be shown to user");
										
										if (resultsContainer!=null && resultsContainer.getVisibility()!=View.VISIBLE) {
											progressContainer.post(new Runnable() {
												@Override
												public void run() {
													resultsContainer.setVisibility(View.VISIBLE);
												}
											});
										}
										Log.d("udp", "Index for " + item.get(0) + " is " + adapter.getPosition(item));
										controllerList.post(new Runnable() {
											public void run() {
												if (adapter.getPosition(item) < 0) {
													adapter.add(item);
												}
												adapter.notifyDataSetChanged();
											}
										});
									} else {
										Log.d("udp", "Putting " + item + " in list of keyed controllers we're not interested in");
										ignoredControllers.add(item);
									}
								}
							});
						}
					}
					
				} else {
					Log.d("udp",  serial + " already exists in list");
				}
			}
		});
	}

	private UdpHandler udpHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_udpscan, container, false);
		
		progressContainer = (ViewGroup) view.findViewById(R.id.progress_container);
		progressContainer.setVisibility(View.GONE);
		
		resultsContainer = (ViewGroup) view.findViewById(R.id.results_container);
		resultsContainer.setVisibility(View.GONE);
		
		controllerList = (ListView) view.findViewById(R.id.list_controllers);
		// The adapter and the ignore list are created only on the first view creation, so found
		// and rejected controllers persist when the view is recreated for the same fragment.
		if (adapter==null) {
			adapter = new ArrayAdapter<ArrayList<String>>(getActivity(), R.layout.layout_gwsearchresult) {

				// Rows reuse convertView when one is given and show positions 0 and 1 of the item
				// as IP and serial; a row layout without one of the TextViews just leaves that
				// field out.
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// We are passed an ArrayList<String> as arguments containing IP and gateway serial
					ArrayList<String> ipAndSerial = getItem(position);
					
					View v = convertView;
					if (v == null) {
			            LayoutInflater inflater = getActivity().getLayoutInflater();
			            
			            //inflate your custom layout
			            v = inflater.inflate(R.layout.layout_gwsearchresult, parent, false);
			            BaseActivity.overrideFonts(v);
					}
					
					TextView ipView = (TextView)v.findViewById(R.id.gwsearch_ip);
					TextView serialView = (TextView)v.findViewById(R.id.gwsearch_serial);
					if (ipView != null) {
						ipView.setText(ipAndSerial.get(0));
					}
					if (serialView != null) {
						serialView.setText(ipAndSerial.get(1));
					}
					return v;
				}
			};
			
			ignoredControllers = new ArrayList<ArrayList<String>>();
		}
		
		controllerList.setAdapter(adapter);
		controllerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("GatewaySearch", "Open web page for " + parent.getItemAtPosition(position));
            	// Position 0 of the stored pair is the IP, which becomes the URI authority below.
            	String ip = ((ArrayList<String>) parent.getItemAtPosition(position)).get(0);
            	
            	Intent intent = new Intent(getActivity(), FullScreenWebActivity.class);
            	
            	String language = Locale.getDefault().getLanguage();
				String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
				
            	// Builds an http URI on the controller's IP with the path <language>/index.html
            	// and deviceType and deviceName query parameters; for example, an English default
            	// locale gives the path /en/index.html.
            	Uri.Builder builder = new Uri.Builder()
        			.scheme("http")
        			.authority(ip)
        			.appendPath(language)
        			.appendPath("index.html")
        			.appendQueryParameter("deviceType", "Android")
        			.appendQueryParameter("deviceName", deviceName);

            	// Token and secret are appended only when a user exists and both values are
            	// non-empty; otherwise the page opens without them.
            	if (Global.getUser()!=null && !TextUtils.isEmpty(Global.getUser().token) && !TextUtils.isEmpty(Global.getUser().secret)) {
            		builder.appendQueryParameter("token", Global.getUser().token);
            		builder.appendQueryParameter("secret", Global.getUser().secret);
            	}

            	Uri uri = builder.build();
        		
            	intent.setData(uri);
            	// Started from the activity, not the fragment, so the result goes to the
            	// activity's onActivityResult under REQUEST_CODE_WEB_ACTIVITY.
            	getActivity().startActivityForResult(intent, BaseActivity.REQUEST_CODE_WEB_ACTIVITY);
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		progressContainer.setVisibility(View.VISIBLE);

		Log.d("udp", "Search fragment onResume, count=" + adapter.getCount());
		// Results stay visible if earlier entries exist; restartSearch below then clears the
		// adapter before the new search starts.
		if (adapter.getCount()==0) {
			resultsContainer.setVisibility(View.GONE);
		} else {
			resultsContainer.setVisibility(View.VISIBLE);
		}

		restartSearch();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Stops the broadcast search while the fragment is not in front; onResume starts it again.
		udpHandler.stop();
	}
	
	public void restartSearch() {
		// Earlier results are cleared so each search starts from an empty list, and the handler is
		// stopped before starting so that only one search runs at a time.
		adapter.clear();
		if (udpHandler!=null) {
			udpHandler.stop();
			udpHandler.startSearchForMAC(null, 0);
		}
	}
}
