package com.prinorix.ui.utils.adapter;

import android.os.AsyncTask;

import com.prinorix.R;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.ui.utils.StorageManager;
import com.prinorix.web.RequestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Downloads params[0] into a temp file named params[1] under the "videotemp" cache directory, then
 * moves it to the "video" directory when the byte count matches the reported length.
 */
public class DownloadFileAsync extends AsyncTask<String, Integer, String> {
	boolean isDownloading;

	public static final String DOWNLOAD_NOT_AVAIL_DOWNLOAD = "NOT_AVAIL_DOWNLOAD";
	public static final String DOWNLOAD_NOT_AVAIL_SPACE = "NOT_AVAIL_SPACE";

	private DownloadFileAsyncListner downloadFileAsyncListner;
	private int totalFileSize = -1;
	private int downloadedFileSize = 0;

	private InputStream inputStream;
	private FileOutputStream fileOutput;
	private File tempFile;

	public DownloadFileAsync(DownloadFileAsyncListner downloadFileAsyncListner) {
		if (downloadFileAsyncListner == null) {
			throw new NullPointerException("DownloadFileAsyncListner should not be NULL");
		}

		this.downloadFileAsyncListner = downloadFileAsyncListner;
	}

	@Override
	protected void onPreExecute() {
		downloadFileAsyncListner.onPreExecute();
		isDownloading = true;
	}

	@Override
	protected String doInBackground(String... params) {
		// Offline returns null before any file is touched, so the listener sees the same result as
		// a failed download.
		if (!RequestHelper.isOnline())
			return null;

		String filename = null;
		boolean reachedEnd = false;
		try {
			String urlString = params[0];
			filename = params[1];

			URLConnection connection = new URL(urlString).openConnection();
			connection.connect();
			// -1 when the server sends no length; the size checks then pass, and the file is
			// kept only if the stream is read to its end.
			totalFileSize = connection.getContentLength();

			// create a File object for the output file
			File outputDir = StorageManager.getIndividualCacheDirectory("videotemp");
			long availableSpace = StorageManager.freeMemory(outputDir.getAbsolutePath());

			//check zero file size --> "Not Avaiable to download this file."
			if (totalFileSize == 0)
				return DOWNLOAD_NOT_AVAIL_DOWNLOAD;

			//check free memory --> "Not Available Space."
			if(totalFileSize > availableSpace)
				return DOWNLOAD_NOT_AVAIL_SPACE;

			// An empty progress call tells onProgressUpdate to report the start with the total
			// size instead of a percentage.
			publishProgress();

			tempFile = new File(outputDir, filename);

			// now attempt to open the file for writing
			fileOutput = new FileOutputStream(tempFile);
			inputStream = connection.getInputStream();
			byte[] buffer = new byte[1024];

			// Clearing isDownloading stops the loop after the current chunk; the short byte count
			// then makes the temp file get deleted.
			while (isDownloading) {
				int read = inputStream.read(buffer);
				if (read <= 0) {
					reachedEnd = true;
					break;
				}

				fileOutput.write(buffer, 0, read);
				downloadedFileSize += read;
				publishProgress(downloadedFileSize, totalFileSize);
			}

			fileOutput.flush();
		} catch (Exception e) {
			HashMap<String, String> eventParams = new HashMap<>();
			eventParams.put("error", e.getMessage() != null ? e.getMessage() : "Unknown");
			AnalyticsManager.logEvent(R.string.event_download_failure, eventParams);
		}

		// Streams are closed before the rename so the file is complete on disk.
		try {
			if (fileOutput != null) {
				fileOutput.close();
			}
		} catch (IOException e) {
		}

		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
		}

		// With an unknown length the file is kept once the stream reached its end; also true when
		// the first read failed with both at zero.
		if (downloadedFileSize == totalFileSize || (totalFileSize == -1 && reachedEnd)) {
			File permanentFile = new File(StorageManager.getIndividualCacheDirectory("video"), filename);
			tempFile.renameTo(permanentFile);
			return permanentFile.getAbsolutePath();
		} else {
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// No values means the start signal sent before the first chunk.
		if (progress.length == 0) {
			downloadFileAsyncListner.onStartDownload(totalFileSize);
		} else {
			downloadFileAsyncListner.onProgressUpdate(progress);
		}
	}

	@Override
	protected void onPostExecute(String filePath) {
		isDownloading = false;
		downloadFileAsyncListner.onPostExecute(filePath);
	}

	public interface DownloadFileAsyncListner {
		void onPreExecute();

		void onStartDownload(int totalFileSize);

		void onProgressUpdate(Integer... progress);

		void onPostExecute(String filePath);
	}
}
