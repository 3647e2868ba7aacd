/*
 * Builds an order for a scaled image from the DownloadBinaryImage service, saved under its own
 * local name in the given GUI's directory. The URI is built once in the constructor and rebuilt
 * whenever updateDimensions raises the requested size.
 */
package no.torsadex.download;

import android.net.Uri;
import android.text.TextUtils;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.data.ProjectGui;

public class ImageDownloadOrder extends DownloadOrder {
	
	private int requestedWidth, requestedHeight;
	private String projectId;
	private String guiId;
	
	private final String widthParam = "width";
	private final String heightParam = "height";
	private final String scaleParam = "scale";
	private final String scaleValue = "1.0";
	private final String nullValue = "null";

	public ImageDownloadOrder(String serverFileName, String localFileName, int requestedWidth, int requestedHeight, ProjectGui gui) {
		this.requestedWidth = requestedWidth;
		this.requestedHeight = requestedHeight;
		this.serverFileName = serverFileName;
		this.localFileName = localFileName;
		
		// Fetch default gui params
		this.directory = gui.getGuiDir();
		
		// Both ids are read from the current user once, here; buildUri uses these stored copies,
		// not the user's current values.
		this.projectId = Global.getUser().getCurrentProject().id;
		this.guiId = Global.getUser().getPreferredGui().id;
		this.downloadUri = buildUri();
	}

	public String buildUri()
	{
		String url = null;

		Uri.Builder b = new Uri.Builder()
			.scheme(TorsadexWebServiceCom.getWebServiceScheme(Global.getUser().serverAddress))
			.authority(Global.getUser().serverAddress)
			.path("ws/torsadex.asmx")
			.appendPath("DownloadBinaryImage");
		
		// An empty file name, project id or GUI id gives a null URI and an error log. The GUI id
		// only gates this check; the query always sends the nullValue constant as guiId.
		if (!TextUtils.isEmpty(serverFileName) && !TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(guiId)) 
		{
			b.appendQueryParameter(widthParam, "" + this.requestedWidth);
			b.appendQueryParameter(heightParam, "" + this.requestedHeight);
			b.appendQueryParameter("tokenId", Global.getUser().token);
			b.appendQueryParameter("secret", Global.getUser().secret);
			b.appendQueryParameter("fileName", serverFileName);
			b.appendQueryParameter("projectId", projectId);
			b.appendQueryParameter("guiId", nullValue);
			b.appendQueryParameter(scaleParam, scaleValue);
			if (Debugger.scopeEnabled("serverdebug")) {
				b.appendQueryParameter(DEBUG, DEBUGPARAM);
			}

			url = b.toString();
		} else {
			Debugger.e(this, "ERROR - could not make URL for iamge");
		}
		return url;
	}
	
	public void updateDimensions(int width, int height) {
		// If either dimension is larger, both are replaced, so the other can shrink: 100x200
		// updated with 150x50 becomes 150x50. Equal or smaller pairs leave the URI unchanged.
		if (width > this.requestedWidth || height > this.requestedHeight) {
			this.requestedWidth = width;
			this.requestedHeight = height;

			this.downloadUri = buildUri();
		}
	}
}
