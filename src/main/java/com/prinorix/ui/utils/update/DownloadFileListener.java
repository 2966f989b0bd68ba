/*
 * Download callback that receives one of the three result codes and the percent progress.
 */
package com.prinorix.ui.utils.update;

public interface DownloadFileListener {
	public static final int DOWNLOAD_ERROR = -1;
	public static final int DOWNLOAD_NOT_AVAIL_SPACE = 0;
	public static final int DOWNLOAD_OK = 1;

	public void onPostExecute(int result);

	public void onProgressUpdate(int progress);
}
