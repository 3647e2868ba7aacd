/*
 * Holds the signed-in user's account, credentials, SIP settings and project list, where each
 * project carries GUIs and controllers. Only @Expose fields are saved as JSON by writeToFile,
 * which skips the demo user; currentProject and preferredGui are run-time caches derived from
 * currentProjectId. A refresh works as mark and sweep: unmarkAllProjectsAsNotUpdated clears every
 * keep flag, addOrUpdateProjectId marks each project that is reported again, and
 * deleteAllUnmarkedData removes what stayed unmarked, deleting GUI files and then reacting if the
 * current project, GUI or controller was hit. deleteData reuses the same sweep with nothing marked
 * to empty the user.
 */
package no.torsadex.data;

import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.torsadex.Debugger;
import no.torsadex.FileHandler;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.activities.GuiActivity;
import no.torsadex.com.Com;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.handlers.TokenInfoHandler;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;

public class User implements Serializable
{
	public static final String DEMOUSER_TOKEN = "cafebabe-0000-0000-0000-000000000000";
	public static final String USERKEY = "USER";
	private static final long serialVersionUID = -5635811513712052321L;
	
	@Expose public String loginUsername = "";
	@Expose public String token = "";
	@Expose public String secret = "";
	@Expose public String serverAddress = "";
	@Expose public String startUpGuiGroupId = "";
	@Expose public String id = "";
	@Expose public String currentProjectId;
	@Expose public String name = "";
	@Expose public String eMail = "";
	@Expose public String phone = "";
	@Expose public String lang = "";
	@Expose public String aliasId = "";
	@Expose public List<Project> listProjects = new ArrayList<Project>();
	@Expose public String sipAccountUsername;
	@Expose public String sipAccountUserId;
	@Expose public String sipPassword;
	@Expose public String sipDomain;
	@Expose public String sipProxy;
	@Expose public boolean sipAccountOverride;
	
	/**
	 * Saved with the other exposed fields, but writeToFile returns early while it is true.
	 */
	@Expose
	private boolean demoUser;
	/**
	 * Derived from currentProjectId by getCurrentProject.
	 */
	private Project currentProject;
	private ProjectGui preferredGui;
	private int currentOrientation = 0;
	
	

	
	/**
	 * 
	 * @return
	 *         A project object by project id
	 */

	public Project getProject(String projectId) {
		// Matching ignores case and returns the first hit, or null when no project matches.
		for (Project project : listProjects) {
			if (project.id.equalsIgnoreCase(projectId)) {
				return project;
			}
		}
		return null;
	}
	
	public void clearSipDetails() {
		sipAccountUsername = null;
		sipAccountUserId = null;
		sipPassword = null;
		sipDomain = null;
		sipProxy = null;
		sipAccountOverride = false;
	}
	
	/**
	 * A SIP account counts as usable only when username, password and domain are all non-empty;
	 * user id and proxy are not checked.
	 */
	public boolean hasSipDetails() {
		return 
			!TextUtils.isEmpty( sipAccountUsername ) &&
			!TextUtils.isEmpty( sipPassword ) &&
			!TextUtils.isEmpty( sipDomain );
	}
	
	
	public void initDemoUser() {
		// Runs while demoUser is still false, so the emptied user is written to the file before
		// the demo session starts.
		this.deleteData();
		demoUser=true;
		token = DEMOUSER_TOKEN;
		secret = "demo";
		serverAddress = Global.getContext().getString(R.string.demo_server);
	}
	
	public boolean isDemoUser(){
		return demoUser;
	}

	public void setCurrentOrientation(int currentOrientation) {
		this.currentOrientation = currentOrientation;
	}
	
	
	
	public synchronized void writeToFile(){
		// Demo sessions never overwrite the saved user.
		if(demoUser)return;
		GsonBuilder gsonb = new GsonBuilder();
		gsonb.excludeFieldsWithoutExposeAnnotation();
		Gson gson = gsonb.create();
		String userString = gson.toJson(this); // convert java object to
												// string in JSON-format
		Global.getFh().writeToFile(FileHandler.FileName.USERDATA, null, userString);
	}
	
	
	public ProjectGui getGui(String projectId, String guiId, int orientation)
	{
		getProject(projectId);
		return null;
	}
	
	@Override
	public String toString()
	{
		// Token and secret are masked so the string can go to logs.
		return "User [ id=" + id + ", email=" + eMail + ", token=" + (token == null ? null : "****") + ", secret=" + (secret == null ? null : "****") + ", serverAddress=" + serverAddress+ "]";
	}
	
	
	/**
	 * Prints the json tree to logfile
	 */
	public void printAll()
	{
		Debugger.s(this.toString());
		for (Project p : listProjects) {
			p.printAll();
		}
	}
	
	
	public void unmarkAllProjectsAsNotUpdated()
	{
		// Step one of a refresh: anything not marked again before deleteAllUnmarkedData runs is
		// removed.
		if (listProjects != null) {
			for (Project project : listProjects) {
				project.keep = false;
				for(ProjectGui gui : project.listGuis)
				{
					gui.keep = false;
				}
				for(ProjectController controller : project.listControllers)
					controller.keep = false;
			}
		}
	}
	
	public Project addOrUpdateProjectId(String id, String name, int hostingDaysLeft, String fallbackProxy)
	{
		Project project = null;
		
		if (listProjects != null) {
			for(Project p : listProjects)
			{
				// Null-safe id match; with no match a new project is appended, and either way it
				// is marked kept so the sweep leaves it.
				if(Utils.StrNotNullAndEqual(p.id, id))
				{
					project = p;
					break;
				}
			}
		}
		
		if(project == null){
			project = new Project(id);
			Debugger.s("Add project " + project + " to list");
			listProjects.add(project);
		}
		
		
		
		project.id = id;
		project.name = name;
		project.fallbackProxy = fallbackProxy;
		project.hostingDaysLeft = hostingDaysLeft;
		project.keep = true;
		
		return project;
	}
	
	
	/**
	 * Removes all the projects, guis and controllers that are not marked to be kept.
	 */
	public void deleteAllUnmarkedData()
	{
		// The flags are acted on after the loops, and only one reaction happens, in this order:
		// lost project, controller reconnect, GUI reload.
		boolean discImpactCurrentGui = false;
		boolean discControllerNeedsReconnect = false;
		boolean discImpactCurrentProject = false;
		
		Iterator<Project> iterator = listProjects.iterator();
		while (iterator.hasNext()) {
			Project p = iterator.next();
			Iterator<ProjectGui> iteratorGuis = p.listGuis.iterator();
			while(iteratorGuis.hasNext()) //Remove gui
			{
				ProjectGui gui = iteratorGuis.next();
				// A GUI goes when either it or its project is unmarked; its files are deleted
				// before it leaves the list.
				if (!p.keep || !gui.keep)
				{
					Debugger.s("REMOVING GUI ProjectName=" + p.name + " Gui=" + gui.name);
					Global.getFh().deleteRecursively(gui.getGuiDir());
					iteratorGuis.remove();  
					
					//Check if the preferred gui was removed
					if(p.id.equals(this.currentProjectId) && getPreferredGui()!=null) 
					{	
						if(gui.id.equals(preferredGui.id))
							discImpactCurrentGui = true;
					} 
				}
			}
			Iterator<ProjectController> iteratorControllers = p.listControllers.iterator();
			while(iteratorControllers.hasNext()) //Remove controller
			{
				ProjectController controller = iteratorControllers.next();
				// Removing any controller of the current project asks for a reconnect.
				if (!p.keep || !controller.keep)
				{
					Debugger.s("REMOVING GUI ProjectName=" + p.name + " ControllerSN=" + controller.sn);
					iteratorControllers.remove();
					if(p.id.equals(this.currentProjectId))
					{
						discControllerNeedsReconnect = true;
					}
				} 
				// A master controller of the current project while ComService reports no
				// controller connection also asks for a reconnect.
				if(p.id.equals(this.currentProjectId) && controller.master && ComService.getInstance().getComStatus() == Com.ComStatus.NO_CONTROLLER)
					discControllerNeedsReconnect = true;
			}
			
			if (!p.keep)
			{
				Debugger.s("REMOVING GUI ProjectName=" + p.name);
				if(p.id.equals(this.currentProjectId))
					discImpactCurrentProject = true;
				iterator.remove();
			}
		}
		
		// The reactions need a GuiActivity in front; otherwise only the cached project is dropped,
		// so getCurrentProject looks it up again by id.
		if(Global.getCurrentActivity() instanceof GuiActivity)
		{
			GuiActivity activity = (GuiActivity)Global.getCurrentActivity();
			if(discImpactCurrentProject)
			{
				Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "No access to project", "App no longer has access to current project " + this.currentProjectId);
				activity.shutDownActivity(GuiActivity.RESULT_PROJECT_UNAVAILABLE);			
			}else if(discControllerNeedsReconnect)
				ComService.getInstance().reconnect();
			else if(discImpactCurrentGui || (getPreferredGui() != null && getPreferredGui().hasNewTimeStamp())){
				// Uses the orientation saved by the last successful pick.
				preferredGui = findBestGui( currentOrientation );
				// The answer may be parsed on a worker thread; the GUI reloads on the UI thread,
				// where its downloads start and end.
				if(preferredGui!=null)
					activity.runOnUiThread(new Runnable() { public void run() { activity.reloadGui(); } });
				else{
					Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "GetUserData(), unable to find matching GUI", "App unable to find a compatible GUI in project " + this.currentProjectId + ", list size " + this.currentProject.listGuis.size());
					activity.shutDownActivity(GuiActivity.RESULT_PROJECT_UNAVAILABLE);
				}
			}
		}
		else if(discImpactCurrentProject)
			currentProject = null;
	}
	
	/**
	 * Clears credentials and cached selections, sweeps with nothing marked so every project, GUI
	 * with its files, and controller is removed, then saves the emptied user.
	 */
	public synchronized void deleteData(){
		token = null;
		secret = null;
		loginUsername = null;
		serverAddress = null;
		startUpGuiGroupId = null;
		id = null;
		name = null;
		eMail = null;
		phone = null;
		lang = null;
		aliasId = null;
		currentProjectId = null;
		currentProject = null;
		preferredGui = null;
		clearSipDetails();
		demoUser = false;
		
		unmarkAllProjectsAsNotUpdated();
		deleteAllUnmarkedData();
		writeToFile();
	}


	public Project getCurrentProject()
	{
		// Resetting preferredGui makes findBestGui choose again for the newly resolved project.
		if (currentProject == null)
		{
			preferredGui = null;
			currentProject = getProject(currentProjectId);
		}
		return currentProject;
	}

	public void setPreferredProject(Project project)
	{
		// Any change of project drops the preferred GUI, so findBestGui must run again afterwards.
		preferredGui = null;
		if ( project != null )
		{
			this.currentProject = project;
			currentProjectId = project.id;
		}
		else
		{
			this.currentProject = null;
			currentProjectId = null;
		}
	}

	public void setGuiAsDownloaded(ProjectGui projectGui) {
	}
	
	public ProjectGui getPreferredGui() {
		return preferredGui;			
	}
	
	public ProjectGui findBestGui( int orientation ) {
		if ( "HomeControl".startsWith("SmartlyPanel") && ( Build.MODEL.equals( "SHD_MX6SL" ) || Build.MODEL.equals( "SHD_MX6DL" ) ) )
			orientation = Configuration.ORIENTATION_PORTRAIT;
		
		// Returns null when there is no current project or it has no GUI for the orientation; a
		// match records its id in TokenInfoHandler and saves its orientation for later reloads.
		if ( getCurrentProject() != null && getCurrentProject().listGuis != null )
		{
			preferredGui = getCurrentProject().getBestGui(orientation);
			if ( preferredGui != null )
			{
				TokenInfoHandler.getInstance().setValue( TokenInfoHandler.GUI_ID, preferredGui.id );
				setCurrentOrientation( preferredGui.getOrientation() );
			}
		}
		return preferredGui;
	}
	
	public ProjectController getPreferredMasterController(){
		// Null when no current project can be resolved.
		return getCurrentProject() != null ? getCurrentProject().getMasterController() : null;
	}
	
	public void setPreferredMasterController(ProjectController controller){
	}
}
