/*
 * Describes one downloadable GUI of a project: its size, group, version and upload timestamps,
 * parsed from XML attributes by fromXml. Orientation is derived from width and height, and the
 * pair of timestamps decides whether a download is due. Its files live in a private app directory
 * named by id.
 */
package no.torsadex.data;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import no.torsadex.Global;

import org.xml.sax.Attributes;

public class ProjectGui implements Serializable {
	private static final long serialVersionUID = -4245245978843583897L;

	public static final String GUIKEY = "guikey";
	public static final String StatusBarKey = "StatusBarKey";

	private ProjectGui() {
	}

	private Project parent = null;

	@Expose
	public String id = "";
	public String uploadTimeServer = "";

	@Expose
	public String name = "";
	@Expose
	public int width = 0;
	@Expose
	public int height = 0;
	@Expose
	public int groupId = 0;
	@Expose
	public int version = 0;
	@Expose
	public String uploadTimeLocal = "";
	public boolean keep = true;


	@Expose
	private String label = "";
	@Expose
	private boolean downloaded;


	public static ProjectGui fromXml(Attributes ag) {
		ProjectGui gui = new ProjectGui();

		for (int i = 0; i < ag.getLength(); i++) {
			String localName = ag.getLocalName(i);
			String value = ag.getValue(i);

			if (localName.equals("id")) {
				gui.id = value;
			} else if (localName.equals("name")) {
				gui.name = value;
			} else if (localName.equals("uploadtime")) {
				gui.uploadTimeServer = value;
			} else if (localName.equals("w")) {
				// Integer.parseInt throws NumberFormatException on a non-numeric w, h, groupId or
				// version value, which ends parsing.
				gui.width = Integer.parseInt(value);
			} else if (localName.equals("h")) {
				gui.height = Integer.parseInt(value);
			} else if (localName.equals("groupId")) {
				gui.groupId = Integer.parseInt(value);
			} else if (localName.equals("version")) {
				gui.version = Integer.parseInt(value);
			}
		}
		return gui;
	}

	// 1 = portrait, 2 = landscape, 3 = square
	public int getOrientation() {
		// Any pair of ints falls into one of the three branches. For example, 1280x800 gives 2,
		// 800x1280 gives 1 and 800x800 gives 3.
		int result = 0;
		if (this.width > this.height) {
			result = 2;
		} else if (this.width < this.height) {
			result = 1;
		} else if (this.width == this.height) {
			result = 3;
		}
		return result;
	}

	public Boolean hasInitXmlFile() {
		return true;
	}

	public String getParentProjectId() {
		return parent != null ? parent.id : null;
	}

	public void setDownloaded(boolean c) {
		downloaded = c;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	@Override
	public String toString() {
		return String.format("%-15s (%dx%d)", name, width, height);
	}

	public File getGuiDir() {
		ContextWrapper cw = new ContextWrapper(Global.getContext());
		// Context.getDir creates the directory when it is absent; the exists check repeats that
		// guard.
		File guiDir = cw.getDir(id, Context.MODE_PRIVATE);
		if (!guiDir.exists())
			guiDir.mkdirs();
		return guiDir;
	}

	/**
	 * An empty local stamp always asks for a download. Otherwise an empty server stamp means no
	 * download, and two stamps that differ other than by letter case mean a new upload.
	 */
	public boolean hasNewTimeStamp(){
		// false if local has a time-stamp and server has no time-stamp
		if (TextUtils.isEmpty(uploadTimeLocal))
			return true;
		if (TextUtils.isEmpty(uploadTimeServer))
			return false;
		return !uploadTimeServer.equalsIgnoreCase(uploadTimeLocal);
	}

    public void updateLocalTimeStamp(){
    	if (!TextUtils.isEmpty(uploadTimeServer)){
    		uploadTimeLocal = uploadTimeServer;
    	} else {
    		// Without a server stamp, the current local time becomes the local stamp, so
    		// hasNewTimeStamp stays false until the server sends a differing stamp.
    		SimpleDateFormat timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    		uploadTimeLocal = timeStamp.format(new Date());
    	}
    }


	public Project getParent() {
		// Cache parent if possible
		if (parent == null) {
			for (Project p : Global.getUser().listProjects) {
				// contains relies on equals, which this class does not override, so only the same
				// instance in a project's list matches.
				if (p.listGuis.contains(this)) {
					parent = p;
					break;
				}
			}
		}
		return parent;
	}

	public void setParent(Project p){
		parent = p;
	}
}
