/*
 * Shows a video ad on a playback screen and connects it to open measurement. Once the ads service
 * is bound, initContent or attachContent gives it the PlayerView. The pause CheckBox, the Enter
 * key and incoming calls all toggle play and pause through one listener. Control sizes follow the
 * parent fragment's video size format. startOMSDKSession builds one measurement session from the
 * current VAST's verification extensions and a bundled JS service script. It stores the session
 * and its ad and media events on the ContentManager singleton, where the pause and resume handler
 * later reads them.
 */
package com.prinorix.playback.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.VAST;
import com.prinorix.helpers.json.JSONArray;
import com.prinorix.helpers.json.JSONException;
import com.prinorix.helpers.json.JSONObject;
import com.prinorix.manager.ContentManager;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;
import com.google.android.exoplayer2.ui.PlayerView;
import com.iab.omid.library.otteratv.adsession.AdEvents;
import com.iab.omid.library.otteratv.adsession.AdSession;
import com.iab.omid.library.otteratv.adsession.AdSessionConfiguration;
import com.iab.omid.library.otteratv.adsession.AdSessionContext;
import com.iab.omid.library.otteratv.adsession.CreativeType;
import com.iab.omid.library.otteratv.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.otteratv.adsession.ImpressionType;
import com.iab.omid.library.otteratv.adsession.Owner;
import com.iab.omid.library.otteratv.adsession.Partner;
import com.iab.omid.library.otteratv.adsession.VerificationScriptResource;
import com.iab.omid.library.otteratv.adsession.media.MediaEvents;
import com.iab.omid.library.otteratv.adsession.media.PlayerState;
import com.iab.omid.library.otteratv.adsession.media.Position;
import com.iab.omid.library.otteratv.adsession.media.VastProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AdsVideoFragment extends AdsBaseFragment {

    /**
     * These are set in onViewCreated. The player view is given to the ads service and also
     * registered as the measured ad view, so both steps need the view to exist first.
     */
    private PlayerView videoPlayerView;
    private CheckBox pauseCheckBox;
    private View titleLayout;

    public static AdsVideoFragment newInstance() {
        return new AdsVideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ads_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        videoPlayerView = view.findViewById(R.id.adsVideoView);
        pauseCheckBox = view.findViewById(R.id.btnPause);
        titleLayout = view.findViewById(R.id.rlTitle);
        // Every change of the box's state, whether from a tap, setChecked or performClick, goes
        // through playPauseCue, so the checked state acts as the pause switch.
        pauseCheckBox.setOnCheckedChangeListener((cb, selected) -> playPauseCue(cb, selected));
        pauseCheckBox.setVisibility(View.VISIBLE);
        CODESViewUtils.applyPressedEffect(pauseCheckBox);

        // Sizing runs once here after the views exist, and again on each updateUi.
        updateDimensions();
    }

    /**
     * It pauses only when the box became checked and a cue is actually playing. Every other change
     * resumes and shows the pause icon, including checking the box while nothing plays. Nothing
     * happens until the service is bound, so an early toggle changes only the box. The matching
     * media event is sent only when a session has stored its events on ContentManager.
     */
    private void playPauseCue(CompoundButton pauseCueButton, boolean selected) {
        if (bound) {
            if (selected && adsService.isCuePlaying()) {
                pauseCueButton.setBackgroundResource(R.drawable.play_button);
                adsService.pauseAds();

                // The player is already paused when the event is sent. An IllegalStateException
                // from the event is caught and ignored, so the player and icon changes stand.
                try {
                    if (ContentManager.getInstance().omidMediaEvents != null) {
                        ContentManager.getInstance().omidMediaEvents.pause();
                        Timber.d("OMSDK - Pause");
                    }
                } catch (IllegalStateException e) { }
            } else {
                pauseCueButton.setBackgroundResource(R.drawable.pause_button);
                adsService.resumeAds();

                try {
                    if (ContentManager.getInstance().omidMediaEvents != null) {
                        ContentManager.getInstance().omidMediaEvents.resume();
                        Timber.d("OMSDK - Resume");
                    }
                } catch (IllegalStateException e) { }
            }
        }
    }

    @Override
    void pauseByCall() {
        // On an unchecked box, performClick checks it and fires playPauseCue with selected true.
        // An already checked box is left alone, so a call never flips a paused ad back to playing.
        if (!pauseCheckBox.isChecked()) {
            pauseCheckBox.performClick();
        }
    }

    @Override
    void resumeAfterCall() {

    }

    /**
     * Format 0 gives the title bar the title_bar_height dimen and the pause box a 45dp square.
     * Format 1 gives 30dp for both. Any other value uses the dimen height and 60dp. The box gets
     * targetWidth on both sides, so it stays square. A null parentFragment returns at once, and an
     * empty one skips sizing.
     */
    private void updateDimensions() {
        if (parentFragment == null) return;
        parentFragment.ifPresent(fragment -> {
            int targetHeight;
            int targetWidth;

            if (fragment.getVideoSizeFormat() == 0) {
                targetHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
                targetWidth = Utils.convertDpToPixels(45);
            } else if (fragment.getVideoSizeFormat() == 1) {
                targetHeight = Utils.convertDpToPixels(30);
                targetWidth = Utils.convertDpToPixels(30);
            } else {
                targetHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
                targetWidth = Utils.convertDpToPixels(60);
            }

            if (titleLayout != null) {
                titleLayout.getLayoutParams().height = targetHeight;
            }

            if (pauseCheckBox != null) {
                pauseCheckBox.getLayoutParams().width = targetWidth;
                pauseCheckBox.getLayoutParams().height = targetWidth;
            }
        });
    }

    @Override
    protected void attachContent() {
        // attachContent is used for a cue that is already playing. It only points the service at
        // this view and does not open the ad again.
        if (bound && adsService != null) {
            adsService.setAdsPlayerView(videoPlayerView);
        }
        videoPlayerView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void initContent() {
        // Without a view, the player view field would not be set yet, so setup waits.
        if (getView() == null)
            return;

        updateUi();

        // openAdsVideo starts the ad in this view. It is skipped if the service is not bound yet,
        // while the UI is still updated above.
        if (bound && adsService != null) {
            adsService.openAdsVideo(videoPlayerView);
        }
    }

    @Override
    public void updateUi() {
        super.updateUi();

        // The timer starts only while no cue is playing.
        if (adsService != null && !adsService.isCuePlaying()) {
            adsService.startTimer();
        }

        updateDimensions();

    }

    @Override
    public void onPause() {
        // The timer is stopped only when the service is bound; updateUi starts it again.
        if (bound && adsService != null) {
            adsService.stopTimer();
        }
        super.onPause();
    }

    @Override
    protected boolean onKeyEnterPressed() {
        // Flipping the checked state fires the same listener as a tap, so Enter toggles between
        // pause and resume. The method always returns true.
        pauseCheckBox.setChecked(!pauseCheckBox.isChecked());
        return true;
    }

    /*******************
     * OMSDK Start
     ******************/

    @Override
    protected void startOMSDKSession() {
        // After the parent's setup, this builds at most one session. It returns early when
        // ContentManager is missing, OMSDK is off, a session is already stored, or no VAST is
        // current.
        super.startOMSDKSession();

        if (ContentManager.getInstance() == null) {
            return;
        }

        if (!ContentManager.getInstance().omsdkEnabled) {
            return;
        }

        // The session lives on the ContentManager singleton, so it is shared across fragment
        // instances, and a second call keeps the first session.
        if (ContentManager.getInstance().omidSession != null) {
            Timber.d("OMSDK - Session Already Exists");
            return;
        }

        VAST currentVAST = ContentManager.getInstance().getCurrentVAST();

        if (currentVAST == null) {
            Timber.d("OMSDK - Invalid Current VAST");
            return;
        }

        // The list starts empty, so a VAST with no matching extension yields no verifications, and
        // the method returns later with no resources.
        JSONArray jsonAdVerifications = new JSONArray();
        JSONArray extensions;
        JSONObject jsonExtension;
        // mExtensions is parsed as a JSON array string. An extension counts when its type equals
        // AdVerifications, ignoring case, and it holds an AdVerifications object with a
        // Verification entry. A non-empty array is used as it is, and a single object is wrapped
        // in a one-element array. An empty array is ignored. Each match replaces the one before
        // it, so the last matching extension wins.
        if (currentVAST != null &&
                currentVAST.mExtensions != null &&
                currentVAST.mExtensions.length() > 0) try {
                extensions = new JSONArray(currentVAST.mExtensions);
                for (int i = 0; i < extensions.length(); i++) {
                    if (extensions.get(i) == null || (!(extensions.get(i) instanceof JSONObject))) {
                        continue;
                    }
                    jsonExtension = (JSONObject) extensions.get(i);
                    if (jsonExtension.has("type") &&
                            jsonExtension.get("type") != null &&
                            ((String) jsonExtension.get("type")).equalsIgnoreCase("AdVerifications") &&
                            jsonExtension.has("AdVerifications") &&
                            jsonExtension.get("AdVerifications") != null &&
                            (jsonExtension.get("AdVerifications") instanceof JSONObject) &&
                            ((JSONObject) jsonExtension.get("AdVerifications")).has("Verification") &&
                            ((JSONObject) jsonExtension.get("AdVerifications")).get("Verification") != null) {
                        if (((JSONObject) jsonExtension.get("AdVerifications")).get("Verification") instanceof JSONArray &&
                                ((JSONArray)((JSONObject) jsonExtension.get("AdVerifications")).get("Verification")).length() > 0) {
                            jsonAdVerifications = (JSONArray)((JSONObject) jsonExtension.get("AdVerifications")).get("Verification");
                        } else if (((JSONObject) jsonExtension.get("AdVerifications")).get("Verification") instanceof JSONObject) {
                            jsonAdVerifications = new JSONArray();
                            jsonAdVerifications.put(((JSONObject) jsonExtension.get("AdVerifications")).get("Verification"));
                        }
                    }
                }

            } catch (JSONException ex) {
                // A parse error is logged, and setup goes on with whatever list had been chosen
                // before the error.
                Timber.e("Error Parsing VAST Extensions JSON %s", ex.getMessage());
            }
        // The bundled OMID JS service script is read from assets line by line. readLine drops line
        // terminators, so the lines are joined with no separators.
        StringBuilder contents = new StringBuilder();
        try {
            InputStream is = getActivity().getAssets().open("omsdk-v1.js");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                contents.append(nextLine);
            }
            reader.close();
            String omsdkJsServiceContent = contents.toString();

            // An empty asset means there is no service script, so no session is made.
            if (omsdkJsServiceContent == null || omsdkJsServiceContent.length() == 0) {
                Timber.d("OMSDK - Invalid OMID JS Service");
                return;
            }

            List<VerificationScriptResource> scriptResources = new ArrayList<>();
            JSONObject jsonObject;
            String vendorKey = "";
            VerificationScriptResource verificationScriptResource;
            // Each verification needs a JavaScriptResource content string, which is used as the
            // script URL; entries without one are skipped. Vendor and VerificationParameters fall
            // back to empty strings. The with-parameters form is used only when both are
            // non-empty. For example, a vendor with no parameters gets the URL-only resource.
            for (int i = 0; i < jsonAdVerifications.length(); i++) {
                Object verification = jsonAdVerifications.get(i);
                if (!(verification instanceof JSONObject)) {
                    continue;
                }
                jsonObject = (JSONObject) verification;
                vendorKey = (jsonObject.has("vendor") &&
                        jsonObject.get("vendor") != null &&
                        jsonObject.get("vendor") instanceof String)
                        ? (String) jsonObject.get("vendor")
                        : "";
                String verificationJSURL = (jsonObject.has("JavaScriptResource") &&
                        jsonObject.get("JavaScriptResource") != null &&
                        jsonObject.get("JavaScriptResource") instanceof JSONObject &&
                        ((JSONObject) jsonObject.get("JavaScriptResource")).has("content") &&
                        ((JSONObject) jsonObject.get("JavaScriptResource")).get("content") != null &&
                        ((JSONObject) jsonObject.get("JavaScriptResource")).get("content") instanceof String)
                        ? (String) ((JSONObject) jsonObject.get("JavaScriptResource")).get("content")
                        : null;
                String verificationParameters = (jsonObject.has("VerificationParameters") &&
                        jsonObject.get("VerificationParameters") != null &&
                        jsonObject.get("VerificationParameters") instanceof String)
                        ? (String) jsonObject.get("VerificationParameters")
                        : "";
                verificationScriptResource = null;
                if (verificationJSURL != null) {
                    // A malformed URL throws MalformedURLException, which is an IOException. It
                    // leaves the loop and ends setup through the outer catch, so one bad URL drops
                    // all verifications.
                    URL url = new URL(verificationJSURL);
                    if (vendorKey.length() > 0 && verificationParameters.length() > 0) {
                        verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, verificationParameters);
                    } else {
                        verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url);
                    }
                }
                if (verificationScriptResource != null) {
                    scriptResources.add(verificationScriptResource);
                }
            }


            // With no verification script there is nothing to measure, so no session is created.
            if (scriptResources.size() == 0) {
                Timber.d("OMSDK - No Verification Resources");
                return;
            }


            ContentManager.getInstance();
            Partner partner = Partner.createPartner("SamplePartner", App.getAppVersionName());

            if (partner == null) {
                Timber.d("OMSDK - Invalid Partner");
                return;
            }

            AdSessionContext context;

            // This builds a native context from the partner, the script text and the collected
            // resources. A rejected argument prints the stack trace and abandons setup.
            try {
                context = AdSessionContext.createNativeAdSessionContext(
                        partner,
                        omsdkJsServiceContent,
                        scriptResources,
                        null,
                        ""
                );

                if (context == null) {
                    Timber.d("OMSDK - Invalid Context");
                    return;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }

            try {
                // The creative is video, the impression counts when rendering begins, and native
                // code owns both the impression and the media events.
                AdSessionConfiguration configuration = AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.VIDEO,
                        ImpressionType.BEGIN_TO_RENDER,
                        Owner.NATIVE,
                        Owner.NATIVE,
                        false
                );

                if (configuration == null) {
                    Timber.d("OMSDK - Invalid Config");
                    return;
                }

                // The session is stored on ContentManager at once. Later calls therefore see it
                // and return early, even if a step below returns before the session starts.
                ContentManager.getInstance().omidSession = AdSession.createAdSession(
                        configuration,
                        context
                );

                if (ContentManager.getInstance().omidSession == null) {
                    Timber.d("OMSDK - Invalid Session");
                }
                if (videoPlayerView == null) {
                    Timber.d("OMSDK - Invalid Ad Player View");
                }

                // The player view is the measured ad view. Each overlay below is declared a
                // friendly obstruction inside its own try, so one rejected view does not stop the
                // rest.
                ContentManager.getInstance().omidSession.registerAdView(videoPlayerView);
                if (titleView != null) {
                    try {
                        ContentManager.getInstance().omidSession.addFriendlyObstruction(
                                titleView,
                                FriendlyObstructionPurpose.OTHER,
                                "Ad Title"
                        );
                    } catch (IllegalArgumentException e) {
                        // Log error
                        e.printStackTrace();
                    }
                }
                if (timerView != null) {
                    try {
                        ContentManager.getInstance().omidSession.addFriendlyObstruction(
                                timerView,
                                FriendlyObstructionPurpose.OTHER,
                                "Ad Countdown"
                        );
                    } catch (IllegalArgumentException e) {
                        // Log error
                        e.printStackTrace();
                    }
                }
                if (btnLearnMore != null) {
                    try {
                        ContentManager.getInstance().omidSession.addFriendlyObstruction(
                                btnLearnMore,
                                FriendlyObstructionPurpose.OTHER,
                                "Ad Click Button"
                        );
                    } catch (IllegalArgumentException e) {
                        // Log error
                        e.printStackTrace();
                    }
                }
                if (btnWhyAds != null) {
                    try {
                        ContentManager.getInstance().omidSession.addFriendlyObstruction(
                                btnWhyAds,
                                FriendlyObstructionPurpose.OTHER,
                                "Ad Upgrade Text"
                        );
                    } catch (IllegalArgumentException e) {
                        // Log error
                        e.printStackTrace();
                    }
                }
                if (btnCancel != null) {
                    try {
                        ContentManager.getInstance().omidSession.addFriendlyObstruction(
                                btnCancel,
                                FriendlyObstructionPurpose.CLOSE_AD,
                                "Play Pause Ad Button"
                        );
                    } catch (IllegalArgumentException e) {
                        // Log error
                        e.printStackTrace();
                    }
                }
                if (pauseCheckBox != null) {
                    try {
                        ContentManager.getInstance().omidSession.addFriendlyObstruction(
                                pauseCheckBox,
                                FriendlyObstructionPurpose.VIDEO_CONTROLS,
                                "Close Ad Button"
                        );
                    } catch (IllegalArgumentException e) {
                        // Log error
                        e.printStackTrace();
                    }
                }

                // Define the Ad Events that we want to create
                // publish from our player.
                ContentManager.getInstance().omidAdEvents = AdEvents.createAdEvents(ContentManager.getInstance().omidSession);
                if (ContentManager.getInstance().omidAdEvents == null) {
                    Timber.d("OMSDK - Invalid Ad Events");
                    return;
                }

                // Create Media Events that we want to create
                // publish from our player.
                ContentManager.getInstance().omidMediaEvents = MediaEvents.createMediaEvents(ContentManager.getInstance().omidSession);
                if (ContentManager.getInstance().omidMediaEvents == null) {
                    Timber.d("OMSDK - Invalid Media Events");
                    return;
                }

                // start() comes after both event objects exist. By now the shared omidMediaEvents
                // is set, so playPauseCue can report pause and resume to this session.
                ContentManager.getInstance().omidSession.start();

                // Pre-roll is the default. Only the exact strings mid_roll and post_roll change
                // it, so a null or any other position reports pre-roll.
                Position position = Position.PREROLL;
                if ("mid_roll".equals(currentVAST.mPosition)) {
                    position = Position.MIDROLL;
                } else if ("post_roll".equals(currentVAST.mPosition)) {
                    position = Position.POSTROLL;
                }
                Timber.d("OMSDK - Session Started with Position: " + position.toString());
                // Ad is loaded and display properties are available.
                // Notify the start of the impression.
                // loaded() is called before impressionOccurred().
                VastProperties vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(
                        true,
                        position
                );
                if (vastProperties == null) {
                    Timber.d("OMSDK - Invalid VAST Properties");
                    return;
                }

                ContentManager.getInstance().omidAdEvents.loaded(vastProperties);

                // Notify the Ad Events that is on the screen.
                ContentManager.getInstance().omidAdEvents.impressionOccurred();


                Timber.d("OMSDK - Impression");

                // Ad has started.
                // Set player volume and playback state and notify AdEvents
                float duration = 30;
                // Duration is in seconds and defaults to 30. An hh:mm:ss string sums its parts,
                // and a part that is not numeric counts as zero: 00:01:30 gives 0*3600 + 1*60 + 30
                // = 90. A string with a colon but not three parts, such as 01:30, keeps 30. A
                // plain number such as 15.5 is used directly.
                if (currentVAST.mDuration != null) {
                    if (currentVAST.mDuration.indexOf(":") > -1) {
                        String[] nums = currentVAST.mDuration.split(":");
                        if (nums.length == 3) {
                            float hours = (nums[0] != null && Common.isNumeric(nums[0])) ? Float.valueOf(nums[0]) : 0;
                            float minutes = (nums[1] != null && Common.isNumeric(nums[1])) ? Float.valueOf(nums[1]) : 0;
                            float seconds = (nums[2] != null && Common.isNumeric(nums[2])) ? Float.valueOf(nums[2]) : 0;
                            duration = (hours * 3600) + (minutes * 60) + seconds;
                        }
                    } else if (Common.isNumeric(currentVAST.mDuration)) {
                        duration = Float.valueOf(currentVAST.mDuration);
                    }
                }

                // A total of zero or less, such as 00:00:00, skips the start event. Volume is
                // reported as 1.
                if (duration > 0) {
                    ContentManager.getInstance().omidMediaEvents.start(duration, 1f);
                    Timber.d("OMSDK - Start with Duration: " + String.valueOf(duration));
                }

                // The player state is reported as fullscreen whether or not start was sent.
                ContentManager.getInstance().omidMediaEvents.playerStateChange(PlayerState.FULLSCREEN);
                Timber.d("OMSDK - Fullscreen");

            } catch (IllegalArgumentException e) {
                // An argument or state error from the library stops the remaining steps. Anything
                // already stored on ContentManager stays there.
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }


        } catch (IOException ex) {
            // This is reached when the asset cannot be read or a verification URL is malformed.
            Timber.d("OMSDK - Invalid OMSDK JS File");
        }

    }

    /*******************
     * OMSDK End
     ******************/

}
