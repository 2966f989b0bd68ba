/*
 * Builds and shows the app's toasts, snackbars, alert dialogs and bottom sheets through static
 * helpers, so callers pass a context, resource ids or strings, and optional callbacks instead of
 * assembling dialogs themselves. Most helpers return early on a null host, and many alerts are
 * built non-cancelable so that only their buttons close them. The comment and post sheets inflate
 * a layout and show or hide each option from the item's permission list. Their rows route clicks
 * to an Optional listener before dismissing. Choice dialogs use a bottom sheet of hand-built
 * TextViews on phones and an adapter-backed AlertDialog on TV, and both hand the chosen ChoiceItem
 * to the same listener type.
 */
package com.prinorix.utils;

import static com.prinorix.utils.CODESViewUtils.applyPressedEffect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.app.Common.PostPermissions;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.Post;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import java8.util.Optional;

import timber.log.Timber;

/**
 * Utility class for dialog related methods.
 */

public class DialogUtils {

    public final static String OPTION_RESTART_VIDEO = "restart_video";
    public final static String OPTION_CAPTIONS_AND_AUDIO = "captions_and_audio";
    public final static String OPTION_CATCH_UP = "catch_up";
    public final static String OPTION_CAPTIONS = "captions";
    public final static String OPTION_AUDIO = "audio";
    public final static String OPTION_REMOVE_FROM_FAVORITES = "remove_from_favorites";
    public final static String OPTION_ADD_TO_FAVORITES = "add_to_favorites";
    public final static String OPTION_NEXT = "next";
    public final static String OPTION_PREVIOUS = "previous";
    public final static String OPTION_CANCEL = "cancel";

    /**
     * Short and long variants differ only in the Toast duration constant; the int overloads take a
     * string resource id, which Toast.makeText resolves itself.
     */
    public static void showShortToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showShortToast(Context context, int message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, int message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showLongToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    /**
     * A null context shows nothing; otherwise the toast is pinned to the screen centre with zero
     * offsets and its text is centred before it is shown.
     */
    private static void showToast(Context context, int message, int length) {
        if (context == null) {
            return;
        }
        final Toast toast = Toast.makeText(context, message, length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        centerTextInsideToast(toast);
        toast.show();
    }

    /**
     * Same steps as the resource-id overload, but with literal text.
     */
    private static void showToast(Context context, String message, int length) {
        if (context == null) {
            return;
        }
        final Toast toast = Toast.makeText(context, message, length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        centerTextInsideToast(toast);
        toast.show();
    }

    // Allows to keep a single line toast and center multiline messages with the text too
    private static void centerTextInsideToast(Toast toast) {
        // Walks from the toast view to its first child TextView with every step guarded, so a null
        // view, a view that is not a ViewGroup, an empty group or a first child that is not a
        // TextView all leave the toast unchanged instead of throwing.
        Optional.ofNullable(toast.getView())
                .filter(view -> view instanceof ViewGroup)
                .map(view -> (ViewGroup) view)
                .filter(viewGroup -> viewGroup.getChildCount()>0)
                .map(viewGroup -> viewGroup.getChildAt(0))
                .filter(view -> view instanceof TextView)
                .map(view -> (TextView) view)
                .ifPresent(textView -> textView.setGravity(Gravity.CENTER));
    }

    /**
     * Shows a snackbar anchored to the view whose action opens this app's system details screen,
     * where a denied permission can be granted; a null view or a view without a context shows
     * nothing.
     */
    public static void showPermissionDeniedMessage(View view, int messageResId) {
        if (view == null) {
            return;
        }
        final Context context = view.getContext();
        if (context == null) {
            return;
        }
        // The later setDuration(3000) replaces the LENGTH_LONG given here, so the bar stays for
        // 3000 milliseconds.
        Snackbar.make(view, messageResId, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings, view1 -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package-scheme URI built from the app's own package name tells the
                    // settings screen which app's details to open; the context was captured from
                    // the view before the snackbar was made.
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                })
                .setActionTextColor(Color.WHITE)
                .setDuration(3000)
                .show();
    }

    /**
     * Shows only a title, taken from the message resource, with an OK button; being
     * non-cancelable, back presses and outside taps do not close it, only OK does.
     */
    public static void showAlert(Activity activity, int messageResId) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(messageResId);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel());
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Show a simple alert dialog with a "Ok" button.
     */
    public static void showAlert(Context context, String title, String message) {
        // The cast means the context must be an Activity; when that Activity is finishing, no
        // dialog is shown, because adding a window to a finishing Activity can fail.
        if (context != null && !((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            // A null message gives a title-only dialog.
            if (message != null) {
                builder.setMessage(message);
            }
            builder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel());
            builder.setCancelable(false);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Same as the String-title variant, but the title comes from a resource id.
     */
    public static void showAlert(Context context, int title, String message) {
        if (context != null && !((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            if (message != null) {
                builder.setMessage(message);
            }
            builder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel());
            builder.setCancelable(false);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public static void showAlert(Context context, int title, String message,
                                 final DialogInterface.OnClickListener okClickListener) {
        if (context != null && !((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            if (message != null) {
                builder.setMessage(message);
            }
            // The caller's listener runs first and the dialog is cancelled afterwards, so the
            // listener still sees the dialog open; a null listener just closes it.
            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                if (okClickListener != null) {
                    okClickListener.onClick(dialog, id);
                }
                dialog.cancel();
            });
            builder.setCancelable(false);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Show an info alert that will have an "Ok" button that executes the define callback.
     */
    public static void showMessageAlert(Context context, int message,
                                        final DialogInterface.OnClickListener okClickListener) {
        // Message-only variant with no title; the same Activity cast and finishing check apply.
        if (context != null && !((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                if (okClickListener != null) {
                    okClickListener.onClick(dialog, id);
                }
                dialog.cancel();
            });
            builder.setCancelable(false);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Both title and message are resource ids here, so a message is always set.
     */
    public static void showAlert(Context context, int title, int message) {
        if (context != null && !((Activity) context).isFinishing()) {

            // Uses the AppCompat light dialog theme explicitly instead of the host's default
            // dialog theme.
            AlertDialog alert = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                    .setCancelable(false)
                    .create();
            alert.show();
        }
    }

    /**
     * Every text argument is a resource id and any listener may be null; AlertDialog closes itself
     * after any button click, so a null listener just closes it. AlertDialog places each button by
     * its role, not by the order of these setter calls.
     */
    public static void showAlert(Activity activity, int title, int message,
                                 int positiveText, DialogInterface.OnClickListener positiveButtonListener,
                                 int neutralText, DialogInterface.OnClickListener neutralButtonListener,
                                 int negativeText, DialogInterface.OnClickListener negativeButtonListener) {
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog).setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeText, negativeButtonListener)
                .setNeutralButton(neutralText, neutralButtonListener)
                .setPositiveButton(positiveText, positiveButtonListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Callbacks for the comment overflow sheet; both methods are generic with a Comment bound, and
     * showMoreDialog calls them with the Comment it was given.
     */
    public interface OnClickMoreListener {
        <T extends Comment> void onClickReport(T comment);

        <T extends Comment> void onClickDelete(T comment);
    }

    /**
     * Shows a a list that contains {@link Common.PostPermissions#REPORT} and
     * {@link Common.PostPermissions#DELETE} inside a modal dialog
     * with the given listener.
     */
    public static void showMoreDialog(final Context context, final Comment comment, final Optional<OnClickMoreListener> listenerOptional) {
        // A null comment only logs a warning and shows nothing.
        if (comment == null) {
            Timber.w("Post is empty");
            return;
        }
        // An empty permission list means no option could appear, so the sheet is skipped; the list
        // itself must be non-null because isEmpty is called on it.
        List<PostPermissions> permissions = comment.getPermissionsList();
        if (permissions.isEmpty()) {
            Timber.w("Not allowed sharing, because empty list of permissions");
            return;
        }
        // Inflated with no parent because the BottomSheetDialog becomes the container once the
        // view is set as its content.
        final View contentView = LayoutInflater.from(context).inflate(R.layout.layout_more_dialog, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(contentView);

        View deleteView = contentView.findViewById(R.id.deleteView);
        // Delete needs both the DELETE permission and a logged-in user, so a signed-out user never
        // sees it even when the permission is present.
        if (permissions.contains(PostPermissions.DELETE)
                // Only logged-in users can delete
                && UserInfoLiveData.isLoggedIn()) {
            deleteView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.GONE);
        }
        View reportView = contentView.findViewById(R.id.reportView);
        // Report depends only on the REPORT permission; a non-empty list that holds neither flag
        // still opens the sheet, with both rows hidden.
        if (permissions.contains(PostPermissions.REPORT)) {
            reportView.setVisibility(View.VISIBLE);
        } else {
            reportView.setVisibility(View.GONE);
        }

        // Listeners are attached even to hidden rows, but a GONE view takes no clicks; with an
        // empty Optional a tap only dismisses the sheet.
        reportView.setOnClickListener(v -> {
            listenerOptional.ifPresent(listener -> listener.onClickReport(comment));
            dialog.dismiss();
        });
        deleteView.setOnClickListener(v -> {
            listenerOptional.ifPresent(listener -> listener.onClickDelete(comment));
            dialog.dismiss();
        });
        applyPressedEffect(reportView);
        applyPressedEffect(deleteView);
        dialog.show();
    }

    /**
     * Callbacks for the five options of the post share sheet, each receiving the post the sheet
     * was opened for.
     */
    public interface OnClickShareListener {
        void onClickRePost(Post post);

        void onClickCopyLink(Post post);

        void onClickShareByEmail(Post post);

        void onClickShareByMessage(Post post);

        void onClickShareByOther(Post post);
    }

    /**
     * Shows a a list of share options inside a modal dialog
     * with the given listener.
     */
    public static void showShareDialog(final Context context, final Post post, final Optional<OnClickShareListener> listenerOptional) {
        //For sharing, we need share_url
        if (post == null || TextUtils.isEmpty(post.getShareUrl())) {
            // TextUtils.isEmpty treats a null and an empty share URL alike, so either one, like a
            // null post, only logs a warning.
            Timber.w("Post is empty or share_url is missing");
            return;
        }

        // Empty permissions skip the sheet; the list must be non-null.
        List<PostPermissions> permissions = post.getPermissionsList();
        if (permissions.isEmpty()) {
            Timber.w("Not allowed sharing, because empty list of permissions");
            return;
        }

        final View contentView = LayoutInflater.from(context).inflate(R.layout.layout_share_dialog, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(contentView);


        View rePostView = contentView.findViewById(R.id.rePostView);
        // Re-post is governed by its own SHARE_ORIGINAL flag, separate from the SHARE flag that
        // gates the four link-based options below.
        if (permissions.contains(PostPermissions.SHARE_ORIGINAL)) {
            rePostView.setVisibility(View.VISIBLE);
        } else {
            rePostView.setVisibility(View.GONE);
        }


        View copyLinkView = contentView.findViewById(R.id.copyLinkView);
        View shareByEmailView = contentView.findViewById(R.id.shareByEmailView);
        View shareByMessageView = contentView.findViewById(R.id.shareByMessageView);
        View shareByOtherView = contentView.findViewById(R.id.shareByOtherView);
        // SHARE shows or hides copy link, email, message and other as one group; a list holding
        // neither flag opens a sheet with all five rows hidden.
        if (permissions.contains(PostPermissions.SHARE)) {
            copyLinkView.setVisibility(View.VISIBLE);
            shareByEmailView.setVisibility(View.VISIBLE);
            shareByMessageView.setVisibility(View.VISIBLE);
            shareByOtherView.setVisibility(View.VISIBLE);
        } else {
            copyLinkView.setVisibility(View.GONE);
            shareByEmailView.setVisibility(View.GONE);
            shareByMessageView.setVisibility(View.GONE);
            shareByOtherView.setVisibility(View.GONE);
        }

        // Each row calls its listener method while the sheet is still showing and then dismisses
        // it; with no listener, a tap only dismisses.
        rePostView.setOnClickListener(v -> {
            listenerOptional.ifPresent(listener -> listener.onClickRePost(post));
            dialog.dismiss();
        });
        applyPressedEffect(rePostView);
        copyLinkView.setOnClickListener(v -> {
            listenerOptional.ifPresent(listener -> listener.onClickCopyLink(post));
            dialog.dismiss();
        });
        applyPressedEffect(copyLinkView);
        shareByEmailView.setOnClickListener(v -> {
            listenerOptional.ifPresent(listener -> listener.onClickShareByEmail(post));
            dialog.dismiss();
        });
        applyPressedEffect(shareByEmailView);
        shareByMessageView.setOnClickListener(v -> {
            listenerOptional.ifPresent(listener -> listener.onClickShareByMessage(post));
            dialog.dismiss();
        });
        applyPressedEffect(shareByMessageView);
        shareByOtherView.setOnClickListener(v -> {
            listenerOptional.ifPresent(listener -> listener.onClickShareByOther(post));
            dialog.dismiss();
        });
        applyPressedEffect(shareByOtherView);
        dialog.show();
    }

    /**
     * There is no null or finishing check here, so the context must be able to host a window; null
     * listeners leave the buttons simply closing the dialog.
     */
    public static void showLoginAlert(Context context, int title, int message,
                                      DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.login_register, yesListener);
        builder.setNegativeButton(R.string.cancel, noListener);
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Displays a general alert which involves an event analysis.
     */
    public static void showLoginAlert(Context context, int message, int analyticEventId,
                                      final DialogInterface.OnClickListener okClickListener) {
        // The title is fixed to the hey string, and only the login button runs the caller's
        // listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(R.string.hey);
        builder.setPositiveButton(R.string.login_register, okClickListener);
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            // An event id of 0 means no analytics; any other id is logged with the labels Alert
            // and Cancel before the dialog is cancelled.
            if (analyticEventId != 0) {
                AnalyticsManager.logEvent(analyticEventId, "Alert", "Cancel");
            }
            dialog.cancel();
        });
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Three-way opt-out prompt with no null check on the activity: no-thanks is the negative
     * button, yes-continue the neutral one and ask-again-later the positive one, and AlertDialog
     * lays them out by those roles.
     */
    public static void showNotificationDialog(Activity activity, DialogInterface.OnClickListener noThanksButtonListener, DialogInterface.OnClickListener yesButtonListener, DialogInterface.OnClickListener askAgainLaterButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.hey);
        builder.setMessage(R.string.request_opt_out);
        builder.setNegativeButton(R.string.no_thanks, noThanksButtonListener);
        builder.setNeutralButton(R.string.yes_continue, yesButtonListener);
        builder.setPositiveButton(R.string.ask_again_later, askAgainLaterButtonListener);
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showParentalControlsAlert(Activity activity, int message) {
        if (activity == null) {
            return;
        }
        // 15 dp is converted to pixels once and used on all four sides of both text views, so the
        // spacing scales with screen density.
        int paddingDP = 15;
        int paddingPixel = Utils.convertDpToPixels(paddingDP);
        TextView titleTextView = new TextView(activity);
        titleTextView.setText(R.string.not_premium_title);
        titleTextView.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        titleTextView.setGravity(Gravity.CENTER);
        // setTextSize without a unit reads the value as scaled pixels, so 23 for the title and 18
        // for the message follow the user's font scale.
        float textSize = 23;
        titleTextView.setTextSize(textSize);
        titleTextView.setTextColor(Color.BLACK);

        TextView messageTextView = new TextView(activity);
        // A message of 0 means no id was given and falls back to the locked-access text; both
        // branches then set the text the same way.
        if (message == 0) {
            message = R.string.parentalcontrols_lockedaccess;
            messageTextView.setText(message);
        } else {
            messageTextView.setText(message);
        }
        messageTextView.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        messageTextView.setGravity(Gravity.CENTER);
        textSize = 18;
        messageTextView.setTextSize(textSize);
        messageTextView.setTextColor(Color.BLACK);

        // The null OK listener still closes the dialog, and this dialog is cancelable, so back or
        // an outside tap also close it.
        new AlertDialog.Builder(activity)
                .setCustomTitle(titleTextView)
                .setView(messageTextView)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Like the OK/Cancel alert below, but with caller-chosen button texts and the light alert
     * theme.
     */
    public static void showAlert(Activity activity, int title, int message,
                                 int positiveText, DialogInterface.OnClickListener positiveButtonListener, int negativeText,
                                 DialogInterface.OnClickListener noThanksButtonListener) {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.Theme_Light_Dialog_Alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveButtonListener);
        builder.setNegativeButton(negativeText, noThanksButtonListener);
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Displays an alert with an "Ok" and a "Cancel" button that execute the given callbacks.
     */
    public static void showOkAlert(Activity activity, int title, int message,
                                   DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener noThanksButtonListener) {
        // A null activity shows nothing; both listeners may be null, leaving the buttons just
        // closing the dialog.
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, positiveButtonListener);
        builder.setNegativeButton(R.string.cancel, noThanksButtonListener);
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Displays a simple alert with an EditText.
     */
    public static void showAlertWithEditText(Activity activity, int message,
                                             int positiveText, int negativeText, final OnETDialogClickListener callback) {
        if (activity == null) {
            return;
        }

        // Created up front so both button lambdas can read it; it becomes the dialog's whole
        // custom view.
        final EditText editText = new EditText(activity);

        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(editText)
                .setPositiveButton(positiveText, (dialog, which) -> {
                    if (callback != null) {
                        callback.onClickOk(editText.getText().toString());
                    }
                })
                .setNegativeButton(negativeText, (dialog, which) -> {
                    // Cancel cancels first and then reports onClickCancel; since the dialog is
                    // cancelable, back or an outside tap close it without calling either callback.
                    dialog.cancel();
                    if (callback != null) {
                        callback.onClickCancel();
                    }
                })
                .show();
    }

    public static void showShareAppDialog(final Activity activity, int titleRes, int hintRes,
                                          final OnETDialogClickListener textDialogClickCallback) {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(titleRes);

        // A single-line email field whose keyboard offers a Done action.
        final EditText editText = new EditText(activity);
        editText.setHint(hintRes);
        editText.setSingleLine();
        editText.requestFocus();
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        alert.setView(editText);

        alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            if (textDialogClickCallback != null) {
                textDialogClickCallback.onClickOk(editText.getText().toString());
            }
        });

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            dialog.cancel();
            if (textDialogClickCallback != null) {
                textDialogClickCallback.onClickCancel();
            }
        });

        // The dialog is created before the editor listener is set so that listener can dismiss it
        // directly.
        final AlertDialog dialog = alert.create();

        // Done or Go from the keyboard acts like OK: the text goes to onClickOk and the dialog is
        // dismissed. Returning false lets the system also run its default handling of the action.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                if (textDialogClickCallback != null) {
                    textDialogClickCallback.onClickOk(editText.getText().toString());
                }

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            return false;
        });

        dialog.show();
    }

    /**
     * Picks the TV or phone presenter with its matching title; both get the same items and
     * listener, and the listener is called without a null check, so it must be non-null.
     */
    public static <T> void showChoiceDialog(final Context context, final List<ChoiceItem<T>> items,
                                            final OnChoiceItemClickListener<T> listener) {
        @StringRes final int titleText;
        if (Common.isTV()) {
            titleText = R.string.dialog_options_title_tv;
        } else {
            titleText = R.string.dialog_options_title;
        }
        if (Common.isTV()) {
            showChoiceDialogTv(context, titleText, items, listener);
        } else {
            showChoiceDialogMobile(context, titleText, items, listener);
        }
    }

    private static <T> void showChoiceDialogMobile(final Context context, final int titleText, final List<ChoiceItem<T>> items,
                                                   final OnChoiceItemClickListener<T> listener) {
        // The dialog is handed to the content builder so each row can dismiss it after a tap.
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(getMobileChooseContentView(context, titleText, dialog, items, listener));
        dialog.show();
    }


    private static <T> LinearLayout getMobileChooseContentView(final Context context, final int titleText, final Dialog dialog, final List<ChoiceItem<T>> items,
                                                               final OnChoiceItemClickListener<T> listener) {
        // Column layout in which the title is child 0, followed by one row per item in list order.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setFocusable(false);
        // The title uses the error font's typeface and its size in density-independent pixels,
        // while the padding values are raw pixels.
        title.setTypeface(App.graph().fontManager().getErrorFont().getTypeFace());
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, App.graph().fontManager().getErrorFont().getSize());
        title.setText(titleText);
        title.setGravity(Gravity.CENTER);
        title.setPadding(20,10,20,10);
        linearLayout.addView(title);

        // Each row gets the primary font, 50-pixel vertical padding and pressed feedback; a tap
        // calls the listener with that item and then dismisses the sheet.
        for (final ChoiceItem<T> item : items) {
            TextView view = new TextView(context);
            view.setFocusable(true);
            view.setTypeface(App.graph().fontManager().getPrimaryFont().getTypeFace());
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, App.graph().fontManager().getPrimaryFont().getSize());
            view.setText(item.getText());
            view.setGravity(Gravity.CENTER);
            view.setPadding(20,50,20,50);
            applyPressedEffect(view);
            view.setOnClickListener(v -> {
                listener.onChoiceItemClick(item);
                dialog.dismiss();
            });
            linearLayout.addView(view);
        }
        // Child 0 always exists because the title is added first, so an empty item list still
        // yields a sheet holding just the title.
        linearLayout.getChildAt(0).requestFocus();
        return linearLayout;
    }

    private static <T> void showChoiceDialogTv(final Context context, final int titleText, final List<ChoiceItem<T>> items,
                                               final OnChoiceItemClickListener<T> listener) {
        // The theme's app colour, or black when no theme is present, becomes the highlight colour
        // for the rows.
        final int backgroundColor = ConfigurationManager.getTheme().map(Theme::getAppColor).orElse(Color.BLACK);
        final ChoiceAdapter<T> adapter = new ChoiceAdapter<>(context, items, backgroundColor);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Light_Dialog_Alert);
        builder.setTitle(titleText);
        builder.setCancelable(false);
        // which is the tapped row's position, and it matches the index in items because the
        // adapter is backed by the same list; as the dialog is not cancelable, picking an item is
        // the only way to close it.
        builder.setAdapter(adapter, (dialog, which) -> {
            listener.onChoiceItemClick(items.get(which));
            dialog.dismiss();
        }).show();
    }

    /** Android adapter that display the items of a choice dialog */
    private static class ChoiceAdapter<T> extends ArrayAdapter<ChoiceItem<T>>{

        /**
         * The same list handed to ArrayAdapter, kept so getView can read each item's text.
         */
        private final List<ChoiceItem<T>> items;
        private final int selectedBackgroundColor;

        ChoiceAdapter(final Context context, final List<ChoiceItem<T>> items, final int selectedBackgroundColor) {
            // Resource id 0 is passed because getView inflates its rows itself.
            super(context, 0, items);
            this.items = items;
            this.selectedBackgroundColor = selectedBackgroundColor;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
            // A non-null convertView is a row this adapter inflated earlier, so the cast to
            // TextView holds.
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                // Selectors are set only when a row is first inflated; a recycled row keeps them
                // and only gets new text. DrawableUtils builds the background from the theme
                // colour and white, and the text colour from white and black.
                textView.setBackground(DrawableUtils.makeColorDrawableSelector(selectedBackgroundColor, Color.WHITE));
                textView.setTextColor(DrawableUtils.makeColorSelector(Color.WHITE, Color.BLACK));
            }
            textView.setText(items.get(position).getText());

            return textView;
        }

    }

    /** Listener for the items of a choice dialog. */
    public interface OnChoiceItemClickListener<T> {
        /**
         * Called when a specific option is clicked.
         *
         * @param option the option item that was clicked
         */
        void onChoiceItemClick(ChoiceItem<T> option);
    }

    /**
     * Used by both EditText dialogs: onClickOk receives the field's text, and onClickCancel fires
     * only from the negative button.
     */
    public interface OnETDialogClickListener {
        void onClickOk(String text);

        void onClickCancel();
    }

}
