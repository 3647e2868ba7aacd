/*
 * Lists the GUIs of the project whose index arrives in the extras, keeping those at or above the
 * supported GUI version. It preselects the group of the best GUI for the current orientation.
 * Tapping a row checks every row in that row's group, and selectedIndex records the chosen row.
 * The download button saves that GUI's group as the project's startup group, writes the user to
 * file, logs the choice and starts the legacy or version-2 GUI activity. Whatever result that
 * activity returns is passed straight back while this screen closes.
 */
package no.torsadex.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.data.Project;
import no.torsadex.data.ProjectGui;
import no.torsadex.gui1.LegacyGuiActivity;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;
import no.torsadex.widget.DecoratedArrayAdapter;

public class GuiSelectionActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    
    private ListView guiList;
    private TextView versionText;
    private Button downloadButton;
    
    private DecoratedArrayAdapter<ProjectGui> guiAdapter;
    
    private Project project;
    /**
     * This stays -1 without extras. An index outside listProjects builds no list, leaving project
     * and guiAdapter unset.
     */
    private int projectIndex = -1;
    /**
     * -1 means no row is chosen. selectGroup fills it only while it is -1, and a tap always
     * overwrites it with the tapped row.
     */
    private int selectedIndex = -1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_gui_selection_linear);
        
        versionText = (TextView) findViewById(R.id.ttv_version);
        versionText.setText(BuildConfig.VERSION_NAME);
       
        downloadButton = (Button) findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(this);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	projectIndex = extras.getInt(ProjectSelectionActivity.BUNDLEKEY_PROJECTINDEX);
        }
        
        guiList = (ListView) findViewById(R.id.lvw_guiList);
        if (projectIndex >= 0 && projectIndex < Global.getUser().listProjects.size()) {
        	project = Global.getUser().listProjects.get(projectIndex);
        	ProjectGui bestGui = Global.getUser().findBestGui(getResources().getConfiguration().orientation);
        	ArrayList<ProjectGui> guiItems = new ArrayList<ProjectGui>();
        	
        	int version = Project.supportedGuiVersion();
        	
        	for (ProjectGui guiInfo : project.listGuis) {
        		// For example, with a supported version of 2, version-1 GUIs are dropped and
        		// versions 2 and 3 are kept.
        		if (guiInfo.version >= version) {
        			guiItems.add(guiInfo);
        		}
        	}

            int itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROWHEIGHT_160DPI, getDisplayMetrics());
        	guiAdapter = new DecoratedArrayAdapter<ProjectGui>(this, R.layout.list_item_simpletext, guiItems, itemHeight);
        	guiList.setAdapter(guiAdapter);
        	guiList.setOnItemClickListener(this);
        	
            Drawable listSelector = Utils.getListSelector(getResources(), itemHeight, itemHeight);
            guiList.setSelector(listSelector);
            // Multiple-choice mode lets every row of one group show as checked at the same time.
            guiList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            
        	if (bestGui != null) {
        		selectGroup(bestGui.groupId);
        	}
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        ProjectGui projectGuiSelected = (ProjectGui) list.getItemAtPosition(position);
        selectGroup(projectGuiSelected.groupId);
        selectedIndex = position;
    }
    
    @Override
    public void onClick(View v) {
    	if (selectedIndex >= 0) {
    		// The clamp pulls a stale index back into the list, e.g. index 5 with 3 rows becomes
    		// 2.
    		selectedIndex = Utils.clamp(selectedIndex, 0, guiAdapter.getCount() - 1);
    		ProjectGui gui = guiAdapter.getItem(selectedIndex);
			project.startupGroupId = gui.groupId;
			Global.getUser().setPreferredProject(project);
			Global.getUser().writeToFile();
			Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Info, "User selected GUI from GUI selection screen", 
					"Selected project: " + project.id + ", GUI: " + gui.id);
	        Intent i;
			// Version 1 GUIs open in LegacyGuiActivity; every other version opens in Gui2Activity.
			if (gui.version == 1) {
				i = new Intent(this, LegacyGuiActivity.class);
			} else {
				i = new Intent(this, Gui2Activity.class);
			}
			i.putExtra(ProjectSelectionActivity.KEY_FORCEIMAGEDOWNLOAD, true);
			startActivityForResult(i, REQUEST_CODE_GUI_ACTIVITY);
    	}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request's result is forwarded unchanged, including its data, and this screen closes.
		setResult(resultCode, data);
		finish();
	}
    
    private void selectGroup(int groupId) {
		for (int i = 0; i < guiAdapter.getCount(); i++) {
			// For example, rows with groups [4, 7, 4] and groupId 4 check rows 0 and 2; if nothing
			// was chosen yet, selectedIndex becomes 0.
			guiList.setItemChecked(i, (groupId == guiAdapter.getItem(i).groupId));
			if (selectedIndex == -1 && groupId == guiAdapter.getItem(i).groupId) {
				selectedIndex = i;
			}
		}
    }
}
