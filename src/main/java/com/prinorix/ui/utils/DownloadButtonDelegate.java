/*
 * Binds a download checkbox to a video and turns its check changes into download actions.
 * setUpDownloadsBtn reads the configured limit and switch, hides the box when downloads are off
 * and sets its initial state without triggering handlers. It then installs a listener that checks
 * login, the download limit and premium status in that order. chooseDownloadOption either starts
 * the download directly or opens a choice dialog whose pick comes back through a callback.
 */
package com.prinorix.ui.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.entity.defines.AssociationType;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.utils.ChoiceItem;
import com.prinorix.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.function.Consumer;

/**
 * Helper class to manage downloading capabilities
 */
public class DownloadButtonDelegate {
    @SuppressLint("DefaultLocale")
    public void setUpDownloadsBtn(final Context context, final Video video, final CheckBox downloadButton) {
        if (downloadButton == null) {
            return;
        }

        // Re-read on every setup. It falls back to 0 only when constants are absent, but in that
        // case the enabled check below also fails and the button is hidden.
        downloadsMax = constants.map(Constants::getDownloadMax).orElse(0F);
        if (!constants.map(Constants::isDownloadsEnabled).orElse(false)) {
            downloadButton.setVisibility(View.GONE);
            return;
        }

        if(video == null) {
            return;
        }

        // Captured once here. A logged-out tap reverts the box to this snapshot, not to a fresh
        // lookup.
        boolean alreadyLoadingDownload = App.graph().downloadsManager().isEpisodeDownloadedOrLoading(video.getPrimaryId());
        // setChecked fires any listener already on a reused checkbox. A listener set by an earlier
        // call on this delegate reads this same field and returns early, so restoring the state
        // starts or removes nothing.
        disableCheckListener = true;
        // A video with associations always starts unchecked, because its downloads are picked in a
        // dialog.
        downloadButton.setChecked(alreadyLoadingDownload && video.getAssociations().isEmpty());
        disableCheckListener = false;
            downloadButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(disableCheckListener) {
                    return;
                }

                AnalyticsManager.logEventWithUserState(R.string.event_selected_download);

                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    buttonView.setChecked(alreadyLoadingDownload);
                    showLoginAlert(context, R.string.download_notloggedin_description, R.string.event_download);
                } else if (isChecked) {
                    // The float limit is compared against the current count. With a limit of 5 and
                    // 5 downloads, 5 > 5 fails and the max-reached alert shows.
                    if (downloadsMax > App.graph().downloadsManager().getDownloadedEpisodes().size()) {
                        if (UserInfoLiveData.isPremiumUser()) {
                            // True means a choice dialog is open, so the box is unchecked and the
                            // pick decides. False means the download already started and the box
                            // stays checked.
                            if(chooseDownloadOption(context, video, selectedVideo -> {
                                // Null comes from the open-downloads entry that is added last to
                                // the choices.
                                if(selectedVideo == null) {
                                    RoutingManager.routeToNav("downloads");
                                } else {
                                    // A picked entry toggles: an item already downloaded or
                                    // loading is removed, and any other item is started.
                                    if(App.graph().downloadsManager().isEpisodeDownloadedOrLoading(selectedVideo.getPrimaryId())) {
                                        App.graph().downloadsManager().removeDownload(selectedVideo, () -> {});
                                    } else {
                                        App.graph().downloadsManager().startEpisodeDownload(selectedVideo);
                                        AnalyticsManager.logEvent(R.string.event_download_alert, "Alert", "Ok");
                                        showOpenDownloadsDialog(context);
                                    }

                                }
                            })) {
                                buttonView.setChecked(false);
                            }
                        } else {
                            buttonView.setChecked(false);
                            DialogUtils.showAlert(context, R.string.not_premium_title, R.string.download_premiumonly_description);
                        }
                    } else {
                        buttonView.setChecked(false);
                        AnalyticsManager.logEvent(R.string.event_download_alert, "Alert", "Max Video Reached");
                        DialogUtils.showAlert(context, R.string.download_maxtoons_title, R.string.download_maxtoons_description);
                    }
                } else {
                    App.graph().downloadsManager().removeDownload(video, () -> {
                    });
                }
            });

    }

    private void showLoginAlert(Context context, @StringRes int description, @StringRes int eventRes) {

        DialogUtils.showLoginAlert(context,description, eventRes, (dialogInterface, i) -> {
            AnalyticsManager.logEvent(eventRes, "Alert", "Login/Register");
            RoutingManager.routeToNav("loginregister");
        });
    }

    private void showOpenDownloadsDialog(Context context) {
        // The context is cast to Activity, so this needs an Activity context.
        DialogUtils.showAlert((Activity) context, R.string.download_adding_title, R.string.download_adding_description, R.string.ok, null, R.string.open_downloads, (dialog, which) -> RoutingManager.routeToNav("downloads"));
    }

    /**
     * Read once when the delegate is created. Setup maps over it, so missing configuration yields
     * defaults instead of failing.
     */
    @NonNull
    protected Optional<Constants> constants = ConfigurationManager.getConstants();

    private float downloadsMax;
    /**
     * Shared by every checkbox this delegate sets up. It is true only while the initial state is
     * being applied.
     */
    private boolean disableCheckListener = false;
    /**
     * Builds one entry per item, with the main video first, labelled remove or download plus its
     * type. Example: a video with two associations, only one having a suffix, gives two entries
     * plus open-downloads, so a dialog opens and the method returns true. If every association is
     * dropped, the lone entry leads to a direct download and false.
     */
    private boolean chooseDownloadOption(Context context, Video video, Consumer<Video> onSelect) {
        List<ChoiceItem<Video>> choices = new ArrayList<>();
        List<CODESContentObject> simpleChoices = new ArrayList<>();

        simpleChoices.add(video);
        simpleChoices.addAll(video.getAssociations());

        for(CODESContentObject c: simpleChoices) {
            String title = App.graph().downloadsManager().isEpisodeDownloadedOrLoading(c.getPrimaryId()) ? context.getString(R.string.remove):  context.getString(R.string.download);
            String type = null;
            if(c.getAssociationType() == null) {
                type = context.getString(R.string.video);
            } else {
                int res = AssociationType.getDownloadSuffix(c.getAssociationType());
                // A suffix of -1 leaves the type null, and the item is skipped below.
                if(res != -1) {
                    type = context.getString(res);
                }
            }
            if(type == null) {
                continue;
            }

            title = String.format(
                    "%s %s",
                    title,
                    type
            );

            // Each kept item must be a Video at runtime, or this cast throws.
            choices.add(new ChoiceItem<>(title, ((Video)c)));
        }

        if(choices.size() > 1) {
            choices.add(new ChoiceItem<>(context.getString(R.string.open_downloads), null));
            DialogUtils.showChoiceDialog(context,  choices, (ci) -> onSelect.accept(ci.getValue()));
            return true;
        } else {
            App.graph().downloadsManager().startEpisodeDownload(video);
            AnalyticsManager.logEvent(R.string.event_download_alert, "Alert", "Ok");
            showOpenDownloadsDialog(context);
            return false;
        }
    }
}
