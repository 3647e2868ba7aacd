/*
 * Login screen that either reuses a stored session or collects credentials and signs in. On resume
 * it may first offer to import old projects. It then opens ProjectSelectionActivity directly when
 * the global user already has a server address, token and secret, and otherwise fills the form
 * from that user. Login is a two-step chain: CreateDeviceToken, then on its success GetUserData,
 * both answered through the OnStatusChangedListener callbacks, after which SIP is logged in and
 * project selection starts for a result. When a token exists the same button logs out instead, and
 * a long press toggles the server, SIP and device-name fields.
 */
package no.torsadex.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.Response;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.com.TextResponseParser;
import no.torsadex.gui1.MoveProjectActivity;
import no.torsadex.gui1.ProjectImporter;
import no.torsadex.handlers.SipCredentialsHandler;
import no.torsadex.services.ComService;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;
import no.torsadex.widget.DialogBoxFactory;

public class TorsadexLoginActivity extends BaseActivity implements TorsadexWebServiceCom.OnStatusChangedListener {

    /**
     * Form fields. siteInput is looked up only in one literal-check branch and stays null
     * otherwise, so the code that reads it checks for null.
     */
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText serverInput;
    private EditText sipAccountInput;
    private EditText sipPasswordInput;
    private EditText sipDomainInput;
    private EditText sipProxyInput;
    private EditText deviceNameInput;
    private EditText siteInput;

    private View forgotPasswordView;
    private TextView forgotUsernameView;
    private TextView versionView;

    private Button loginButton;

    /**
     * Trimmed values from the last login attempt or from populateFields. username gains a site
     * prefix just before the token request, and server also follows the server field when that
     * field loses focus.
     */
    private String username;
    private String password;
    private String server;

    private ProgressDialog progressDialog;
    /**
     * Query parameter name under which the typed username is passed to the forgot-password page.
     */
    private final String emailKey = "email";

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        // Starts crash reporting before any layout is set up.
        Crashlytics.start(this);

        // When both literal comparisons hold, an empty layout is shown and no view is looked up,
        // so every view field stays null; the matching branch in onResume returns before touching
        // them.
        if ("HomeControl".equals("Torsadex") && "release".equals("beta")) {
            setContentView(new LinearLayout(this));
        } else {
            setContentView(R.layout.layout_login);
            if ("HomeControl".equals("Welfare")) {
                siteInput = (EditText) findViewById(R.id.edt_site);
            }
            usernameInput = (EditText) findViewById(R.id.edt_username);
            passwordInput = (EditText) findViewById(R.id.edt_password);
            serverInput = (EditText) findViewById(R.id.edt_server);
            sipAccountInput = (EditText) findViewById(R.id.edt_sip_account);
            sipPasswordInput = (EditText) findViewById(R.id.edt_sip_passwd);
            sipDomainInput = (EditText) findViewById(R.id.edt_sip_domain);
            sipProxyInput = (EditText) findViewById(R.id.edt_sip_proxy);
            deviceNameInput = (EditText) findViewById(R.id.edt_device_name);

            forgotUsernameView = (TextView) findViewById(R.id.ttv_forgottenusername);
            forgotPasswordView = findViewById(R.id.ttv_forgottenpassword);
            versionView = (TextView) findViewById(R.id.ttv_version);

            // The version view is null-checked, and when it exists it shows the build's version
            // name.
            if (versionView != null) versionView.setText(BuildConfig.VERSION_NAME);

            loginButton = (Button) findViewById(R.id.btn_login);
            loginButton.setOnClickListener(new Button.OnClickListener() {
                public final void onClick(View v) {
                    // An empty token means there is no session, so the button logs in; otherwise
                    // it logs out.
                    if (Utils.IsStringNullOrEmpty(Global.getUser().token)) {
                        // Clear focus from the username/password/server fields.
                        if (usernameInput.hasFocus()) {
                            usernameInput.clearFocus();
                        }

                        if (passwordInput.hasFocus()) {
                            passwordInput.clearFocus();
                        }

                        if (serverInput.hasFocus()) {
                            serverInput.clearFocus();
                        }

                        // Inputs are trimmed, so a field holding only spaces counts as empty in
                        // the checks below.
                        username = usernameInput.getText().toString().trim();
                        password = passwordInput.getText().toString().trim();
                        server = serverInput.getText().toString().trim();

                        // Checks run in order and stop at the first failure, which gets a toast
                        // and focus; for example, an empty username and an empty password report
                        // only the username.
                        if (Utils.IsStringNullOrEmpty(username)) {
                            TorsadexLoginActivity.this.makeLongToast(getString(R.string.error_missing_username));
                            usernameInput.requestFocus();
                        } else if (Utils.IsStringNullOrEmpty(password)) {
                            TorsadexLoginActivity.this.makeLongToast(getString(R.string.error_missing_password));
                            passwordInput.requestFocus();
                        } else if (Utils.IsStringNullOrEmpty(server)) {
                            TorsadexLoginActivity.this.makeLongToast(getString(R.string.error_missing_server));
                            serverInput.requestFocus();
                        } else if (sipAccountInput != null && sipAccountInput.isShown() && TextUtils.isEmpty(sipAccountInput.getText()) != TextUtils.isEmpty(sipPasswordInput.getText())) {
                            TorsadexLoginActivity.this.makeLongToast(getString(R.string.sip_enter_user_pass));
                        } else {
                            // Username and server are saved to the global user and written to file
                            // before the request, so they persist even if login fails. The saved
                            // username never carries the site prefix.
                            Global.getUser().loginUsername = username;
                            Global.getUser().serverAddress = server;

                            Global.getUser().writeToFile();

                            // Indeterminate dialog that stays open through the CreateDeviceToken
                            // step. It is closed on a failed status, on the GetUserData reply, or
                            // on any non-ok reply.
                            progressDialog = ProgressDialog.show(TorsadexLoginActivity.this, TorsadexLoginActivity.this.getString(R.string.logging_in), TorsadexLoginActivity.this.getString(R.string.verifying_credentials), true);

                            if (siteInput != null) {
                                String site = siteInput.getText().toString().trim();
                                if (!TextUtils.isEmpty(site)) {
                                    // Example: site "site1" and username "user1" send
                                    // "site1/user1" with the token request.
                                    username = site + "/" + username;
                                }
                            }

                            if (deviceNameInput != null) {
                                String deviceName = deviceNameInput.getText().toString().trim();
                                if (!TextUtils.isEmpty(deviceName)) {
                                    // A non-empty device name is stored before the request; an
                                    // empty field keeps the previous name.
                                    Utils.setDeviceName(deviceName);
                                }
                            }

                            // This activity is the listener, so the outcome arrives in
                            // onTorsadexWebServiceComStatusChanged and
                            // onTorsadexWebServiceComComplete.
                            Global.getWebServiceCom().sendCreateDeviceToken(server, username, password, TorsadexLoginActivity.this);
                        }
                    } else {
                        // Logout resets the members and destroys the token remotely using the
                        // current token and secret. It then deletes local user data, and
                        // populateFields relabels the button from whatever the global user holds
                        // afterwards.
                        username = "";
                        password = "";
                        server = Global.DEFAULT_SERVER;

                        Global.getWebServiceCom().sendDestroyToken(Global.getUser().token, Global.getUser().secret);
                        Global.getUser().deleteData();
                        populateFields();
                    }
                }
            });

            loginButton.setOnLongClickListener(new View.OnLongClickListener() {
                public final boolean onLongClick(View v) {
                    // The server field's visibility decides the direction of the toggle. Hiding
                    // removes all advanced fields at once. Showing brings up the server field with
                    // its text selected and the keyboard open, while the SIP and device-name
                    // fields appear only when their literal prefix checks hold.
                    if (serverInput.isShown()) {
                        //show or hide server field
                        serverInput.setVisibility(View.GONE);
                        sipAccountInput.setVisibility(View.GONE);
                        sipPasswordInput.setVisibility(View.GONE);
                        sipDomainInput.setVisibility(View.GONE);
                        sipProxyInput.setVisibility(View.GONE);
                        deviceNameInput.setVisibility(View.GONE);
                    } else {
                        serverInput.setVisibility(View.VISIBLE);
                        serverInput.requestFocus();
                        serverInput.selectAll();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(serverInput, 0);
                        if ("release".startsWith("sip")) {
                            sipAccountInput.setVisibility(View.VISIBLE);
                            sipPasswordInput.setVisibility(View.VISIBLE);
                            sipDomainInput.setVisibility(View.VISIBLE);
                            sipProxyInput.setVisibility(View.VISIBLE);
                        }
                        if ("HomeControl".startsWith("Smartly")) {
                            deviceNameInput.setVisibility(View.VISIBLE);
                        }
                    }
                    // Returning true consumes the long press, so the normal login or logout click
                    // does not also fire.
                    return true;
                }
            });

            if ("HomeControl".startsWith("SmartlyPanel")) {
                findViewById(R.id.btn_settings).setVisibility(View.VISIBLE);
            }

            if (forgotUsernameView != null) {
                // Adds an underline while keeping the view's other paint flags.
                forgotUsernameView.setPaintFlags(forgotUsernameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                forgotUsernameView.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View v) {
                        openBrowserWithUrl(getString(R.string.url_forgot_username));
                    }
                });
            }
            if (forgotPasswordView != null) {
                forgotPasswordView.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View v) {
                        String username = usernameInput.getText().toString();

                        Uri.Builder urlBuilder = Uri.parse(getString(R.string.url_forgot_password)).buildUpon();
                        // The email parameter is added only when the text is longer than five
                        // characters: "abc" opens the bare page, while "user.name" is appended.
                        // The text is not trimmed here.
                        if (username != null && username.length() > 5)
                            urlBuilder.appendQueryParameter(emailKey, username);

                        final String url = urlBuilder.build().toString();
                        openBrowserWithUrl(url);
                    }
                });
            }

            serverInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public final void onFocusChange(View v, boolean hasFocus) {
                    // When focus leaves the server field, the server member takes the field's
                    // trimmed text. A change only in letter case, such as "Host" versus "host",
                    // keeps the old value.
                    if (!hasFocus) {
                        String newServer = serverInput.getText().toString().trim();
                        if (!newServer.equalsIgnoreCase(server)) {
                            server = newServer;

                        }
                    }
                }
            });
            // The demo button is shown only when the literal check holds and the layout contains
            // the view.
            if ("HomeControl".equals("Smartly")) {
                View demo = findViewById(R.id.btn_demo);
                if (demo != null) {
                    demo.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The branch taken depends on comparisons of fixed strings. Every path that shows a dialog
        // returns, so the form is not filled or skipped until that dialog is answered.
        if ("HomeControl".equals("Torsadex")) {
            if ("release".equals("beta")) {
                // Non-cancelable notice whose OK button opens the store entry and then finishes
                // this activity, even if opening the store failed.
                AlertDialog dlg = DialogBoxFactory.okDialog(this, getString(R.string.torsadex_beta_finished_body, getString(android.R.string.ok)), getString(R.string.torsadex_beta_finished_title));
                dlg.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface arg0, int arg1) {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                        goToMarket.setData(Uri.parse("market://details?id=no.torsadex.android"));
                        try {
                            startActivity(goToMarket);
                        } catch (Exception e) {
                            Debugger.e("default", "Failed to open market link");
                        }
                        finish();
                    }
                });
                dlg.setCancelable(false);
                dlg.show();
                return;
            } else {
                int projectCount = 0;
                // Any error while reading old projects is logged and treated as zero projects, so
                // startup continues as usual.
                try {
                    projectCount = ProjectImporter.getInstance().getProjects().size();
                } catch(Exception e) {
                    Debugger.e("import", "Error while looking for old projects: " + e.getMessage());
                }
                if (projectCount > 0) {
                    // The "don't ask again" checkbox is centered in a wrapper layout, which
                    // becomes the dialog's custom view.
                    final CheckBox checkbox = new CheckBox(this);
                    checkbox.setText(R.string.import_dont_ask_again);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    LinearLayout wrapper = new LinearLayout(this);
                    wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
                    wrapper.addView(checkbox, layoutParams);
                    // The count picks the plural form and is also its format argument, so 3 yields
                    // the plural text filled with 3.
                    String title = getResources().getQuantityString(R.plurals.import_projects_found, projectCount, projectCount);
                    DialogInterface.OnClickListener importListener = new DialogInterface.OnClickListener() {
                        // Import only starts MoveProjectActivity and leaves the session decision
                        // to onResume when the user returns.
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(TorsadexLoginActivity.this, MoveProjectActivity.class);
                            TorsadexLoginActivity.this.startActivity(intent);
                        }
                    };

                    DialogInterface.OnClickListener skipImportListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a checked box deletes the importer's list; otherwise the list
                            // is kept. Both cases go on to open projects or fill the form.
                            if (checkbox.isChecked()) {
                                ProjectImporter.getInstance().deleteList();
                            }
                            openProjectsOrPopulateFields();
                        }
                    };

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.import_title)
                            .setMessage(title)
                            .setView(wrapper)
                            .setPositiveButton(android.R.string.ok, importListener)
                            .setNegativeButton(android.R.string.cancel, skipImportListener)
                            .show();
                    return;
                } else {
                    openProjectsOrPopulateFields();
                }
            }
        } else {
            openProjectsOrPopulateFields();
        }
    }

    private void openProjectsOrPopulateFields() {
        // A stored session needs all three of server address, token and secret; if any one is
        // empty, the form is filled instead.
        if (Utils.StringNotNullOrEmpty(Global.getUser().serverAddress)
                && Utils.StringNotNullOrEmpty(Global.getUser().token)
                && Utils.StringNotNullOrEmpty(Global.getUser().secret)) {
            Intent goToProjects = new Intent(TorsadexLoginActivity.this, ProjectSelectionActivity.class);
            goToProjects.putExtra(ProjectSelectionActivity.BUNDLEKEY_OPENSINGLEPROJECT, true);
            // SIP login gets all nulls here, whereas the fresh login path passes the SIP field
            // values.
            SipCredentialsHandler.getInstance(this).loginUser(null, null, null, null);
            // Started for a result so that onActivityResult can react to logout, a PIN failure or
            // a server logout.
            startActivityForResult(goToProjects, REQUEST_CODE_PROJECT_SELECTION);
        } else {
            populateFields();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android calls this before onResume, so after the dialogs below, onResume runs again and
        // decides between reopening projects and filling the form.
        if (requestCode == REQUEST_CODE_PROJECT_SELECTION) { // Logging in
            // RESULT_FIRST_USER is passed on to this activity's caller. The activity then finishes
            // and stops the ComService instance if one exists.
            if (resultCode == RESULT_FIRST_USER) {
                setResult(resultCode);
                finish();
                if (ComService.getInstance() != null)
                    ComService.getInstance().stopSelf();
            } else if (resultCode == GuiActivity.RESULT_WRONG_ALARM_PIN) {
                AlertDialog dlg = DialogBoxFactory.okDialog(this, getString(R.string.pin_attempts_exceeded), getString(android.R.string.dialog_alert_title));
                dlg.show();

            } else if (resultCode == GuiActivity.RESULT_SERVER_LOGOUT) {
                // The reason text is taken from an extra in the returned Intent.
                AlertDialog dlg = DialogBoxFactory.okDialog(this, data.getStringExtra(GuiActivity.EXTRA_SHUTDOWN_REASON), getString(android.R.string.dialog_alert_title));
                dlg.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back uses the default behavior unless the literal starts with "SmartlyPanel", in which
        // case back presses are ignored.
        if (!"HomeControl".startsWith("SmartlyPanel")) {
            super.onBackPressed();
        }
    }

    /**
     * Resets the form, and the username, password and server members, from the global user.
     */
    private void populateFields() {
        usernameInput.setText(Global.getUser().loginUsername);
        username = Global.getUser().loginUsername;
        password = "";
        // With a stored token and secret, the password field gets fixed non-empty text while the
        // password member stays empty, so the field looks filled without holding a typed password.
        if (Utils.StringNotNullOrEmpty(Global.getUser().token) && Utils.StringNotNullOrEmpty(Global.getUser().secret)) {
            passwordInput.setText("xxx");
        } else {
            passwordInput.setText("");
        }

        if (Utils.StringNotNullOrEmpty(Global.getUser().serverAddress)) {
            serverInput.setText(Global.getUser().serverAddress);
        } else {
            // A missing stored address falls back to Global.DEFAULT_SERVER.
            serverInput.setText(Global.DEFAULT_SERVER);
        }

        // server mirrors the field after the fallback has been applied.
        server = serverInput.getText().toString();

        // A non-empty device name overwrites the field; an empty one leaves the field's current
        // text.
        String deviceName = Utils.getDeviceName(true);
        if (!TextUtils.isEmpty(deviceName)) {
            deviceNameInput.setText(deviceName);
        }

        // The label depends on the token alone, matching the click handler's choice between login
        // and logout.
        if (Utils.StringNotNullOrEmpty(Global.getUser().token)) {
            loginButton.setText(getString(R.string.logout));
        } else {
            loginButton.setText(getString(R.string.login));
        }
    }

    @Override
    public void onTorsadexWebServiceComStatusChanged(final TorsadexWebServiceCom.HttpStatus inHttpStatus) {
        // A transport failure closes the progress dialog and shows a failure toast for 5000 ms; OK
        // is only logged.
        if (inHttpStatus == TorsadexWebServiceCom.HttpStatus.FAILED) {
            Debugger.e(this, "torsadexWebServiceComStatus  Status=failed");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            showToast(getString(R.string.login_failure), 5000L);
        } else if (inHttpStatus == TorsadexWebServiceCom.HttpStatus.OK) {
            Debugger.e(this, "Status = OK");
        }
    }

    @Override
    public void onTorsadexWebServiceComComplete(final Response inParseResponse) {
        if (inParseResponse != null) {
            // When the lowest bit of stateFlags is set, a notice toast appears for every response,
            // ok or not.
            if ((inParseResponse.stateFlags & 0x01) != 0) {
                makeLongToast(getString(R.string.lyse_issues));
            }
            if (inParseResponse.ok()) {
                // The first step succeeded, so the second request is sent with the global user's
                // token and secret, which this class never assigns itself. The progress dialog
                // stays open.
                if (Utils.StrNotNullAndEqual(inParseResponse.cmd, "CreateDeviceToken")) {
                    Global.getWebServiceCom().sendGetUserData(Global.getUser().token, Global.getUser().secret, this);
                } else if (Utils.StrNotNullAndEqual(inParseResponse.cmd, "GetUserData")) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Intent goToProjects = new Intent(TorsadexLoginActivity.this, ProjectSelectionActivity.class);
                    goToProjects.putExtra(ProjectSelectionActivity.BUNDLEKEY_OPENSINGLEPROJECT, true);
                    // SIP login uses the trimmed text of the four SIP fields, which is empty for
                    // any field the user left blank.
                    SipCredentialsHandler.getInstance(this).loginUser(sipAccountInput.getText().toString().trim(),
                            sipPasswordInput.getText().toString().trim(),
                            sipDomainInput.getText().toString().trim(),
                            sipProxyInput.getText().toString().trim());
                    startActivityForResult(goToProjects, REQUEST_CODE_PROJECT_SELECTION);
                }

            } else {
                // A non-ok reply from either step closes the dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The error toast with the response code appears only when the stateFlags bit is
                // clear, so a flagged failure shows just the notice above.
                if ((inParseResponse.stateFlags & 0x01) == 0) {
                    this.makeLongToast(Global.getString(R.string.loginerror) + " " + inParseResponse.code);
                    if ("HomeControl".startsWith("Torsadex")) {
                        // Credentials are reread from the fields, so the site prefix added to the
                        // username member for the token request is left out.
                        final String username = usernameInput.getText().toString().trim();
                        final String password = passwordInput.getText().toString().trim();
                        Global.getWebServiceCom().sendCheckIo123User(username, password, new TextResponseParser() {
                            @Override
                            public final void processResponseText(String responseText) {
                                // A reply text starting with "0" or "1" opens a prompt; any other
                                // text, or an empty one, does nothing.
                                if (!TextUtils.isEmpty(responseText) && (responseText.startsWith("0") || responseText.startsWith("1"))) {
                                    new AlertDialog.Builder(TorsadexLoginActivity.this).setTitle(R.string.old_user_title).setMessage(TorsadexLoginActivity.this.getString(R.string.old_user_body, username)).
                                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public final void onClick(DialogInterface dialog, int which) {
                                                    // OK opens FullScreenWebActivity for a result. Its
                                                    // page address carries the typed credentials, the
                                                    // device type, and the manufacturer and model name
                                                    // as query parameters.
                                                    Uri.Builder urlBuilder = Uri.parse("https://www.legacy-portal.example/ahweb.dll?check_project").buildUpon()
                                                            .appendQueryParameter("username", username)
                                                            .appendQueryParameter("password", password)
                                                            .appendQueryParameter("dev_type", "Android")
                                                            .appendQueryParameter("dev_name", Build.MANUFACTURER + " " + Build.MODEL);

                                                    Intent intent = new Intent(TorsadexLoginActivity.this, FullScreenWebActivity.class);
                                                    intent.setData(urlBuilder.build());
                                                    startActivityForResult(intent, REQUEST_CODE_WEB_ACTIVITY);
                                                }
                                            }).
                                            setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                public final void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
