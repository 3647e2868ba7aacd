/*
 * Holds one controller of a project, built from XML attributes by fromXml or through the
 * Gson-marked fields. Text fields start empty and master starts true, so an absent attribute
 * leaves those defaults.
 */
package no.torsadex.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.xml.sax.Attributes;

public class ProjectController implements Serializable {

	private static final long serialVersionUID = 6809786121746173928L;

	@Expose
	public String id = "";
	@Expose
	public String mac = "";
	@Expose
	public String sn = "";
	@Expose
	public String trafficServer = "";
	@Expose
	public String localIp = "";
	@Expose
	public String publicIp = "";
	@Expose
	public String lastReportTime = "";
	@Expose
	public String passphrase = "";
	@Expose
	public boolean master = true;
	public Project parent;
	public boolean keep = true;

	private ProjectController() { }

	/**
	 * Attributes are matched by local name and unknown names are ignored. When several attributes
	 * share a name, the last one wins.
	 */
	public static ProjectController fromXml(Attributes ag) {
		ProjectController ctrl = new ProjectController();

		for (int i = 0; i < ag.getLength(); i++) {
			String localName = ag.getLocalName(i);
			String value = ag.getValue(i);
			if (localName.equals("id")) {
				ctrl.id = value;
			} else if (localName.equals("mac")) {
				ctrl.mac = value;
			} else if (localName.equals("sn")) {
				ctrl.sn = value;
			} else if (localName.equals("trafficServer")) {
				ctrl.trafficServer = value;
			} else if (localName.equals("localIp")) {
				ctrl.localIp = value;
			} else if (localName.equals("publicIp")) {
				ctrl.publicIp = value;
			} else if (localName.equals("passphrase")) {
				ctrl.passphrase = value;
			} else if (localName.equals("lastReportTime")) {
				ctrl.lastReportTime = value;
			} else if (localName.equals("master")) {
				// Only "true" in any letter case, or "1", sets master. Any other value present
				// clears it, while a missing attribute keeps the default true.
				ctrl.master = value.equalsIgnoreCase("true") || value.equals("1");
			}
		}
		return ctrl;
	}

	@Override
	public String toString() {
		return "ProjectController [id=" + id + ", mac=" + mac + ", sn=" + sn + ", trafficServer=" + trafficServer +", localIp=" + localIp + ", publicIp=" + publicIp + ", lastReportTime=" + lastReportTime + "]";
	}

}
