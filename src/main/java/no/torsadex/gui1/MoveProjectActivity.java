/*
 * Lists the projects held by the ProjectImporter singleton and, when one is tapped, opens a
 * full-screen web page that moves it. The URL carries the project path and name, the language, the
 * device and, if present, the user's token and secret. The web activity's result either shows an
 * error or removes the moved project from the importer and refreshes the list; any other result is
 * ignored or logged. Once no projects remain, onResume closes the screen.
 */
package no.torsadex.gui1;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.BaseActivity;
import no.torsadex.activities.FullScreenWebActivity;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;
import no.torsadex.widget.DecoratedArrayAdapter;
import no.torsadex.widget.DialogBoxFactory;

public class MoveProjectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private DecoratedArrayAdapter<Io123Project> projectAdapter;
    private TextView versionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_move_project);
        versionText = (TextView) findViewById(R.id.ttv_version);
        versionText.setText(BuildConfig.VERSION_NAME);

        ArrayList<Io123Project> projects = ProjectImporter.getInstance().getProjects();
        // Converts 64 dp to whole pixels for the current screen, e.g. 128 on a display with
        // density 2.0. The same size goes to the adapter and to the selector, so rows and
        // highlight match.
        int sizedp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0F, getDisplayMetrics());
        projectAdapter = new DecoratedArrayAdapter<Io123Project>(this, R.layout.list_item_simpletext, projects, sizedp);
        ListView lv = (ListView) findViewById(R.id.lvw_projectList);
        lv.setAdapter(projectAdapter);
        lv.setOnItemClickListener(this);

        Drawable d = Utils.getListSelector(getResources(), sizedp, sizedp);
        lv.setSelector(d);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<Io123Project> projects = ProjectImporter.getInstance().getProjects();
        // Runs on every return to this screen, including right after the web page reports a move.
        // The screen therefore closes itself once the last project has been moved away; a null
        // list counts as empty.
        if (projects == null || projects.size() == 0) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Io123Project p = (Io123Project) parent.getItemAtPosition(position);
        if (p != null) {
            // The project path is concatenated into the base query string as it stands. The values
            // added below go through appendQueryParameter, which percent-encodes them.
            Uri.Builder urib = Uri.parse("https://projects.example/ahweb.dll?move_project&mac=" + p.path).buildUpon();
            // getLanguage gives the bare language code of the default locale, such as "en".
            urib.appendQueryParameter("lang", Locale.getDefault().getLanguage());
            urib.appendQueryParameter("def_name", p.name);
            urib.appendQueryParameter("dev_type", "Android");
            // String plus char concatenates, giving the manufacturer and model joined by one
            // space.
            urib.appendQueryParameter("dev_name", Build.MANUFACTURER + ' ' + Build.MODEL);

            // Credentials are added only when both the token and the secret are non-empty;
            // otherwise the page opens without either.
            if (!TextUtils.isEmpty(Global.getUser().token) && !TextUtils.isEmpty(Global.getUser().secret)) {
                urib.appendQueryParameter("token", Global.getUser().token);
                urib.appendQueryParameter("secret", Global.getUser().secret);
            }

            Intent i = new Intent(this, FullScreenWebActivity.class);
            i.setData(urib.build());

            // The request code lets onActivityResult pick out replies from this web screen.
            startActivityForResult(i, REQUEST_CODE_WEB_ACTIVITY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_CODE_WEB_ACTIVITY) {
            switch (resultCode) {
                case FullScreenWebActivity.RESULT_ERROR:
                    /* Import failed; show the optional error message. */
                    String s = null;
                    if (data != null) {
                        s = data.getStringExtra(FullScreenWebActivity.EXTRA_ERRMESSAGE);
                    }
                    // An error result with no message, or with no Intent at all, returns without
                    // showing a dialog.
                    if (!TextUtils.isEmpty(s)) {
                        DialogBoxFactory.okDialog(this, getString(R.string.import_error, s), getString(android.R.string.dialog_alert_title)).show();
                    }
                    break;

                case FullScreenWebActivity.RESULT_TORSADEX_PROJECT_MOVED:
                    /* The web page asked us to reload projects. Extract the controller mac and
                     * remove that one.
                     */
                    if (data != null) {
                        String mac = data.getStringExtra(FullScreenWebActivity.EXTRA_MAC);
                        if (!TextUtils.isEmpty(mac)) {
                            // Removal is keyed by the controller mac the page returns, not by the
                            // tapped row. notifyDataSetChanged then redraws the list.
                            ProjectImporter.getInstance().removeProject(mac);
                            projectAdapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case RESULT_CANCELED:
                    /* No results from application. Do nothing.  */
                    break;

                default:
                    // Any other result code is only logged.
                    Debugger.e("import", "Web activity returned " + resultCode + ", don't know how to handle that");
            }
        }
    }
}
