/*
 * Keeps one process-wide record of an available app update and drives its download and
 * installation. saveState writes the state through SharedPreffUtils, and loadLastState reads it
 * back when getInstance first creates the object. setNewState replaces the record after each
 * server check. download hands the link to DownloadFileAsync, reports percent progress and a
 * DownloadFileListener result code, and records the downloaded file, and install then opens the
 * system package installer on that file. mWasErrorUploadingInstall is raised before every download
 * or install attempt and is lowered only by a successful download or by setNewState.
 */
package com.prinorix.ui.utils.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.utils.StorageManager;
import com.prinorix.ui.utils.adapter.DownloadFileAsync;
import com.prinorix.utils.SharedPreffUtils;

import java.io.File;

/** 
 * 
 * This class must contain all data about new version of the application, and maintain the state of the update download and install. 
 *
 */
public class UpdateAvailable {

	/**
	 * Update-type strings from the server, which getUpdateType maps to the TYPE_ constants below.
	 */
	static final String VALUE_TYPE_RU = "routine update";
	static final String VALUE_TYPE_CU = "critical update";
	static final String VALUE_TYPE_IR = "initial release";

	public static final int TYPE_IR = 0;
	public static final int TYPE_RU = 1;
	public static final int TYPE_CU = 2;

	private static UpdateAvailable instance;

	private boolean isDownloading = false;
	private float mVersionUpdate;
	private String mTypeUpdate;
	private String mLinkUpdate;
	private File mPackageFile;
	private boolean mIsInstalled;
	private boolean mWasErrorUploadingInstall;

	private UpdateAvailable() {

	}

	public static UpdateAvailable getInstance() {

		if (instance == null) {
			synchronized (UpdateAvailable.class) {
				if (instance == null) {
					instance = new UpdateAvailable();
					// Restores the persisted fields once, when the singleton is first created.
					instance.loadLastState();
				}
			}
		}
		return instance;
	}

	public void setNewState(String typeUpdate, final float newVersion,
			final float currentVersion, final String path) {
		mTypeUpdate = typeUpdate;
		mVersionUpdate = newVersion;
		mLinkUpdate = path;
		// an initial release or a version not newer than the current one counts as installed
		mIsInstalled = VALUE_TYPE_IR.equals(typeUpdate)
				|| currentVersion >= newVersion;
		// Clears the error flag and the package file so that an earlier attempt does not carry
		// over into the new record.
		mWasErrorUploadingInstall = false;
		mPackageFile = null;
		saveState();
	}

	public int getUpdateType() {
		if (VALUE_TYPE_RU.equals(mTypeUpdate)) {
			return TYPE_RU;
		} else if (VALUE_TYPE_CU.equals(mTypeUpdate)) {
			return TYPE_CU;
		} else {
			// Any unrecognised type, including null, falls back to TYPE_IR.
			return TYPE_IR;
		}
	}

	public float getVersionUpdate() {
		return mVersionUpdate;
	}

	public void loadLastState() {
		mTypeUpdate = SharedPreffUtils.getUpdateType();
		mVersionUpdate = SharedPreffUtils.getUpdateVersion();
		mLinkUpdate = SharedPreffUtils.getUpdateLink();
		mWasErrorUploadingInstall = SharedPreffUtils.isUpdateWasError();
		mIsInstalled = SharedPreffUtils.isUpdateInstalled();
		// The cached APK name is the target with spaces replaced by underscores, followed by
		// "_Android.apk", so "My Target" gives "My_Target_Android.apk". The file is kept only if
		// it exists.
		String packageName = ConfigurationManager.getTarget()
				.replace(" ", "_")
				+ "_Android.apk";
		File packageFile = new File(StorageManager.getOwnCacheDirectory(
				App.getInstance(), "apk"), packageName);
		if (packageFile.exists()) {
			mPackageFile = packageFile;
		}
	}

	public void saveState() {
		// A missing package file is saved as an empty path.
		SharedPreffUtils.setUpdate(mTypeUpdate, mVersionUpdate, mLinkUpdate,
				mWasErrorUploadingInstall, mIsInstalled,
				mPackageFile != null ? mPackageFile.getAbsolutePath() : "");
	}

	public void download(final DownloadFileListener listener) {

		// Does nothing while a download is running or when no listener is given, and a null link
		// also makes the call a no-op.
		if (!isDownloading && listener != null) {

			if (mLinkUpdate != null) {

				DownloadFileAsync downloadFileAsync = new DownloadFileAsync(
						new DownloadFileAsync.DownloadFileAsyncListner() {

							int downloadedFileSize = 0;
							int totalFileSize = 0;

							@Override
							public void onStartDownload(int fullSize) {
							}

							@Override
							public void onProgressUpdate(Integer... values) {

								downloadedFileSize = values[0];
								int totalFileSize = values[1];
								this.totalFileSize = totalFileSize;

								if (totalFileSize > 0) {
									// The percentage is computed in long arithmetic so that large
									// byte counts cannot overflow an int; 512 of 2048 gives 25. A
									// total of zero or less reports 0.
									listener.onProgressUpdate((int) (100L
											* downloadedFileSize
											/ totalFileSize));
								} else {
									listener.onProgressUpdate(0);
								}
							}

							@Override
							public void onPreExecute() {

								isDownloading = true;
								// The error flag is saved as raised before the download starts, so
								// it stays set if the download fails or the process stops before
								// finishing.
								mWasErrorUploadingInstall = true;
								saveState();
							}

							@Override
							public void onPostExecute(String fileName) {

								listener.onProgressUpdate(100);

								// The code starts at DOWNLOAD_ERROR (-1). An empty name or
								// "NOT_AVAIL_DOWNLOAD" leaves it there, "NOT_AVAIL_SPACE" gives
								// DOWNLOAD_NOT_AVAIL_SPACE, and any other value is taken as the
								// path of the saved file.
								int resCode = -1;
								if (!TextUtils.isEmpty(fileName)
										&& !"NOT_AVAIL_DOWNLOAD"
												.equals(fileName)) {

									if ("NOT_AVAIL_SPACE".equals(fileName)) {
										resCode = DownloadFileListener.DOWNLOAD_NOT_AVAIL_SPACE;
									} else {
										mPackageFile = new File(fileName);
										resCode = DownloadFileListener.DOWNLOAD_OK;
									}
								}

								listener.onPostExecute(resCode);
								if (resCode == DownloadFileListener.DOWNLOAD_OK) {
									mWasErrorUploadingInstall = false;
									saveState();
								}
								// Cleared only after the listener has run, so a download started
								// from inside onPostExecute is ignored.
								isDownloading = false;
							}
						});
				downloadFileAsync.execute(new String[] { mLinkUpdate,
						"tg_update.apk" });
			}
		}
	}

	public void install(Context context) {

		if (mPackageFile != null && mPackageFile.exists()) {
			// The error flag is raised and saved before the hand-off to the installer, and nothing
			// in this method lowers it again.
			mWasErrorUploadingInstall = true;
			saveState();

			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("package:" + App.getInstance().getPackageName()));
			// setDataAndType replaces the package URI set by the constructor with the file URI and
			// the APK MIME type.
			intent.setDataAndType(Uri.fromFile(mPackageFile),
					"application/vnd.android.package-archive");
			// Needed because context may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public boolean isInstalled() {
		return mIsInstalled;
	}

}
