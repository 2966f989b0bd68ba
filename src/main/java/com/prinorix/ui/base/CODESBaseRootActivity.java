/*
 * Root activity base that handles two flows: opting in to push notifications and checking for app
 * updates. onCreate must run before setupNotifications, because it caches whether push needs a
 * parent's email. With that flag on, an email is collected through dialogs and then the Firebase
 * token is fetched and passed to UpdateFCMTokenService. With the flag off, a placeholder value is
 * stored and the token is fetched straight away. The update flow checks, asks the user, downloads
 * with a managed progress dialog and installs. The progressDialog field created by onCreateDialog
 * is shared by both download listeners.
 */
package com.prinorix.ui.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.prinorix.R;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.notifications.UpdateFCMTokenService;
import com.prinorix.ui.BaseAppCompatActivity;
import com.prinorix.ui.utils.update.DownloadFileListener;
import com.prinorix.ui.utils.update.UpdateAvailable;
import com.prinorix.ui.utils.update.UpdateManager;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.web.RequestHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java8.util.Optional;

import timber.log.Timber;

public abstract class CODESBaseRootActivity extends BaseAppCompatActivity
        implements CODESIRootActivity, DownloadFileListener {

    /**
     * Id of the managed progress dialog, passed to showDialog and dismissDialog and matched in
     * onCreateDialog.
     */
    public static final int IDD_PROGRESS = 0;
    /**
     * Request code for the Play Services error dialog, so its result can be told apart in
     * onActivityResult.
     */
    public static final int PLAY_SERVICE_REQUEST_CODE = 9000;
    private ProgressDialog progressDialog;
    protected boolean pushRequireEmailEnabled;
    protected Optional<Theme> theme = ConfigurationManager.getTheme();
    protected Optional<Constants> constants = ConfigurationManager.getConstants();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when no constants are configured, which sends setupNotifications down
        // the no-email path.
        pushRequireEmailEnabled = constants.map(Constants::isPushRequireEmailEnabled).orElse(false);
    }

    protected void setupNotifications() {
        if (pushRequireEmailEnabled) {
            // On the very first launch the flag is only recorded and no dialog appears, so the
            // opt-in prompt first shows on the second launch.
            if (!SharedPreffUtils.isFirstLaunch()) {
                // A null address means the user has not decided yet. The three listeners store "",
                // ask for an email, or store null; null makes the prompt show again next launch,
                // while "" is neither null nor non-empty, so later launches skip both the prompt
                // and FCM.
                if (SharedPreffUtils.getParentEmailAddress() == null) {
                    // asks the user whether want to enable or not enable notification
                    DialogUtils.showNotificationDialog(this,
                        (dialog, which) -> SharedPreffUtils.setParentEmailAddress(""),
                        (dialog, which) -> requestParentsEmail(),
                        (dialog, which) -> SharedPreffUtils.setParentEmailAddress(null));
                } else if (!TextUtils.isEmpty(SharedPreffUtils.getParentEmailAddress())) {
                    // if notification is already enabled, starts FCM
                    startFCM();
                }
            } else {
                // set 'not first start' for the app
                SharedPreffUtils.firstLaunch();
            }
        } else {
            // A non-empty placeholder is stored so the email checks never prompt. FCM then starts
            // with no parent email.
            SharedPreffUtils.setParentEmailAddress("device_id");
            startFCM();
        }
    }

    private void startFCM() {
        if (!isDeviceSupportGooglePlayServices()) {
            return;
        }

        // The token request is asynchronous. A failed task or a null result is ignored, and no
        // retry is made.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    String refreshedToken = task.getResult().getToken();
                    // Save newest token
                    Timber.d("Received new token");
                    UpdateFCMTokenService.start(getApplicationContext(), refreshedToken);
                }
            });
    }

    private boolean isDeviceSupportGooglePlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS returns false. A user-recoverable status also shows
        // Google's own resolution dialog, and any other status is only logged.
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, this, PLAY_SERVICE_REQUEST_CODE).show();
            } else {
                Timber.e("This device is not supported");
            }
            return false;
        }
        return true;
    }

    private void requestParentsEmail() {
        DialogUtils.showAlertWithEditText(CODESBaseRootActivity.this,
            R.string.enter_parents_email, R.string._continue, R.string.cancel,
            new DialogUtils.OnETDialogClickListener() {
                @Override
                public void onClickOk(final String email) {
                    // An address that fails the platform email pattern shows a toast and opens a
                    // fresh prompt, so this repeats until a valid email is entered or the user
                    // cancels.
                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        SharedPreffUtils.setParentEmailAddress(email);
                        startFCM();
                    } else {
                        DialogUtils.showShortToast(CODESBaseRootActivity.this,
                            R.string.register_valid_email);
                        requestParentsEmail();
                    }
                }

                @Override
                public void onClickCancel() {
                    //Ignore.
                }
            });
    }

    public void checkUpdate() {
        // When offline no check is made at all, so no update dialog can appear.
        if (RequestHelper.isOnline()) {
            UpdateManager.getInstance().checkUpdate(available -> {
                if (available) {
                    final int updateType = UpdateAvailable.getInstance().getUpdateType();
                    // A routine update is not offered on the first launch. Any other value shows
                    // nothing.
                    switch (updateType) {
                        default:
                            break;
                        case UpdateAvailable.TYPE_RU:
                            if (!SharedPreffUtils.isFirstLaunch()) {
                                showUpdateAlert(R.string.alert_update_ru, false);
                            }
                            break;
                        case UpdateAvailable.TYPE_CU:
                            showUpdateAlert(R.string.alert_update_cu, true);
                            break;
                    }
                }
            });
        }
    }

    public void showUpdateAlert(int updateMsg, boolean criticalUpdate) {
        // The message is the resource text followed by the version, e.g. " (version 2.1)" when
        // getVersionUpdate returns 2.1.
        String updateDialogMsg = getResources().getString(updateMsg) + " (version " +
            UpdateAvailable.getInstance().getVersionUpdate() + ")";
        AlertDialog.Builder builder = new AlertDialog.Builder(CODESBaseRootActivity.this)
            .setTitle(R.string.title_alert_update)
            .setMessage(updateDialogMsg)
            .setPositiveButton(R.string.alert_update_yes, (dialog, which) -> {
                // The download starts before the progress dialog is shown. Progress reported
                // before it is showing is dropped by the isShowing check in the listener.
                onUpdateAccepted();
                dialog.dismiss();
                showDialog(IDD_PROGRESS);
            })
            .setNeutralButton(R.string.alert_update_not_now, (dialog, which) -> {
                dialog.dismiss();
                // Declining a critical update only closes the dialog. Declining a routine one also
                // shows the can_upgrade alert.
                if (!criticalUpdate) {
                    onUpdateCanceled();
                }
            });

        try {
            // The dialog is not cancelable, so the user must press one of the two buttons. Any
            // exception thrown while showing it is swallowed.
            if (!isFinishing()) {
                builder.setCancelable(false);
                builder.create().show();
            }
        } catch (Exception e) {
            //Ignore.
        }
    }

    private void onUpdateAccepted() {
        UpdateAvailable.getInstance().download(new DownloadFileListener() {
            @Override
            public void onProgressUpdate(int progress) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(progress);
                    // At 100 percent or more the bar is reset to 0 before being dismissed, so a
                    // later reuse of the cached dialog starts empty.
                    if (progress >= 100) {
                        progressDialog.setProgress(0);
                        dismissDialog(IDD_PROGRESS);
                    }
                }
            }

            @Override
            public void onPostExecute(int result) {
                // Only result 1 installs. For any result the activity then finishes, e.g. a result
                // of 0 closes the screen with no install.
                if (result == 1) {
                    UpdateAvailable.getInstance().install(CODESBaseRootActivity.this);
                }
                CODESBaseRootActivity.this.finish();
            }
        });
    }

    private void onUpdateCanceled() {
        DialogUtils.showAlert(this, R.string.can_upgrade);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are cached by the Activity, so this runs on the first showDialog for an
        // id and assigns progressDialog. Any other id returns null.
        switch (id) {
            case IDD_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.loading));
                return progressDialog;

            default:
                return null;
        }
    }

    /**
     * Listener for the download started by installUpdate. Unlike the listener in onUpdateAccepted,
     * it dismisses the dialog at 100 without resetting the bar.
     */
    @Override
    public void onProgressUpdate(int progress) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(progress);
            if (progress >= 100) {
                dismissDialog(IDD_PROGRESS);
            }
        }
    }

    @Override
    public void onPostExecute(int result) {
        // Installs with this activity as context, whatever result is passed, and leaves the
        // activity running.
        UpdateAvailable.getInstance().install(this);
    }

    public void installUpdate() {
        // Here the progress dialog is shown before the download starts, so the first progress
        // callbacks can update it.
        showDialog(IDD_PROGRESS);
        UpdateAvailable.getInstance().download(this);
    }

}
