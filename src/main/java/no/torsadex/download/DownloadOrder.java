package no.torsadex.download;

import java.io.File;

/**
 * Holds values for the download orders for server attachments and icons
 */
public abstract class DownloadOrder {
	public String downloadUri;
	public String serverFileName;
	public String localFileName;
	public File directory;
	
	protected static final String DEBUG = "debug";
	protected static final String DEBUGPARAM = "1";
	
	public DownloadOrder() {
		directory = null;
	}
		
	public File getTargetFile() {
		return new File(directory, localFileName);
	}
}
