/*
 * Starts one asynchronous GET per DownloadOrder through a single AsyncHttpClient shared by all
 * handlers, streaming each reply into the order's target file. Success and failure callbacks both
 * advance one counter, report progress, and collect any file that still exists on disk. When the
 * counter reaches the number of orders, the collected list and the flag given to execute go to the
 * listener.
 */
package no.torsadex.download;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.torsadex.Debugger;

import org.apache.http.Header;
import org.apache.http.conn.ConnectionPoolTimeoutException;

public class FileDownloadHandler {
	
	private int completedCount = 0;

	/**
	 * Created by the first constructor call and reused by every later instance, so cancelDownloads
	 * cancels requests from all handlers at once.
	 */
	static AsyncHttpClient httpClient;
	
	private DownloadOrder[] orders;
	private DownloadProgressListener progressListener;
	private Boolean completeFlag;
	/**
	 * Stays null until a callback sees an existing file, so onDownloadsComplete can receive null
	 * when no file survived.
	 */
	private List<File> downloadedFiles;

	public static void cancelDownloads() {
		httpClient.cancelAllRequests(true);
	}
	
	public FileDownloadHandler() {
		if (httpClient == null) {
            // Registers ConnectionPoolTimeoutException as retryable before the shared client is
            // built.
            AsyncHttpClient.allowRetryExceptionClass(ConnectionPoolTimeoutException.class);
			httpClient = new AsyncHttpClient();
		}
	}
	
	public interface DownloadProgressListener {
		void onDownloadsComplete(List<File> files, Boolean complete);
		void onDownloadProgress(int done, int totalCount);
	}
	
	/**
	 * With zero orders no request starts and no listener method is ever called. The synchronized
	 * block only covers issuing the requests; the callbacks run later, outside it.
	 */
	public void execute(final DownloadProgressListener listener, Boolean completeFlag, final DownloadOrder ... downloadOrders) {
		this.completeFlag = completeFlag;
		progressListener = listener;
		orders = downloadOrders;
		
		synchronized (this) {
			for (int i = 0; i < downloadOrders.length; i++) {
				final DownloadOrder order = downloadOrders[i];
				
				httpClient.get(order.downloadUri, new FileAsyncHttpResponseHandler(order.getTargetFile()) {

					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						// Counts finished requests, not successes: with 3 orders where one fails,
						// completion still fires at 3.
						completedCount++;
						
						if (progressListener != null)
						{
							progressListener.onDownloadProgress(completedCount, orders.length);
						}
						
						// Add file to successfully downloaded files
						if (file != null && file.exists()) {
							if (downloadedFiles == null) {
								downloadedFiles = new ArrayList<File>();
							}
							downloadedFiles.add(file);
						}
						
						// Equality rather than >= means completion is reported once, on the last
						// finishing request.
						if (progressListener != null && (completedCount == orders.length))
						{	
							progressListener.onDownloadsComplete(downloadedFiles, completeFlag);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable e, File file) {		
						// Credentials in the query are masked before logging
						String loggedUri = order.downloadUri == null ? null
								: order.downloadUri.replaceAll("(tokenId|secret)=[^&]*", "$1=***");
						// The number printed is the position in finishing order, not the index in
						// the orders array.
						Debugger.e("download", "Failed to save file " + (completedCount+1) + "/" + downloadOrders.length  + ", " + file.length() + " bytes, statusCode=" + statusCode + ", error " + e + " URI=" + loggedUri);					
						// Removes the partly written target file, so the existence check below
						// normally skips failed downloads.
						deleteTargetFile();
						
						completedCount++;
						
						if (progressListener != null) {
							progressListener.onDownloadProgress(completedCount, orders.length);
						}
						
						// Add file to downloaded files if it still exists
						if (file != null && file.exists()) {
							if (downloadedFiles == null) {
								downloadedFiles = new ArrayList<File>();
							}
							downloadedFiles.add(file);
						}
						
						if (progressListener != null && (completedCount == orders.length))
						{
							progressListener.onDownloadsComplete(downloadedFiles, completeFlag);
						}
					}
				});
			}
		}
	}
}
