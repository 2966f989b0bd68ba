/*
 * Builds non-cancelable alert dialogs, each with a centred custom title and message: a warning
 * before leaving through an external link, a notice that external links are unavailable, and a
 * configurable error. Each builder does nothing when the activity is null or finishing, so no
 * window is shown for an activity that is going away. Button clicks are passed to a DialogListener
 * that is held only weakly. If that listener has been garbage collected, a click does nothing
 * beyond closing the dialog.
 */
package com.prinorix.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.prinorix.R;

import java.lang.ref.WeakReference;

public abstract class DialogFactory {
    /**
     * Called from the dialogs' button handlers with the clicked dialog and the AlertDialog button
     * constant.
     */
    public interface DialogListener {
        void onDialogPositiveButtonClick(DialogInterface dialogInterface, int i);
        void onDialogNegativeButtonClick(DialogInterface dialogInterface, int i);
    }

    public static final void createDialogExternalLinkWarning(Activity activity, DialogListener callback) {
        if (activity != null && !activity.isFinishing()) {
            // The float setTextSize uses scaled pixels, so the title is 23 sp and the message 18
            // sp; padding is 10 raw pixels, not dp.
            TextView title = new TextView(activity);
            title.setText(R.string.hey);
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextSize((float) 23);
            TextView info = new TextView(activity);
            info.setText(R.string.leaving_app);
            info.setPadding(10, 10, 10, 10);
            info.setGravity(Gravity.CENTER);
            info.setTextSize((float) 18);
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setCustomTitle(title);
            dialog.setView(info);
            // The weak reference keeps the dialog from holding the listener alive; when get()
            // returns null, the callback is simply skipped.
            final WeakReference<DialogListener> finalCallback = new WeakReference<DialogListener>(callback);
            dialog.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (finalCallback != null) {
                        DialogListener listener = finalCallback.get();
                        if (listener != null) {
                            listener.onDialogPositiveButtonClick(dialog, which);
                        }
                    }
                }
            });
            // Cancel notifies the listener first and then cancels the dialog explicitly; the
            // positive button relies on AlertDialog dismissing itself after the click.
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (finalCallback != null) {
                        DialogListener listener = finalCallback.get();
                        if (listener != null) {
                            listener.onDialogNegativeButtonClick(dialog, which);
                        }
                    }
                    dialog.cancel();
                }
            });
            // Back presses and outside touches cannot close the dialog, so the user must choose a
            // button.
            dialog.setCancelable(false);
            dialog.create().show();
        }
    }

    /**
     * Only an OK button, with no listener; it just cancels the dialog.
     */
    public static final void createDialogExternalLinkNotAvailable(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            TextView title = new TextView(activity);
            title.setText(R.string.not_premium_title);
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextSize((float) 23);
            TextView info = new TextView(activity);
            info.setText(R.string.external_disabled_alert);
            info.setPadding(10, 10, 10, 10);
            info.setGravity(Gravity.CENTER);
            info.setTextSize((float) 18);
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setCustomTitle(title);
            dialog.setView(info);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.setCancelable(false);
            dialog.create().show();
        }
    }

    /**
     * Title, message and button labels come from resource ids. A positive id of 0 falls back to
     * OK, and a negative id of 0 leaves that button out.
     */
    public static final void createDialogRadioError(Activity activity, int titleResId, int descriptionResId, int positiveButtonResId, int negativeButtonResId, DialogListener callback) {
        if (activity != null && !activity.isFinishing()) {
            TextView title = new TextView(activity);
            title.setText(titleResId);
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextSize((float) 23);
            TextView info = new TextView(activity);
            info.setText(descriptionResId);
            info.setPadding(10, 10, 10, 10);
            info.setGravity(Gravity.CENTER);
            info.setTextSize((float) 18);
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setCustomTitle(title);
            dialog.setView(info);
            if (positiveButtonResId == 0) {
                positiveButtonResId = R.string.ok;
            }
            // Same weak-listener handling as the link warning; a null callback is allowed, and
            // clicks then only close the dialog.
            final WeakReference<DialogListener> finalCallback = new WeakReference<DialogListener>(callback);
            dialog.setPositiveButton(positiveButtonResId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (finalCallback != null) {
                        DialogListener listener = finalCallback.get();
                        if (listener != null) {
                            listener.onDialogPositiveButtonClick(dialog, which);
                        }
                    }
                }
            });
            // The negative id only decides whether the button appears; its label is always
            // R.string.cancel.
            if (negativeButtonResId != 0) {
                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (finalCallback != null) {
                            DialogListener listener = finalCallback.get();
                            if (listener != null) {
                                listener.onDialogNegativeButtonClick(dialog, which);
                            }
                        }
                        dialog.cancel();
                    }
                });
            }
            dialog.setCancelable(false);
            dialog.create().show();
        }
    }
}
