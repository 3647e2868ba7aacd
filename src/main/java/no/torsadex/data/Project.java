/*
 * Represents one project with its GUIs and controllers; the @Expose fields are the ones marked for
 * Gson. getBestGui picks a startup GUI through three helpers: first the remembered startupGroupId,
 * then the first group matching the orientation, then a group of any orientation. It writes the
 * user file when the chosen group changes. addOrUpdateGui and addOrUpdateCtrl merge incoming items
 * into existing entries with the same id and set this project as their parent, and the GUI list is
 * re-sorted after each merge.
 */
package no.torsadex.data;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;

public class Project implements Serializable {
	private static final long serialVersionUID = 2197796509461689156L;

	public static final String PROJECTKEY = "PROJECT";
	public static final int MINIMUM_GUI_VERSION_TORSADEX = 1;
	public static final int MINIMUM_GUI_VERSION_LYSE = 2;
	public static final int HOSTING_DAYS_LEFT_WARNING = 10;

	/**
	 * Returns MINIMUM_GUI_VERSION_LYSE when the app-name literal starts with either prefix, and
	 * MINIMUM_GUI_VERSION_TORSADEX otherwise. getBestGui compares the result with the stored
	 * minimumGuiVersion.
	 */
	public static int supportedGuiVersion() {
		if ("HomeControl".startsWith("Smartly") || "HomeControl".startsWith("Welfare"))
			return MINIMUM_GUI_VERSION_LYSE;
		return MINIMUM_GUI_VERSION_TORSADEX;
	}

	@Expose
	public String id;
	@Expose
	public String name;
	@Expose
	public List<ProjectGui> listGuis = new ArrayList<>();
	@Expose
	public int minimumGuiVersion; // Supported GUI version on last execution
	@Expose
	public List<ProjectController> listControllers = new ArrayList<>();
	@Expose
	public String fallbackProxy;
	@Expose
	public int startupGroupId = -1; // groupId to start app with, remember until version is set again
	@Expose
	public int hostingDaysLeft = Integer.MAX_VALUE; // days before hosting ends

	public Boolean keep = true;

	public Project(String xid) {
		id = xid;
	}

	public List<ProjectController> getControllers() {
		return listControllers;
	}

	// Find the best GUI for the wanted orientation (0 = any) and store its group in startupGroupId
	public ProjectGui getBestGui(int wantedOrientation) {
		// A changed supported version invalidates the remembered group, because that group may
		// hold no GUI of the new version.
		if (minimumGuiVersion != supportedGuiVersion()) {
			minimumGuiVersion = supportedGuiVersion();
			startupGroupId = -1; // Disregard saved groupId (possible version mismatch)
		}
		ProjectGui bestGui = null;
		if (this.listGuis != null && this.listGuis.size() > 0) {
			int groupId = -1; // No assigned group
			// The saved group is reused only if at least one of its GUIs has version
			// minimumGuiVersion or higher.
			if (startupGroupId >= 0 && this.hasGuiForGroupVersion(startupGroupId, minimumGuiVersion)) {
				groupId = startupGroupId; // startupGroupId is intended to be saved
			}
			if (groupId < 0) {
				// startupGroupId not supported
				Debugger.e("project", "startupGroupId " + startupGroupId+ " didn't support version " + minimumGuiVersion+ ", find first groupId with matching orientation");
				groupId = findFirstGroupForOrientation(wantedOrientation);
			}
			if (groupId < 0) {
				// Couldn't find a group with the orientation we want, allow any orientation here
				Debugger.e("project", "Couldn't find any groups with a GUI for orientation " + wantedOrientation);
				// For example, wanting portrait (1) when every eligible GUI is landscape gives -1
				// above. This second search with 0 then takes the group of the first GUI that
				// meets the version.
				groupId = findFirstGroupForOrientation(0);
			}
			if (groupId >= 0) {
				bestGui = this.findGuiForGroup(groupId, wantedOrientation);
			}
			// The user file is saved only when the chosen group differs, so repeated calls with
			// the same result do not write.
			if (bestGui != null && bestGui.groupId != startupGroupId) {
				startupGroupId = bestGui.groupId;
				Global.getUser().writeToFile();
			}
		}
		return bestGui;
	}

	/**
	 * Returns the first GUI of the group whose orientation matches, or the group's first GUI when
	 * wantedOrientation is 0. Failing that, it returns the last GUI of the group seen, or null if
	 * the group has none. Version is not checked here.
	 */
	private ProjectGui findGuiForGroup(int wantedGroup, int wantedOrientation) {
		ProjectGui bestMatch = null; // With a different orientation than wanted
		for (ProjectGui gui : this.listGuis) {
			if (gui.groupId == wantedGroup) {
				if (gui.getOrientation() == wantedOrientation || wantedOrientation == 0)
					return gui;
				// Store this GUI, but don't return it unless it's the only one
				bestMatch = gui;
			}
		}
		return bestMatch;
	}

	/**
	 * When the list was last sorted by addOrUpdateGui, this returns the lowest qualifying groupId.
	 */
	private int findFirstGroupForOrientation(int wantedOrientation) {
		for (ProjectGui gui : this.listGuis) {
			if (gui.version >= this.minimumGuiVersion) {
				if (gui.getOrientation() == wantedOrientation || wantedOrientation == 0) {
					return gui.groupId;
				}
			}
		}
		return -1; // No gui available
	}

	private boolean hasGuiForGroupVersion(int groupId, int minimumVersion) {
		for (ProjectGui gui : this.listGuis) {
			if (gui.groupId == groupId && gui.version >= minimumVersion)
				return true; // Supports groupId
		}
		Debugger.e("project", "Group " + groupId + " has no GUIs for version " + minimumVersion);
		return false;
	}

	public ProjectGui addOrUpdateGui(ProjectGui gui) {
		ProjectGui cpyGui = null;
		if (listGuis != null) {
			for (ProjectGui existingGui : listGuis) {
				// GUIs are matched by id. A match is updated in place, so references to it held
				// elsewhere stay valid.
				if (Utils.StrNotNullAndEqual(existingGui.id, gui.id)) {
					cpyGui = existingGui;
					break;
				}
			}
		}

		if (cpyGui == null) {
			if (listGuis == null)
				listGuis = new ArrayList<>();
			listGuis.add(gui);

		} else {
			// GUI already exists, update its fields
			cpyGui.name = gui.name;
			cpyGui.width = gui.width;
			cpyGui.height = gui.height;
			cpyGui.groupId = gui.groupId;
			cpyGui.version = gui.version;
			cpyGui.uploadTimeServer = gui.uploadTimeServer;
			cpyGui.keep = true;
			gui = cpyGui;
		}

		// Both new and merged GUIs get this project as parent, which getParentProjectId reads.
		gui.setParent(this);

		// Sort according to A) GroupID B) Width, C) Name
		Collections.sort(listGuis, guiComparator);

		return gui;
	}

	public ProjectController addOrUpdateCtrl(ProjectController ctrl) {
		ProjectController cpyController = null;
		if (listControllers != null){
			for (ProjectController c : listControllers){
				if (Utils.StrNotNullAndEqual(c.id, ctrl.id)){
					cpyController = c;
					break;
				}
			}
		}

		if (cpyController == null){
			if (listControllers ==  null)
				listControllers = new ArrayList<>();

			listControllers.add(ctrl);
		} else {
			// Copies the listed network and status fields onto the existing entry and marks it
			// kept. The returned object is always the instance stored in the list.
			cpyController.mac = ctrl.mac;
			cpyController.sn = ctrl.sn;
			cpyController.trafficServer = ctrl.trafficServer;
			cpyController.localIp = ctrl.localIp;
			cpyController.publicIp = ctrl.publicIp;
			cpyController.master = ctrl.master;
			cpyController.lastReportTime = ctrl.lastReportTime;
			cpyController.keep = true;
			ctrl = cpyController;
		}

		ctrl.parent = this;

		return ctrl;
	}

	public void setControllers(List<ProjectController> listCtrls) {
		this.listControllers = listCtrls;
	}

	/**
	 * Returns the first controller flagged master, or null when none is.
	 */
	public ProjectController getMasterController() {
		ProjectController master = null;
		for (ProjectController controller : this.listControllers) {
			if (controller.master) {
				master = controller;
				break;
			}
		}
		return master;
	}

	@Override
	public String toString() {
		if (TextUtils.isEmpty(name)) {
			return id;
		} else {
			return name;
		}
	}

	public void printAll() {
		this.toString();

		for (ProjectGui i: this.listGuis)
			i.toString();
		for (ProjectController i: this.listControllers)
			i.toString();
	}

	private static Comparator<ProjectGui> guiComparator = new Comparator<ProjectGui>() {
        @Override
        public int compare(ProjectGui lhs, ProjectGui rhs) {
    		// Orders by groupId, then width, then name. For example, group 1 sorts before group 2,
    		// and within a group width 800 precedes 1280.
    		return (lhs.groupId == rhs.groupId) ? ((lhs.width == rhs.width) ? lhs.name.compareTo(rhs.name) : lhs.width - rhs.width)
    				: lhs.groupId - rhs.groupId;
    		// TODO: Consider height also, or just compare area
        }
	};

}
