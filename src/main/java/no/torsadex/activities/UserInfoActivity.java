/*
 * Shows the signed-in user's profile and versions and offers logout. Each resume fills name,
 * e-mail and phone from the global user and shows the app version. It also requests the server
 * version with an inline SAX parser that writes the version into its view. Logout ends the session
 * remotely and locally, logs SIP out, and returns RESULT_USER_LOGGED_OUT to the caller before
 * finishing.
 */
package no.torsadex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import no.torsadex.Global;
import no.torsadex.com.TorsadexWebServiceParser;
import no.torsadex.handlers.SipCredentialsHandler;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;

import org.xml.sax.Attributes;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Result code set on logout; its value 1 equals Activity.RESULT_FIRST_USER.
	 */
	public static final int RESULT_USER_LOGGED_OUT = 1;
	
	private Button logoutButton;
	private TextView nameView;
	private TextView emailView;
	private TextView phoneView;
	private TextView serverVersionView;
	private TextView versionView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_user_info);
		
		logoutButton = (Button)findViewById(R.id.btn_logout);
		logoutButton.setOnClickListener(this);
		
		nameView = (TextView)findViewById(R.id.currentuser_name);
		emailView = (TextView)findViewById(R.id.currentuser_email);
		phoneView = (TextView)findViewById(R.id.currentuser_phone);
		serverVersionView = (TextView)findViewById(R.id.server_version);
		versionView = (TextView)findViewById(R.id.ttv_version);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
        nameView.setText(Global.getUser().name);
        emailView.setText(Global.getUser().eMail);
        phoneView.setText(Global.getUser().phone);
		Global.getWebServiceCom().sendGetServerVersion(new TorsadexWebServiceParser() {
			// True only between the start and end of a "string" element, so only that element's
			// text reaches the version view.
			boolean inTextElement;
		    public final void startElement(String namespaceUri, String localName, String qName, Attributes attributes) {
		    	if (localName.equals("string")) {
		    		inTextElement = true;
		    		// Finding the element marks the response as GetServerVersion with code 0.
		    		response.cmd = "GetServerVersion";
		    		response.code = 0;
		    	}
		    }
		    
		    public final void endElement(String namespaceUri, String localName, String qName) {
		    	if (localName.equals("string"))
		    		inTextElement = false;
		    }
		    
		    public final void characters(char[] ch, int start, int length) {
		    	// Text outside the element, or text arriving while the view is null, is ignored.
		    	if (inTextElement && serverVersionView != null){
		    		serverVersionView.setText(ch, start, length);
		        }
		    }
		    
		});
		versionView.setText(BuildConfig.VERSION_NAME);
	}
	
	public void onClick(View v) {
		if (v == logoutButton) {
			// The token and secret are passed to the destroy request before deleteData runs, and
			// SIP is logged out afterwards.
			Global.getWebServiceCom().sendDestroyToken(Global.getUser().token, Global.getUser().secret);
			Global.getUser().deleteData();
			SipCredentialsHandler.getInstance(this).logoutUser(true);
			setResult(RESULT_USER_LOGGED_OUT);
			finish();
		}
	}
}
