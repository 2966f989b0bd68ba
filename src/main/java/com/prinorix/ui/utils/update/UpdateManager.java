/*
 * Asks the server whether a newer build exists and tells each waiting UpdateManagerListener once.
 * checkUpdate registers the listener and sends a request whose callbacks run on the main thread.
 * Every outcome ends in handleResponse, which finds this app's entry in the JSON "apps" array,
 * stores it in UpdateAvailable and notifies the listeners. The listeners are dropped after each
 * notification, so each one must register again for the next check.
 */
package com.prinorix.ui.utils.update;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.network.UriBuilder;
import com.prinorix.web.TemplateRequest;

import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class UpdateManager {

	private static final String KEY_UPDATE_ARRAYS = "apps";
	private static final String KEY_UPDATE_VERSION = "version";
	private static final String KEY_UPDATE_TYPE = "type";
	private static final String KEY_UPDATE_TITLE = "title";
	private static final String KEY_UPDATE_LINK = "link";

	private static final UpdateManager INSTANCE = new UpdateManager();
	private final UriBuilder uriBuilder;

	private ArrayList<UpdateManagerListener> mUMListeners = new ArrayList<>(3);
	/**
	 * Errors and lost connections are passed on as null, so listeners still receive a false
	 * result.
	 */
	private final TemplateRequest managerRequestUpdate = new TemplateRequest() {
		@Override
		public void responseOk() {
			handleResponse(responseString);
		}

		@Override
		public void responseError(int code) {
			handleResponse(null);
		}

		@Override
		public void responseNoConnect() {
			handleResponse(null);
		}
	};

	private UpdateManager() {
		uriBuilder = new UriBuilder(App.graph().apiClient().getNetworkRequestProvider(), App.graph()
				.requestExecutor());
	}

	public static UpdateManager getInstance() {
		return INSTANCE;
	}

	public void checkUpdate(UpdateManagerListener updateManagerListener) {
		if (updateManagerListener != null) {
			// make sure we add a new listener if same does not exist already
			if (mUMListeners.indexOf(updateManagerListener) == -1) {
				mUMListeners.add(updateManagerListener);
			}

			managerRequestUpdate.request(URI.create(uriBuilder.buildUpdateUrl()), true, new Handler(Looper.getMainLooper()));
		}
	}

	private void handleResponse(String response) {
		if (!TextUtils.isEmpty(response)) {
			UpdateAvailable updateAvailable = UpdateAvailable.getInstance();
			try {
				JSONObject jsonObjectCheck = new JSONObject(response);
				JSONArray jsonArrayApps = jsonObjectCheck.getJSONArray(KEY_UPDATE_ARRAYS);
				// Only the entry whose title matches this string, ignoring case, is used; if no
				// entry matches, the loop ends and the listeners get false.
				String myPartner = "Android_Android";

				for (int i = 0; i < jsonArrayApps.length(); i++) {
					JSONObject jsonObjectPartner = jsonArrayApps.getJSONObject(i);
					String titlePartner = jsonObjectPartner.getString(KEY_UPDATE_TITLE);
					if (myPartner.equalsIgnoreCase(titlePartner)) {
						Timber.d("Partner: %s", myPartner);
						float newVersion = Float.valueOf(jsonObjectPartner.getString(KEY_UPDATE_VERSION));
						float currentVersion = Float.valueOf(App.getAppVersionName());
						Timber.d("New Version: %s", newVersion);
						Timber.d("Current Version: %s", currentVersion);
						String typeUpdate = jsonObjectPartner.getString(KEY_UPDATE_TYPE);
						Timber.d("Update Type: %s", typeUpdate);
						String linkUpdate = jsonObjectPartner.getString(KEY_UPDATE_LINK);
						// The record is stored even when no update is offered, so
						// UpdateAvailable.isInstalled reflects the latest answer.
						updateAvailable.setNewState(typeUpdate, newVersion, currentVersion, linkUpdate);
						// The update is considered available if newVersion>currentVersion and it is not an initial release
						if (newVersion > currentVersion && !TextUtils.equals(UpdateAvailable.VALUE_TYPE_IR, typeUpdate) ) {
							sendMsgToListeners(true);
						} else {
							sendMsgToListeners(false);
						}
						return;
					}
				}
			} catch (Exception e) {
				// A missing key, a non-numeric version or malformed JSON ends up here and falls
				// through to a false notification.
				Timber.e(e);
			}
		}

		sendMsgToListeners(false);
	}

	private void sendMsgToListeners(boolean isAvailable) {
		for (int i = 0; i < mUMListeners.size(); i++) {
			UpdateManagerListener listener = mUMListeners.get(i);
			listener.receiveUpdate(isAvailable);
		}
		// Each registration gets exactly one callback, and emptying the list means later checks
		// notify only listeners registered after this point.
		mUMListeners.clear();
	}

}
