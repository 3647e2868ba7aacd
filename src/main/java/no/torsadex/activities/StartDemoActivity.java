/*
 * Logs in a demo account and moves on to project selection. A click on the demo container selects
 * the button, shows a modal progress dialog, prepares the demo user on the global user object and
 * requests its user data with this activity as listener. A failed status closes the dialog, shows
 * an error toast and deselects the button. A completed ok GetUserData reply opens
 * ProjectSelectionActivity. Each resume deselects the button again.
 */
package no.torsadex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.Response;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.smartly.R;

public class StartDemoActivity extends BaseActivity implements TorsadexWebServiceCom.OnStatusChangedListener {

    ImageButton demoButton;
    /**
     * Null until the first click, which is why the callbacks check it before dismissing.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_demoactivity);

        demoButton = (ImageButton) findViewById(R.id.btn_goto_demo);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the pressed look left over from an earlier click when the user comes back here.
        if (demoButton != null) {
            demoButton.setSelected(false);
        }
    }
    /**
     * onClick callback for the demo button. Logs in the demo user and requests its user data.
     */
    public void startDemoClicked(View v) {
        // The clicked view is matched by the container id, so a click on the button view itself
        // does nothing here.
        if (v.getId() == R.id.container_goto_demo) {
            if (demoButton != null)
                demoButton.setSelected(true);
            progressDialog = ProgressDialog.show(this, getString(R.string.demo_button), getString(R.string.demo_loading_projects), true);
            progressDialog.setCanceledOnTouchOutside(false);
            // initDemoUser must run first, because the request right after it reads token and
            // secret from the global user.
            Global.getUser().initDemoUser();
            Global.getWebServiceCom().sendGetUserData(Global.getUser().token, Global.getUser().secret, this);
        }
    }

    @Override
    public void onTorsadexWebServiceComStatusChanged(final TorsadexWebServiceCom.HttpStatus inHttpStatus) {
        if (inHttpStatus == TorsadexWebServiceCom.HttpStatus.FAILED) {
            Debugger.e("webservice", "torsadexWebServiceComStatus  Status=failed");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            makeLongToast(getString(R.string.demo_load_failed));
            if (demoButton != null)
                demoButton.setSelected(false);
        } else if (inHttpStatus == TorsadexWebServiceCom.HttpStatus.OK) {
            Debugger.e("webservice", "Status = OK");
        }
    }

    @Override
    public void onTorsadexWebServiceComComplete(final Response inParseResponse) {
        if (inParseResponse != null) {
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            // A set lowest bit of stateFlags shows a notice toast whatever the result is.
            if ((inParseResponse.stateFlags & 0x01) != 0) {
                makeLongToast(getString(R.string.lyse_issues));
            }
            // A non-ok reply only closes the dialog, and the button stays selected until the next
            // resume.
            if (inParseResponse.ok()) {
                if (Utils.StrNotNullAndEqual(inParseResponse.cmd, "GetUserData")) {
                    startActivity(new Intent(this, ProjectSelectionActivity.class));
                }
            }
        }
    }

}
