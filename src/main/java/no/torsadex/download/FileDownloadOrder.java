/*
 * Builds an order for a named file of the current user's preferred GUI, saved under the same name
 * in that GUI's directory.
 */
package no.torsadex.download;

import android.net.Uri;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.com.TorsadexWebServiceCom;

public class FileDownloadOrder extends DownloadOrder {
	
	public FileDownloadOrder(String fileName) {
		
		this.serverFileName = fileName;
		this.localFileName = serverFileName;
		this.directory = Global.getUser().getPreferredGui().getGuiDir();
		// The query carries the user's token, secret, current project and preferred GUI id; a
		// debug=1 parameter is added only when the "serverdebug" scope is enabled.
		Uri.Builder builder = new Uri.Builder()
			.scheme(TorsadexWebServiceCom.getWebServiceScheme(Global.getUser().serverAddress))
			.authority(Global.getUser().serverAddress)
			.path("ws/torsadex.asmx")
			.appendPath("DownloadBinaryFile")
			.appendQueryParameter("tokenId", Global.getUser().token)
			.appendQueryParameter("secret", Global.getUser().secret)
			.appendQueryParameter("projectId", Global.getUser().currentProjectId)
			.appendQueryParameter("guiId", Global.getUser().getPreferredGui().id)
			.appendQueryParameter("fileName", serverFileName);
		if (Debugger.scopeEnabled("serverdebug")) {
			builder.appendQueryParameter(DEBUG, DEBUGPARAM);
		}
		downloadUri = builder.toString();
	}	
}
