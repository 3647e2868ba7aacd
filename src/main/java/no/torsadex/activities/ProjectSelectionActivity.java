/*
 * Shows the signed-in user's projects from Global.getUser().listProjects and opens a GUI for the
 * chosen project, either on tap or automatically on resume when the launching intent asks to skip
 * the list. onCreate builds the list and its adapter once. Each onResume reads a one-shot skip
 * flag, refreshes user data from the web service on a background thread, and syncs the orientation
 * radio buttons to the screen. Choosing a project stores it as the preferred project before
 * findBestGui picks a GUI for the current orientation. Every return from a child screen clears
 * currentProjectId. Logout, back, and the session-ending GUI results all finish this activity.
 */
package no.torsadex.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.Response;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.data.Project;
import no.torsadex.data.ProjectGui;
import no.torsadex.gui1.LegacyGuiActivity;
import no.torsadex.handlers.SipCredentialsHandler;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;
import no.torsadex.widget.DecoratedArrayAdapter;
import no.torsadex.widget.DialogBoxFactory;

/**
 * Lists the signed-in user's projects and opens a project's GUI. REQUEST_CODE_USER_INFO is the
 * user info screen and REQUEST_CODE_GUI_ACTIVITY is any GUI or GUI selection screen;
 * onActivityResult branches on these.
 */
public class ProjectSelectionActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener {
    /*** Constants used for the bundle passing parameters to the activity. **/
    public static final String BUNDLEKEY_PROJECTINDEX = "projectIndex";
    /** Boolean, list demo projects */
    public static final String BUNDLEKEY_DEMOPROJECTS = "demoProjects";

    /**
     * Boolean intent extra read in onResume. When true, the list is bypassed if there is exactly
     * one project, or if a listed project's id equals the user's currentProjectId.
     */
    public static final String BUNDLEKEY_OPENSINGLEPROJECT = "skipProjectList";

    /**
     * SIP username
     */
    public static final String KEY_SIP_USER = "sipUser";
    /**
     * SIP password
     */
    public static final String KEY_SIP_PASS = "sipPass";

    /**
     * If the images for all projects must be redownloaded
     */
    public static final String KEY_FORCEIMAGEDOWNLOAD = "key_forceimagedownload";

    /**
     * Built over the user's listProjects. Click positions are passed to getItem, and long-click
     * positions are passed to GuiSelectionActivity as BUNDLEKEY_PROJECTINDEX.
     */
    DecoratedArrayAdapter<Project> projectAdapter;

    private TextView versionView;

    private Button logoutButton;
    private ImageButton infoButton;
    private RadioGroup orientationGroup;

    /**
     * Read from the launching extras in onCreate. When set, or when the user is a demo user,
     * pressing back deletes user data.
     */
    private boolean demoProjects;

    /**
     * Read from the intent on each onResume. The intent is then replaced by an empty one, so only
     * the first resume after launch can open a project by itself.
     */
    private boolean skipProjectList;

    /**
     * Filled in onResume and again after the refresh. A null or empty stored value leaves the
     * earlier text in place.
     */
    TextView emailView;
    TextView usernameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.layout_project_selection_linear);

        emailView = (TextView) findViewById(R.id.ttv_email);
        usernameView = (TextView) findViewById(R.id.ttv_username);

        versionView = (TextView) findViewById(R.id.ttv_version);

        versionView.setText(BuildConfig.VERSION_NAME);

        infoButton = (ImageButton) findViewById(R.id.infoButton);

        logoutButton = (Button) findViewById(R.id.btn_logout);
        // The layout may lack a logout button, so the listener is set only when one is found.
        // onClick compares the clicked view against this field.
        if (logoutButton != null) {
            logoutButton.setOnClickListener(this);
        }

        orientationGroup = (RadioGroup) findViewById(R.id.select_orientation);
        if (orientationGroup != null && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Below API 17 the iconPadding attribute is not supported,
            // so just add the icon's width to the left padding instead
            for (int i = 0; i < orientationGroup.getChildCount(); i++) {
                View v = orientationGroup.getChildAt(i);
                if (v instanceof RadioButton) {
                    RadioButton button = (RadioButton) v;
                    // The tablet_l icon width is added to every RadioButton child. For example, a
                    // 48 px icon and 10 px of left padding give 58 px.
                    button.setPadding(button.getPaddingLeft() + getResources().getDrawable(R.drawable.tablet_l).getIntrinsicWidth(), button.getPaddingTop(),
                            button.getPaddingRight(), button.getPaddingBottom());
                }
            }
        }

        // Converts the base activity's row height from dp to pixels; for instance, 50 dp at a
        // density of 1.5 gives 75 px. The same value sizes both the adapter rows and the selector.
        int itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROWHEIGHT_160DPI, getDisplayMetrics());

        projectAdapter = new DecoratedArrayAdapter<Project>(this, R.layout.list_item_simpletext, Global.getUser().listProjects, itemHeight);

        ListView listView = (ListView) findViewById(R.id.lvw_projectList);
        listView.setAdapter(projectAdapter);
        listView.setOnItemClickListener(ProjectSelectionActivity.this);
        listView.setOnItemLongClickListener(this);
        listView.setSelector(Utils.getListSelector(getResources(), itemHeight, itemHeight));
        if ("HomeControl".startsWith("SmartlyPanel")) {
            View settingsButton = findViewById(R.id.btn_settings);
            if (settingsButton != null) {
                settingsButton.setVisibility(View.VISIBLE);
            }
            View orientationSelectionLayout = findViewById(R.id.orientationselection_container);
            if (orientationSelectionLayout != null) {
                orientationSelectionLayout.setVisibility(View.GONE);
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                listView.setLayoutParams(new LinearLayout.LayoutParams(getDisplayMetrics().widthPixels / 2,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        // If there are no extras, demoProjects keeps its default of false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            demoProjects = extras.getBoolean(BUNDLEKEY_DEMOPROJECTS);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        Intent intent = getIntent();
        if (intent != null) {
            skipProjectList = intent.getBooleanExtra(BUNDLEKEY_OPENSINGLEPROJECT, false);
            setIntent(new Intent()); // Reset the intent so subsequent calls to onResume don't behave in the same way
        } else {
            skipProjectList = false;
        }

        // Shows cached user data at once, so these fields are filled before the refresh below
        // completes.
        String userEmail = Global.getUser().eMail;
        if (userEmail != null && userEmail.length() > 0) {
            emailView.setText(userEmail);
        }
        String userName = Global.getUser().name;
        if (userName != null && userName.length() > 0) {
            usernameView.setText(userName);
        }

        // The user data request and the server log run on this thread. The code after start()
        // continues without waiting, so the auto-open below uses the project list as it stood
        // before the refresh.
        new Thread() {

            @Override
            public final void run() {
                // The status callback is ignored; only completion is handled.
                Global.getWebServiceCom().sendGetUserData(Global.getUser().token, Global.getUser().secret,
                        new TorsadexWebServiceCom.OnStatusChangedListener() {
                            @Override
                            public final void onTorsadexWebServiceComStatusChanged(TorsadexWebServiceCom.HttpStatus status) {
                            }

                            @Override
                            public final void onTorsadexWebServiceComComplete(final Response response) {
                                // The completion callback may arrive on a worker thread. The
                                // toast, the adapter and the text views must only be touched on
                                // the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Bit 0 of stateFlags raises the lyse_issues toast, so
                                        // stateFlags 3 shows it and 2 does not. A null response
                                        // skips the toast but still refreshes the list and the
                                        // user fields.
                                        if ((response != null) && ((response.stateFlags & 1) != 0)) {
                                            makeLongToast(getString(R.string.lyse_issues));
                                        }

                                        // Redraws the list so that projects changed by the refresh
                                        // appear.
                                        projectAdapter.notifyDataSetChanged();

                                        String userEmail = Global.getUser().eMail;
                                        if (userEmail != null && userEmail.length() > 0) {
                                            emailView.setText(userEmail);
                                        }
                                        String userName = Global.getUser().name;
                                        if (userName != null && userName.length() > 0) {
                                            usernameView.setText(userName);
                                        }
                                    }
                                });
                            }
                        });

                Global.getWebServiceCom().logServer(
                        TorsadexWebServiceCom.ServerLogLevel.Info,
                        "User is on project selection screen",
                        "Number of projects: " + Global.getUser().listProjects.size() +
                                ", go directly to GUI: " + skipProjectList +
                                ", user's current project: " + Global.getUser().currentProjectId
                );

            }
        }

                .start();

        // Auto-open order: with exactly one project, that project opens. Otherwise the project
        // whose id equals currentProjectId opens. If no project matches, or there is no current
        // project, the list stays shown.
        if (skipProjectList) {
            if (projectAdapter.getCount() == 1) {
                openProject(0);
            } else if (!TextUtils.isEmpty(Global.getUser().currentProjectId)) {
                // Try to pick the current project out of loaded projects
                int listIndex = -1;
                for (int i = 0; i < projectAdapter.getCount(); i++) {
                    // Null items are skipped rather than compared.
                    if (projectAdapter.getItem(i) != null && projectAdapter.getItem(i).id.equals(Global.getUser().currentProjectId)) {
                        listIndex = i;
                        break;
                    }
                }
                if (listIndex >= 0) {
                    openProject(listIndex);
                }
            }
        }
        // The listener is removed while the buttons are synced, so checking a button here does not
        // run onCheckedChanged. It is attached again afterwards.
        if (orientationGroup != null) {
            orientationGroup.setOnCheckedChangeListener(null);
            int checkedId = orientationGroup.getCheckedRadioButtonId();
            int currentOrientation = getResources().getConfiguration().orientation;
            // Only a mismatch changes the check; for example, landscape with portrait checked
            // checks landscape. An orientation that is neither of these two leaves the group as it
            // is.
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && checkedId != R.id.orientation_landscape) {
                ((RadioButton) findViewById(R.id.orientation_landscape)).setChecked(true);
            } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT && checkedId != R.id.orientation_portrait) {
                ((RadioButton) findViewById(R.id.orientation_portrait)).setChecked(true);
            }
            orientationGroup.setOnCheckedChangeListener(this);
        }
    }

    private static String describeCheckedButton(int checkedId) {
        return checkedId == RadioGroup.NO_ID ? "unchecked" :
                checkedId == R.id.orientation_landscape ? "landscape" :
                        checkedId == R.id.orientation_portrait ? "portrait" : "unknown";
    }

    private static String describeOrientation(int currentOrientation) {
        return currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" :
                currentOrientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "unknown";
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int listPos, long id) {
        openProject(listPos);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View v, int listPos, long id) {
        // A project with no GUIs shows the no_gui_found toast instead of opening GUI selection.
        Project project = (Project) adapterView.getItemAtPosition(listPos);
        if (project != null && project.listGuis.size() > 0) {
            // Unlike openProject, this path does not write the user to file before starting the
            // next screen.
            Global.getUser().setPreferredProject(project);

            Intent guiSelectionIntent = new Intent(ProjectSelectionActivity.this, GuiSelectionActivity.class);
            guiSelectionIntent.putExtra(BUNDLEKEY_PROJECTINDEX, listPos);
            startActivityForResult(guiSelectionIntent, REQUEST_CODE_GUI_ACTIVITY);
        } else {
            Toast.makeText(ProjectSelectionActivity.this, Global.getString(R.string.no_gui_found), Toast.LENGTH_LONG).show();
        }
        // Returning true consumes the long click, so onItemClick does not fire as well.
        return true;
    }

    /**
     * Saves the chosen project as preferred and persists the user. findBestGui then receives only
     * the orientation, so setPreferredProject must run before it. A version 1 GUI opens
     * LegacyGuiActivity and any other version opens Gui2Activity; both report back under
     * REQUEST_CODE_GUI_ACTIVITY.
     */
    private void openProject(int listPos) {
        Project selectedProject = projectAdapter.getItem(listPos);


        Global.getUser().setPreferredProject(selectedProject);
        Global.getUser().writeToFile();

        ProjectGui selectedGui = Global.getUser().findBestGui(getResources().getConfiguration().orientation);

        // Logs the choice even when no GUI is found, using "none" as the GUI id.
        Global.getWebServiceCom().logServer(
                TorsadexWebServiceCom.ServerLogLevel.Info,
                "User selected project from project selection screen", "Selected project: " + selectedProject.id +
                        ", GUI: " + (selectedGui != null ? selectedGui.id : "none")
        );

        if (selectedGui != null) {
            Intent intent;
            if (selectedGui.version == 1) {
                intent = new Intent(ProjectSelectionActivity.this, LegacyGuiActivity.class);
            } else {
                intent = new Intent(ProjectSelectionActivity.this, Gui2Activity.class);
            }

            startActivityForResult(intent, REQUEST_CODE_GUI_ACTIVITY);
        } else {
            Toast.makeText(ProjectSelectionActivity.this, Global.getString(R.string.no_gui_found), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onClick(View theView) {
        // Logout order: log the click, send the token and secret to be destroyed, delete local
        // user data, log out SIP, then finish. The token and secret are read before deleteData
        // runs.
        if (theView == logoutButton) {
            Global.getWebServiceCom().logServer(
                    TorsadexWebServiceCom.ServerLogLevel.Info, "User clicked logout button", "");


            Global.getWebServiceCom().sendDestroyToken(
                    Global.getUser().token,
                    Global.getUser().secret);

            Global.getUser().deleteData();


            SipCredentialsHandler.getInstance(this).logoutUser(true);

            finish();
        }
        // The info screen answers under REQUEST_CODE_USER_INFO. A RESULT_FIRST_USER result from it
        // finishes this activity.
        if (infoButton != null && theView == infoButton) {
            startActivityForResult(new Intent(ProjectSelectionActivity.this, UserInfoActivity.class), REQUEST_CODE_USER_INFO);
        }
    }

    @Override
    public void onBackPressed() {
        // Demo data is deleted on back, whether it is flagged by the launching extra or by the
        // user. Every back press then returns RESULT_FIRST_USER to the caller.
        if (demoProjects || Global.getUser().isDemoUser()) {
            Global.getUser().deleteData();
        }
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Locks only when the checked option differs from the current orientation, so checking the
        // option that matches the screen causes no lock.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (checkedId == R.id.orientation_portrait && currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
            lockOrientation(Configuration.ORIENTATION_PORTRAIT);
        } else if (checkedId == R.id.orientation_landscape && currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            lockOrientation(Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Global.getWebServiceCom().logServer(
                TorsadexWebServiceCom.ServerLogLevel.Info,
                "User returned from GUI to project selection screen",
                "Requestcode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        // Every return, whatever its request or result, clears and saves currentProjectId. A later
        // skip-list resume with several projects then finds no current project and does not reopen
        // one.
        Global.getUser().currentProjectId = null;
        Global.getUser().writeToFile();
        if (requestCode == REQUEST_CODE_USER_INFO) {
            if (resultCode == RESULT_FIRST_USER) {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_GUI_ACTIVITY) {
            // Both failure dialogs name the project from the EXTRA_PROJECT_NAME extra of the
            // returned data. Other GUI result codes simply leave the list shown.
            if (resultCode == GuiActivity.RESULT_PROJECT_UNAVAILABLE) {
                DialogBoxFactory.okDialog(this,
                        getString(R.string.project_x_unavailable, data.getStringExtra(GuiActivity.EXTRA_PROJECT_NAME)),
                        getString(android.R.string.dialog_alert_title)).show();
            } else if (resultCode == GuiActivity.RESULT_XML_NOT_FOUND) {
                DialogBoxFactory.okDialog(this,
                        getString(R.string.project_x_file_download_failed, data.getStringExtra(GuiActivity.EXTRA_PROJECT_NAME)),
                        getString(android.R.string.dialog_alert_title)).show();
            } else if (resultCode == GuiActivity.RESULT_WRONG_ALARM_PIN || resultCode == GuiActivity.RESULT_SERVER_LOGOUT) {
                // These result codes end the session the same way the logout button does. The
                // result is then passed up to the caller.
                Global.getWebServiceCom().sendDestroyToken(
                        Global.getUser().token,
                        Global.getUser().secret);

                Global.getUser().deleteData();
                SipCredentialsHandler.getInstance(this).logoutUser(true);
                setResult(resultCode, data);
                finish();
            }
        }
    }
}
