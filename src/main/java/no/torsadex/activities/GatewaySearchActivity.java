/*
 * Hosts the GatewaySearchFragment declared in its layout and relays the restart-scan button to it.
 * Results that arrive for REQUEST_CODE_WEB_ACTIVITY close this screen when a user was registered
 * or accepted. On RESULT_ERROR, a dialog shows the returned message. Any other result leaves the
 * screen open.
 */
package no.torsadex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import no.torsadex.fragments.GatewaySearchFragment;
import no.torsadex.smartly.R;
import no.torsadex.widget.DialogBoxFactory;

public class GatewaySearchActivity extends BaseActivity {

	GatewaySearchFragment searchFragment;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_gwsearch);
		
		// The fragment comes from the layout's fragment tag, which onCreateView below routes to
		// FragmentActivity so the support manager can find it here.
		searchFragment = (GatewaySearchFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_gwsearch);
	}
    
    /**
     * The platform's own fragment manager takes a layout's fragment tag before FragmentActivity
     * sees it, and it knows no support fragments: hand the tag to FragmentActivity.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return onCreateView(name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    public void viewClicked(View view) {
    	// Only the restart-scan button acts; clicks from any other view id are ignored.
    	if (view.getId() == R.id.btn_restart_udpscan) {
    		searchFragment.restartSearch();
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if (requestCode == REQUEST_CODE_WEB_ACTIVITY) {
	    	switch (resultCode) {
	    	// RESULT_CANCELED, RESULT_TORSADEX_PROJECT_MOVED and unknown codes match no case and
	    	// leave the screen open.
	    	case Activity.RESULT_OK:
	    	case FullScreenWebActivity.RESULT_HOMECONTROL_USER_ADDED:
	    		finish();
	    		break;

            case FullScreenWebActivity.RESULT_ERROR:
	    		String errMessage = null;
	    		if (data != null) {
	    			errMessage = data.getStringExtra(FullScreenWebActivity.EXTRA_ERRMESSAGE);
	    		}
	    		// An error result with no extras or an empty message shows nothing.
	    		if (!TextUtils.isEmpty(errMessage)) {
	    			Dialog dlg = DialogBoxFactory.okDialog(this, errMessage, getString(android.R.string.dialog_alert_title));
	    			dlg.show();
	    		}
	    		break;

	    	}
    	}
    }
}
