/*
 * A SAX handler that reads a web service XML reply into a Response and into the global user. The
 * Response element's attributes fill cmd, code, time, message and stateFlags; while response.ok()
 * holds, User, Project (or DemoProject for a demo user), Gui and Ctrl elements update the user's
 * data. currentProject links an accepted project element to the Gui and Ctrl elements after it and
 * is cleared when that element ends. For a GetUserData reply, the user's projects are unmarked
 * when Projects starts, and unmarked data is deleted and saved at the end of the document.
 */
package no.torsadex.com;

import com.crashlytics.android.Crashlytics;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.data.Project;
import no.torsadex.data.ProjectController;
import no.torsadex.data.ProjectGui;
import no.torsadex.data.User;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TorsadexWebServiceParser extends DefaultHandler {

	/**
	 * Must be set with setResponse before parsing; parseResponseAttributes writes into it without
	 * a null check.
	 */
	public Response response;

	private Project currentProject = null;

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Response must come first so the ok() check below sees the code the server sent.
		if (localName.equals("Response")) {
			parseResponseAttributes(atts);
		}

		// While the response is not ok, each element goes to the else branch at the end.
		if (response != null && response.ok()) {
			if (localName.equals("User") && response != null) {
				User theUser = Global.getUser();
				if (atts.getValue("id") != null)
					theUser.id = atts.getValue("id");

				if (atts.getValue("name") != null)
					theUser.name = atts.getValue("name");

				if (atts.getValue("email") != null)
					theUser.eMail = atts.getValue("email");

				if (atts.getValue("phone") != null)
					theUser.phone = atts.getValue("phone");

				if (atts.getValue("lang") != null)
					theUser.lang = atts.getValue("lang");

				if (atts.getValue("aliasId") != null)
					theUser.aliasId = atts.getValue("aliasId");

				// Crashlytics identity comes from the user's fields after the update, so values
				// kept from earlier fill in any missing attributes.
				Crashlytics.setUserIdentifier(theUser.id);
				Crashlytics.setUserEmail(theUser.eMail);
				Crashlytics.setUserName(theUser.name);
			} else if (localName.equals("Projects") && response != null && Utils.StrNotNullAndEqual(response.cmd, TorsadexWebServiceCom.GET_USER_DATA)) {
				Global.getUser().unmarkAllProjectsAsNotUpdated();
			} else if ((!localName.equals("Project") && !(Global.getUser().isDemoUser() && localName.equals("DemoProject"))) || response == null) {
				if (localName.equals("Gui") && response != null && currentProject != null) {
					currentProject.addOrUpdateGui(ProjectGui.fromXml(atts));
				} else if (localName.equals("Ctrl") && response != null && currentProject != null) {
					currentProject.addOrUpdateCtrl(ProjectController.fromXml(atts));
				}
			} else {
				User theUser = Global.getUser();

				String projectId = null;
				String projectName = null;
				String projectAccess = null;
				// Defaults to Integer.MAX_VALUE when absent; a non-numeric value throws
				// NumberFormatException, which ends the parse and reaches the catch in
				// sendRequest.
				int hostingDaysLeft = Integer.MAX_VALUE;
				String fallbackProxy = null;

				if (atts.getValue("id") != null)
					projectId = atts.getValue("id");

				if (atts.getValue("name") != null)
					projectName = atts.getValue("name");

				if (atts.getValue("access") != null)
					projectAccess = atts.getValue("access");
				if (atts.getValue("hostingDaysLeft") != null)
					hostingDaysLeft = Integer.parseInt(atts.getValue("hostingDaysLeft"));
				if (atts.getValue("fallbackProxy") != null)
					fallbackProxy = atts.getValue("fallbackProxy");

				// Projects with no id or with Partner or OldProject access, case ignored, are
				// skipped; currentProject then stays null, so their Gui and Ctrl children are
				// dropped.
				if (Utils.StringNotNullOrEmpty(projectId) && !"Partner".equalsIgnoreCase(projectAccess) && !"OldProject".equalsIgnoreCase(projectAccess))
					currentProject = theUser.addOrUpdateProjectId(projectId, projectName, hostingDaysLeft, fallbackProxy);
			}
		} else {
			Debugger.e(new RuntimeException("Server returned " + (null != response ? (response.code + ": " + response.message) : "malformed response")), "WebServiceParser will ignore response");
		}
	}

	public void parseResponseAttributes(Attributes atts) {
		if (atts.getValue("cmd") != null) {
			response.cmd = atts.getValue("cmd");
		}
		if (atts.getValue("code") != null) {
			// code and stateFlags are parsed as integers; a non-numeric value throws and ends the
			// parse.
			response.code = Integer.parseInt(atts.getValue("code"));
		}
		if (atts.getValue("time") != null) {
			response.time = atts.getValue("time");
		}
		if (atts.getValue("message") != null) {
			response.message = atts.getValue("message");
		}

		if (atts.getValue("stateFlags") != null) {
			response.stateFlags = Integer.parseInt(atts.getValue("stateFlags"));

			if (response.stateFlags != 0) {
				Debugger.e("webservice", "Response state flags=" + atts.getValue("stateFlags"));
			}
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Clearing here stops later Gui and Ctrl elements from attaching to a finished project.
		if (localName.equals("Project") || localName.equals("DemoProject")) {
			currentProject = null;
		}
	}

	@Override
	public void endDocument() {
		// Cleanup runs only for an ok GetUserData reply; any other reply leaves stored data
		// untouched.
		if (response!= null && response.ok() && TorsadexWebServiceCom.GET_USER_DATA.equals(response.cmd)) {
			Global.getUser().deleteAllUnmarkedData();
			Global.getUser().writeToFile();
		}
	}
}
