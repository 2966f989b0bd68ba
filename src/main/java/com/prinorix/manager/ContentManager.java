/*
 * Loads the ad and interaction cues for the item that is playing and decides when the player shows
 * them. Cues arrive through the API client and are split into pre-roll, mid-roll (keyed by player
 * position divided by 10) and post-roll sets. The player then calls checkCues with its position or
 * a sentinel. Each due set goes through prepareCues, which fetches and parses VAST XML for ad
 * cues, following wrappers and moving on to later ad packages when one fails. checkPreparedCues
 * then filters the results and splits them into one cue per ad before the OnCuesListener is told
 * what to show. Also fires VAST tracking URLs, reports fill pingbacks, picks play-icon drawables
 * and sends queued poll votes one at a time.
 */
package com.prinorix.manager;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.VAST;
import com.prinorix.entity.Video;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.Loop;
import com.prinorix.entity.cues.ad.Ad;
import com.prinorix.entity.cues.ad.AdVast;
import com.prinorix.entity.cues.additional.PollSubmission;
import com.prinorix.entity.row.Gamification;
import com.prinorix.helpers.json.JSONArray;
import com.prinorix.helpers.json.JSONException;
import com.prinorix.helpers.json.JSONObject;
import com.prinorix.helpers.json.XML;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.ApiClient;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.connection.ConnectionType;
import com.prinorix.network.content.CueSetContent;
import com.prinorix.network.content.VoteContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.settings.DebugSettings;
import com.prinorix.video.PlaybackProgressTracker;
import com.prinorix.web.RequestHelper;
import com.iab.omid.library.otteratv.adsession.AdEvents;
import com.iab.omid.library.otteratv.adsession.AdSession;
import com.iab.omid.library.otteratv.adsession.media.MediaEvents;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

import java8.util.Objects;
import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Holds one playback's cue state in its fields: roll lists, roll flags, preparedCues and the
 * current VAST. The static helpers reach this state through getInstance(), which returns the
 * instance held by the App graph.
 */
@SuppressWarnings("unchecked")
public class ContentManager implements ApiClient.GeneralAsyncRequestReceiver {

    public static final String OMSDK_PARTNER = "Otteratv";
    public final static int REQUEST_CODE_ADS = 101;
    /**
     * Sentinel positions for checkCues: -1 asks for the pre-roll and -2 for the post-roll. Any
     * other value is treated as a real player position.
     */
    public static final long PRE_ROLL_POSITION = -1;
    public static final long POST_ROLL_POSITION = -2;
    /**
     * Request codes passed to sendGeneralAsyncRequest. Only REQUEST_CODE_VAST_TRACKING is matched
     * in this class's own receiver methods; VAST fetches use an anonymous receiver instead.
     */
    private final static int REQUEST_CODE_VAST_REQUEST = 102;
    private final static int REQUEST_CODE_VAST_TRACKING = 103;

    /**
     * Wrapped in Optional so that callers can use ifPresent; a null listener passed to a setter
     * becomes Optional.empty().
     */
    private Optional<OnCuesListener> onCuesListener = Optional.empty();
    private Optional<OnVASTListener> onVASTListener = Optional.empty();

    private int nextAdZone = 0;
    private VAST currentVAST = null;
    /**
     * The object whose cues were requested. processCues reads it to decide whether a resumed video
     * skips its pre-roll, then sets it back to null.
     */
    private CODESContentObject currentObjectForProcessingCues = null;
    private List<Cue> preRoll;
    /**
     * Keys are player positions divided by 10, so a cue keyed 12 covers positions 120 through 129.
     */
    private Map<Long, List<Cue>> midRoll;
    private List<Cue> postRoll;
    /**
     * These flags, not the list contents, decide whether checkPreRoll, checkMidRollByKey and
     * checkPostRoll do anything. processCues may clear a flag while its list still holds cues.
     */
    private boolean hasPreRoll = false;
    private boolean hasMidRoll = false;
    private boolean hasPostRoll = false;
    /**
     * Rebuilt for each prepareCues call and filled from the VAST parse callbacks. clearCues sets
     * it to null, so every writer checks for null first.
     */
    private List<Cue> preparedCues; // Contains the cue data with additional parsing done for ads
    /**
     * Starts true so tryCallComplete does nothing until processCues has loaded a non-empty cue set
     * and set this to false.
     */
    private boolean cuesCompleted = true;
    /**
     * Set to true whenever a cue response arrives, even one whose data could not be read.
     */
    private boolean isCuesLoaded = false;
    private boolean isCuesForVideo = false;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The last mid-roll key checked by checkCues. It stops the same 10-unit bucket from being
     * prepared again on every position update.
     */
    private long playerPositionKey = -1;
    /**
     * FIFO queue. onVoteCompleted drains it, so only one vote request is in flight at a time.
     */
    private Queue<PollSubmission> pollSubmissions = new LinkedList<>();

    // OMSDK
    public boolean omsdkEnabled = false;
    /**
     * Open Measurement session objects shared through the public fields.
     * handleCompleteTrackingEvent reads omidMediaEvents when an ad completes.
     */
    public AdSession omidSession = null;
    public AdEvents omidAdEvents = null;
    public MediaEvents omidMediaEvents = null;


    /**
     * Reports whether one VAST cue produced a playable parsed ad (true) or ended with no usable ad
     * after every package was tried (false).
     */
    interface OnVASTParseListener {
        void onCueParsed(boolean isAdReady);
    }

    /**
     * Receives the cue list once preparation is finished. Callers in this class always receive it
     * on the main thread through mainHandler.
     */
    interface OnCuesPrepareListener {
        void onCuesPrepared(List<Cue> cues);
    }

    /**
     * Callback for a parsed VAST ad. This class only sets and clears it, in onCuesResult.
     */
    public interface OnVASTListener {
        void onVastShowAd(Ad ad);
    }

    /**
     * Player-side callbacks. onShow* hand over filtered, expanded cues ready to present.
     * onPreRollCompleted, onMidRollSkipped and onAllCuesCompleted let playback continue when
     * nothing is shown.
     */
    public interface OnCuesListener {
        void onShowPreRoll(boolean canSkip, List<Cue> cues);

        void onShowMidRoll(List<Cue> cues);

        void onShowPostRoll(List<Cue> cues);

        void onAdShowingCompleted();

        void onAllCuesCompleted();

        void onAdClicked(Intent intent);

        void onAdShowingCanceled();

        void onMidRollSkipped();

        void onPreRollCompleted();
    }

    public ContentManager() {
    }


    // region Load cues associated with the currently playing object

    /**
     * Attempt to load the associated cues.
     *
     * @param listener the cue listener
     */
    public void loadCues(OnCuesListener listener, boolean isVideo) {
        // Resets the loaded flag and records whether the cue set belongs to a video. processCues
        // uses that flag to keep or drop mid-rolls and post-rolls.
        Timber.d("loadCues");

        /* dynamic data flags */
        isCuesLoaded = false;
        isCuesForVideo = isVideo;

        // The listener is stored before the debug check so that a test response fed into
        // onCuesLoaded still reaches it.
        onCuesListener = Optional.ofNullable(listener);

        /* checks for debugger override */
        if (DebugSettings.get().loadTestCueResponse(this::onCuesLoaded)) {
            return;
        }

        // Without a playing item, getCues is never called and no callback fires.
        PlayingContentLiveData.instance()
                .getItem()
                .ifPresent(this::getCues);
    }

    /**
     * Asks the API client for the cues of the given object. The response arrives asynchronously in
     * onCuesLoaded.
     */
    private void getCues(CODESContentObject object) {
        if (!RequestHelper.isOnline()) {
            // When offline, the pre-roll is reported as complete so playback starts without ads.
            // No cue state is changed.
            Optional.ofNullable(onCuesListener)
                    .ifPresent(listener -> listener.ifPresent(OnCuesListener::onPreRollCompleted));
            return;
        }

        // Kept for processCues, which needs the object type and its playback progress once the
        // response arrives.
        currentObjectForProcessingCues = object;

        // If the graph or its API client is missing, no request is sent and no callback follows.
        if (App.graph() != null && App.graph().apiClient() != null) {
            App.graph()
                    .apiClient()
                    .getCues(object.getId(), this::onCuesLoaded);
        }

    }

    /**
     * Response handler for getCues. A DataRequestException from getData is only logged, so failed
     * loads still reach the pre-roll check below.
     */
    private void onCuesLoaded(ResponseContainer<CueSetContent> response) {
        Timber.d("onCuesLoaded");

        // Set before parsing so that isCuesLoaded() reports true even when the data cannot be
        // read.
        isCuesLoaded = true;

        try {
            CueSetContent content = response.getData();
            processCues(content);
        } catch (
                DataRequestException e) {
            Timber.e(e);
        }

        // hasPreRoll still holds its earlier value if processCues did not run or returned early.
        // With no pre-roll, onPreRollCompleted lets the player start.
        if (onCuesListener != null) {
            onCuesListener.ifPresent(listener -> {
                if (!hasPreRoll) {
                    listener.onPreRollCompleted();
                }
            });
        }
    }

    /**
     * Copies the rolls from the response into the fields, applies the resume and non-video rules,
     * and starts the pre-roll check. Nothing happens when no listener is set.
     */
    private void processCues(CueSetContent content) {
        Timber.d("processCues");

        if (onCuesListener != null) {
            onCuesListener.ifPresent(listener -> {
                /* content body is empty - early exit */
                if (content.isEmpty()) {
                    // An empty response clears every roll and flag, so later checkCues calls find
                    // nothing to show.
                    removeCues();
                    listener.onAdShowingCompleted();
                    return;
                }

                CueSetContent.CueRolls cueRolls = content.getRolls();

                /* set roll references */
                preRoll = cueRolls.getPreRoll();
                // Mid-roll cues come already grouped by their position key, in the form that
                // checkCues and isNeedPausePlayer look up.
                midRoll = cueRolls.getMidRollMap();
                postRoll = cueRolls.getPostRoll();

                /* sets roll flags */
                hasPreRoll = cueRolls.hasPreRoll();
                hasMidRoll = cueRolls.hasMidRoll();
                hasPostRoll = cueRolls.hasPostRoll();

                /* determines if pre-roll cue is appropriate based on watch progress */
                Optional<Constants> constants = ConfigurationManager.getConstants();
                // The resume rule applies only when the configuration enables it. A missing
                // configuration counts as disabled.
                boolean shouldSkipPreRoll = constants
                        .map(Constants::isAdsSkipPrerollOnResumeEnabled)
                        .orElse(false);

                if (shouldSkipPreRoll)
                    if (ObjectType.VIDEO.isTypeFor(currentObjectForProcessingCues))
                        if (PlaybackProgressTracker.getPlaybackProgress((Video) currentObjectForProcessingCues) > 0) {
                            /* If attempting to resume video playback, delete the pre-roll cue */
                            preRoll.clear();
                            // Clearing both the list and the flag makes checkPreRoll go straight
                            // to mid-roll and post-roll handling for a resumed video.
                            hasPreRoll = false;
                        }

                // The object is needed only for the resume check above, so the reference is
                // dropped here.
                currentObjectForProcessingCues = null;

                /* if roll set belongs to an object other than video clear midroll and postroll data */
                if (!isCuesForVideo) {
                    // Only the flags are cleared; the mid-roll map stays, so isNeedPausePlayer and
                    // getLoopCuesStream can still see its entries.
                    hasMidRoll = false;
                    hasPostRoll = false;
                }

                /* checks if request was successful, but no roll data found */
                cuesCompleted = !hasPreRoll && !hasMidRoll && !hasPostRoll;
                // cuesCompleted becomes false only when at least one roll remains. That arms
                // tryCallComplete for the end of the sequence.
                if (cuesCompleted) {
                    listener.onAdShowingCompleted();
                    return;
                }

                /* initiate playback sequence */
                getInstance().checkPreRoll();
            });
        }
    }

    // endregion


    // region Prepare cues for processing

    /**
     * Attempts to perform initialization of the cues before presenting them.
     */
    private void prepareCues(String rollType, List<Cue> cues, OnCuesPrepareListener listener) {
        /* if list length is 0 pass finish with no pre-processing */
        if (cues == null || cues.isEmpty()) {
            // Posted, not called directly, so the listener always runs on the main thread, as in
            // the asynchronous VAST paths. The list may be null here.
            mainHandler.post(() -> listener.onCuesPrepared(cues));
            return;
        }

        /* drop cues with no iterations left and decrement the iteration count of the rest */
        List<Cue> queueItems = StreamSupport
                .stream(new ArrayList<>(cues))
                .filter(cue -> cue.getIterations() != 0)
                .map(cue -> {
                    // A cue with 0 iterations left is dropped by the filter. The others are
                    // decremented, so a cue starting at 1 is shown now and filtered out next time.
                    cue.decrementNumIteration();
                    return cue;
                }).collect(Collectors.toList());

        // A fresh list for this round. The VAST callbacks and parseVASTDict add to it until
        // adPrepared finds it holds enough entries.
        preparedCues = new ArrayList<>();

        /* determine if any cues need further processing before presentation */
        boolean hasVast = false;
        for (Cue cue : queueItems) {
            // VAST loads are started for each ad cue in turn, and their callbacks can arrive in
            // any order.
            if (cue != null && cue.isVAST()) {
                hasVast = true;
                // Every VAST cue reports back through adPrepared. The prepared list is only
                // delivered once it holds at least as many cues as queueItems, meaning every
                // non-VAST cue and every VAST cue, parsed or failed, has been added.
                loadVASTAdForAdZone(rollType, cue, success -> {
                    if (!success && preparedCues != null && !preparedCues.contains(cue)) {
                        preparedCues.add(cue);
                    }
                    adPrepared(queueItems, listener);
                });
            } else if (preparedCues != null) {
                // Non-VAST cues are added at once, so adPrepared counts them toward the total it
                // waits for.
                preparedCues.add(cue);
            }
        }

        /* finish up if no vast processing was required */
        if (!hasVast) {
            // With no VAST cue, every cue was added synchronously above and the list can be
            // delivered straight away.
            mainHandler.post(() -> listener.onCuesPrepared(preparedCues));
        }
    }

    /**
     * Runs after each VAST cue reports back. When nothing was prepared, it delivers the raw
     * queueItems instead. Example: with one plain cue and two VAST cues, it delivers only after
     * the second VAST callback, once preparedCues holds three entries.
     */
    private void adPrepared(List<Cue> queueItems, OnCuesPrepareListener listener) {
        mainHandler.post(() -> {
            boolean isPreparationComplete = false;
            // An empty or cleared prepared list falls back to the raw queued cues.
            // checkPreparedCues later drops any VAST cue among them that has no parsed ad.
            if (preparedCues == null || preparedCues.isEmpty()) {
                listener.onCuesPrepared(queueItems);
                return;
            }

            // Size is compared, not contents. Example: two queued cues and two prepared entries
            // complete the round.
            if (preparedCues != null && preparedCues.size() >= queueItems.size())
                isPreparationComplete = true;

            if (isPreparationComplete)
                listener.onCuesPrepared(preparedCues);
        });
    }

    // endregion


    // region Cue execution handlers

    /**
     * Checks for pre, mid, and post-roll cues.
     *
     * @param playerPosition media player position
     */
    public synchronized void checkCues(long playerPosition) {
        // Synchronized so that position updates from different threads do not interleave the
        // playerPositionKey check and update.
        Timber.v("checkCues: %s", playerPosition);

        /* tries to get pre or post roll cue */
        if (playerPosition == PRE_ROLL_POSITION) {
            checkPreRoll();
        } else if (playerPosition == POST_ROLL_POSITION) {
            checkPostRoll();
        }

        /* converts the position to a mid-roll key and gets midroll cues */
        else if (playerPositionKey != (playerPosition / 10)) {
            // Integer division maps positions 120 through 129 to key 12. The key is stored after
            // the check, so each bucket is checked once until the position enters another bucket.
            checkMidRollByKey(playerPosition / 10);
            playerPositionKey = playerPosition / 10;
        }
    }

    /**
     * Handle pre-roll cue.
     */
    private void checkPreRoll() {
        // Called from processCues at the start, and from checkCues with PRE_ROLL_POSITION.
        Timber.d("checkPreRoll");

        /* if no pre-roll ads skipping to midroll and postroll */
        if (!hasPreRoll) {
            /* check for complete status */
            if (!hasMidRoll && !hasPostRoll) {
                // With no rolls at all, this is the only place the sequence completes.
                // tryCallComplete makes sure it happens once.
                tryCallComplete();
            }

            return;
        }

        // The pre-roll is sent with canSkip set to true. If every cue is filtered out, the player
        // is told the pre-roll is complete instead.
        if (preRoll.size() > 0) {
            // prepareCues copies the list before streaming it, so the clear() that follows does
            // not remove the cues being prepared.
            prepareCues("pre_roll", preRoll, preparedCues -> onCuesListener.ifPresent(listener -> {
                List<Cue> cues = checkPreparedCues(preparedCues);
                if (!cues.isEmpty()) {
                    listener.onShowPreRoll(true, cues);
                } else {
                    listener.onPreRollCompleted();
                }
            }));

            // Cleared at once, so a second call finds an empty list, turns off hasPreRoll and
            // reports completion.
            preRoll.clear();
        } else if (preRoll == null || preRoll.isEmpty()) {
            // Reached when hasPreRoll is still true but the list is already empty.
            hasPreRoll = false;
            Timber.d("All Pre-Roll Completed");
            onCuesListener.ifPresent(OnCuesListener::onPreRollCompleted);
        }
    }

    /**
     * Checks if the position results in a midroll reached event.
     *
     * @param playerPosition player position
     * @return results indicating if a midroll cue met the hit
     */
    public boolean isNeedPausePlayer(long playerPosition) {
        // Returns true when the position's bucket has a blocking cue. Position 0 always returns
        // false so that loading a video never pauses it.
        boolean isPause = false;

        /* prevent checker from occurring on video load */
        if (playerPosition != 0L && midRoll != null) {
            /* divide position by 10 */
            List<Cue> cues = midRoll.get(playerPosition / 10);
            // Async cues and cues with 0 iterations left do not pause playback. Example: position
            // 125 looks up key 12 and pauses only if one of its cues is synchronous with
            // iterations other than 0.
            isPause = cues != null && StreamSupport.stream(cues)
                    .filter(cue -> !cue.isAsync() && cue.getIterations() != 0)
                    .count()
                    > 0;
        }

        return isPause;
    }

    /**
     * @param position mid-roll key (player position divided by 10).
     */
    private void checkMidRollByKey(long position) {
        // With no mid-rolls and no post-roll left, the sequence completes here.
        if (!hasMidRoll) {
            /* check for complete status */
            if (!hasPostRoll) {
                tryCallComplete();
            }

            return;
        }

        // Any key with no entry in the map, or an empty entry, prepares nothing.
        List<Cue> cues = midRoll.get(position);
        // Cues from the bucket are prepared and shown through onShowMidRoll. If filtering leaves
        // none, the player is told through onMidRollSkipped.
        if (cues != null && !cues.isEmpty())
            prepareCues("mid_roll", cues, preparedCues -> onCuesListener.ifPresent(listener -> {
                List<Cue> vastAds = checkPreparedCues(preparedCues);
                if (!vastAds.isEmpty()) {
                    listener.onShowMidRoll(vastAds);
                } else {
                    listener.onMidRollSkipped();
                }
            }));

        // The map is never emptied by showing cues, so this flag is cleared only when the map was
        // empty or cleared by removeCues.
        if (midRoll == null || midRoll.isEmpty()) {
            hasMidRoll = false;
            Timber.d("All Mid-Roll Cues Completed");
        }
    }

    /**
     * @param time video time in seconds
     */
    public void checkInteractionCueForTime(long time) {
        // Finds the latest mid-roll key at or before the given time that holds a user_interaction
        // cue, and checks that bucket. Example: time 125 gives position 12. With interaction keys
        // 5, 10 and 20, keys are sorted high to low, 20 is filtered out and key 10 is checked.
        long position = time / 10;
        // The map is read without a null check, so this expects cues to have been loaded.
        StreamSupport.stream(midRoll.entrySet())
                .filter(entry -> containUserInteraction(entry.getValue()))
                .map(Map.Entry::getKey)
                .sorted((o1, o2) -> o2.compareTo(o1))
                .filter(integer -> integer <= position)
                .findFirst()
                .ifPresent(key -> checkMidRollByKey(key));
    }

    /**
     * True if at least one cue in the list has type user_interaction. A null list counts as none.
     */
    private boolean containUserInteraction(List<Cue> cues) {
        return cues != null && StreamSupport.stream(cues)
                .filter(cue -> "user_interaction".equals(cue.getCueType()))
                .count() > 0;
    }

    // endregion


    // region Cue validation

    private List<Cue> checkPreparedCues(List<Cue> cues) {
        /* if not null - filter by other criteria */
        if (cues == null) {
            // A null prepared list becomes an empty list, which callers treat as nothing to show.
            return new ArrayList<>();
        }

        // Read once per call, so every cue in the batch is judged against the same premium state.
        boolean isPremiumUser = UserInfoLiveData.isPremiumUser();

        /* filter loaded cues */
        List<Cue> preparedCues = StreamSupport
                .stream(cues)
                .filter(Objects::nonNull)
                        /* keep all non-vast items and only vast with appropriate data */
                        .filter(cue -> !cue.isVAST() ||
                                cue.getVastAds() != null &&
                                        cue.getVastAds().size() > 0 &&
                                        cue.getVastAds().get(0) != null &&
                                        cue.getVastAds().get(0).mParsedAd != null)
                        /* skip cues which should ignore premium users */
                        .filter(cue -> !cue.shouldIgnoreForPremium() || !isPremiumUser)
                        .filter(cue -> !shouldSkipFreeToPlay(cue))
                        .collect(Collectors.toList());

        // Filtering runs before expansion, so only the first ad of each VAST cue decides whether
        // the cue survives.
        return expandAdCues(preparedCues);
    }

    /**
     * In case previous procedure has cue objects which contain multiple ads ensures that each ad is an individual
     * cue. Also cues which failed parsing will be nullified and removed.
     *
     * @param cues cue list to process
     * @return cue array ready for presentation
     */
    private List<Cue> expandAdCues(List<Cue> cues) {
        // Each VAST ad becomes its own cue. Example: a cue holding three ads yields three cues,
        // each holding one ad and copying type, link, iterations, seek and packages.
        List<Cue> newCues = new ArrayList<>();
        if (cues != null) {
            for (int i = 0; i < cues.size(); i++) {
                Cue currentCue = cues.get(i);
                // Cues without VAST ads are passed through unchanged. Null cues are dropped.
                if (currentCue != null && currentCue.getVastAds() != null && currentCue.getVastAds().size() > 0) {
                    for (int index = 0; index < currentCue.getVastAds().size(); index++) {
                        VAST vastAd = currentCue.getVastAds().get(index);
                        if (vastAd != null) {
                            // The copies are plain Cue instances built from the listed fields. Any
                            // other field of the source cue is not carried over.
                            Cue newCue = new Cue();
                            newCue.setCueType(currentCue.getCueType());
                            newCue.setLink(currentCue.getLink());
                            newCue.setIterations(currentCue.getIterations());
                            newCue.setSeek(currentCue.getSeekStr());
                            newCue.setPackages(currentCue.getPackages());
                            List<VAST> vastAds = new ArrayList<>();
                            vastAds.add(vastAd);
                            newCue.setVastAds(vastAds);
                            newCues.add(newCue);
                        }
                    }
                } else if (currentCue != null) {
                    newCues.add(currentCue);
                }
            }
        } else {
            // Null input gives null; a non-null input always gives a list, possibly empty.
            newCues = null;
        }
        return newCues;
    }

    /**
     * @param cue {@link Cue} cue data
     * @return boolean indicating if cue should be skipped for free to play
     */
    private boolean shouldSkipFreeToPlay(Cue cue) {
        // The decision is delegated to VideoServiceLiveData, and every cue that is kept also
        // queues a free-to-play reset there.
        boolean retValue = VideoServiceLiveData.instance().shouldSkipFreeToPlay(cue);

        if (!retValue) {
            // Runs once for each cue that passes the filter. The stream calls this only for cues
            // that survived the earlier VAST and premium filters.
            VideoServiceLiveData.instance().queueResetFreeToPlay();
        }

        return retValue;
    }

    // endregion


    private void checkPostRoll() {
        // Called from checkCues with POST_ROLL_POSITION. When hasPostRoll is true but the list is
        // already empty, no callback fires.
        Timber.d("checkPostRoll");

        // With no post-roll, the player is told everything is finished.
        if (!hasPostRoll) {
            onCuesListener.ifPresent(OnCuesListener::onAllCuesCompleted);
        } else if (postRoll.size() > 0) {
            // The list and flag are cleared only after the cues are handed to the player. When
            // none survive filtering, completion is reported instead.
            prepareCues("post_roll", postRoll, preparedCues -> onCuesListener.ifPresent(listener -> {
                List<Cue> cues = checkPreparedCues(preparedCues);
                if (!cues.isEmpty()) {
                    listener.onShowPostRoll(cues);
                    // Clearing here makes a second post-roll check report onAllCuesCompleted
                    // instead of showing the ads again.
                    postRoll.clear();
                    hasPostRoll = false;
                } else {
                    onCuesListener.ifPresent(OnCuesListener::onAllCuesCompleted);
                }
            }));
        }
    }

    // region Event tracking handlers

    public void onCuesResult(int requestCode, int result, Intent data) {
        // Handles the result of the ad screen started with REQUEST_CODE_ADS. Other request codes
        // only clear the current VAST.
        if (requestCode == REQUEST_CODE_ADS) {
            onCuesListener.ifPresent(listener -> {
                switch (result) {
                    // Result 0 (canceled) drops every remaining roll and sends the close tracking
                    // URLs before telling the player.
                    case 0:
                        removeCues();
                        handleCloseTrackingEvent();
                        listener.onAdShowingCanceled();
                        break;
                    // Result 1 (clicked) sends the click tracking URLs and passes the returned
                    // intent on to the listener.
                    case 1:
                        handleClickTrackingEvent();
                        listener.onAdClicked(data);
                        break;
                    // Result 2 (completed) only notifies the listener. The complete tracking URLs
                    // are sent by handleCompleteTrackingEvent.
                    case 2:
                        listener.onAdShowingCompleted();
                        break;
                }
            });

            // The VAST listener belongs to a single ad screen, so it is cleared once that screen
            // returns.
            getInstance().setOnVASTListener(null);
        }

        // Runs after the tracking calls above, because they read the current VAST before it is
        // cleared.
        setCurrentVAST(null);
    }

    /**
     * Sends the complete tracking URLs of the current VAST and signals completion to the Open
     * Measurement media events. An IllegalStateException from that call is swallowed.
     */
    public static void handleCompleteTrackingEvent() {
        if (getInstance().getCurrentVAST() != null) {
            handleTrackingEvent(getInstance().getCurrentVAST().mCompleteURLs, "Complete");
        }

        // The media events object may be left over from a session that has ended.
        if (getInstance().omidMediaEvents != null) {
            try {
                getInstance().omidMediaEvents.complete();
                Timber.d("OMSDK - Complete");
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Does nothing when no VAST is current or it has no close URLs.
     */
    public static void handleCloseTrackingEvent() {
        if (getInstance().getCurrentVAST() != null) {
            handleTrackingEvent(getInstance().getCurrentVAST().mCloseURLs, "Close");
        }
    }

    /**
     * Click tracking uses mClickThroughURLs, which parseVASTDict fills from the ClickTracking
     * entries.
     */
    public static void handleClickTrackingEvent() {
        if (getInstance().getCurrentVAST() != null) {
            handleTrackingEvent(getInstance().getCurrentVAST().mClickThroughURLs, "Click");
        }
    }

    /**
     * Sends nothing for a null or empty list, before any request is built.
     */
    private static void handleTrackingEvent(ArrayList<String> urls, String label) {
        if (urls != null && urls.size() > 0) {
            getInstance().adsSendVASTTrackingEventsForURLs(urls, label);
        }
    }

    /**
     * The cuesCompleted flag makes this run at most once per loaded cue set. Only processCues
     * resets the flag to false.
     */
    private void tryCallComplete() {
        if (!cuesCompleted) {
            cuesCompleted = true;
            clearCues();
            setCurrentVAST(null);
            onCuesListener.ifPresent(OnCuesListener::onAllCuesCompleted);
        }
    }

    /**
     * Clears the shared roll collections and all three flags. The roll lists are those obtained
     * from the response, so the clearing also affects any other holder of them.
     */
    private void removeCues() {
        if (preRoll != null) {
            preRoll.clear();
        }

        if (midRoll != null) {
            midRoll.clear();
        }

        if (postRoll != null) {
            postRoll.clear();
        }

        hasPreRoll = false;
        hasMidRoll = false;
        hasPostRoll = false;
    }

    // endregion


    // region VAST data processing

    private void loadVASTAdForAdZone(String rollType, Cue cue, OnVASTParseListener listener) {
        // A cue with no packages fails at once. Otherwise the package search starts at index 0.
        List<CODESContentObject> adPackages = cue.getPackages();

        if (!adPackages.isEmpty()) {
            loadVASTAdZone(rollType, cue, 0, listener);
        } else {
            // The false result still reaches adPrepared, so the round is not left waiting for this
            // cue.
            listener.onCueParsed(false);
        }
    }

    /**
     * @param index index of package pertaining to requested cue
     */
    private void loadVASTAdZone(String rollType, Cue cue, int index, OnVASTParseListener listener) {
        List<CODESContentObject> adPackages = cue.getPackages();
        // Every package of a VAST cue is expected to be an AdVast.
        AdVast adVast = (AdVast) adPackages.get(index);

        if (adVast != null
                && adVast.getFirstPackage().getVastUrl() != null) {
            String vastURL = adVast.getFirstPackage().getVastUrl();

            // On Android O (API 26) and later, http URLs are rewritten to https before the
            // request.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (vastURL != null && vastURL.length() > 0 && vastURL.indexOf("http://") > -1) {
                    vastURL = vastURL.replace("http://", "https://");
                }
            }

            // DEBUG USING PRE-MADE VAST url ------------------------------
            if (Common.DEBUG_VAST > 3) {
                // Debug levels above 1 replace the package URL with fixed test URLs. Level 0 or
                // below keeps the package URL.
                vastURL = "https://search.spotxchange.com/vast/2.0/12345?VPI=MP4";
            } else if (Common.DEBUG_VAST > 2) {
                vastURL = "https://search.spotxchange.com/vast/3.0/YOUR_CHANNEL_ID?VPI=MP4&VPAID=0&content_page_url=spotx.tv&pod%5Bsize%5D=3&pod%5Bmax_ad_dur%5D=36";
            } else if (Common.DEBUG_VAST > 1) {
                // The cb value joins the current Unix seconds with a random number from 0 to 999,
                // so each request URL is different.
                long tsLong = System.currentTimeMillis() / 1000;
                Random rand = new Random();
                int rand_int = rand.nextInt(1000);
                vastURL = "https://search.spotxchange.com/vast/2.0/YOUR_CHANNEL_ID?VPI=MP4&app[name]=SampleApp&app[domain]=sampleapp.example&app[bundle]=com.sampleapp.tv&cb=" + String.valueOf(tsLong) + String.valueOf(rand_int);
            }
            // END -------------------------------

            requestVASTFromURL(rollType, vastURL, cue, index, listener);
        } else if (index + 1 < adPackages.size()) {
            // A package without a VAST URL is skipped, and the next index is tried.
            loadVASTAdZone(rollType, cue, ++index, listener);
        } else {
            // Reached when the last package has no URL, which ends this cue as unparsed.
            listener.onCueParsed(false);
        }
    }

    /**
     * Fetches VAST XML and passes it to parseVASTDict. The adPackageIndex says which package the
     * URL came from, so failures can move on to the next one.
     */
    private void requestVASTFromURL(String cuePosition, String url, Cue cue, int adPackageIndex, OnVASTParseListener parseListener) {
        /* debugging information */
        if (Common.DEBUG_VAST > 0 && Timber.treeCount() > 0) {
            Timber.tag("VAST").d("Request VAST from URL: %s", url);
        }

        // A missing URL or client is handled like a failed request: the next package is tried.
        if (url == null || App.graph().apiClient() == null) {
            handleVastFromUrl(cuePosition, cue, parseListener, adPackageIndex + 1);
            return;
        }

        /* request vast data */
        App.graph().apiClient().sendGeneralAsyncRequest(REQUEST_CODE_VAST_REQUEST, url,
                new ApiClient.GeneralAsyncRequestReceiver() {
                    @Override
                    public void generalRequestFailure(int requestType, String message, String object) {
                        /* debugging information */
                        if (Timber.treeCount() > 0) {
                            Timber.tag("VAST").w("RECEIVED ERROR: %s - %s", message, object);
                        }

                        // A failed request moves on to the next package. After the last package,
                        // the cue is reported as unparsed.
                        handleVastFromUrl(cuePosition, cue, parseListener, adPackageIndex + 1);
                    }

                    @Override
                    public void generalRequestSuccess(int requestType, String object) {
                        /* debugging information */
                        if (Timber.treeCount() > 0) {
                            Timber.tag("VAST").d("RECEIVED RESPONSE: %s", object);
                        }

                        /* initialize json object reference */
                        JSONObject json;

                        // The response is converted from XML to JSON. The content may sit under a
                        // top-level VAST key or at the root.
                        try {
                            /* updates response to be json encoded */
                            json = XML.toJSONObject(object);
                            if (Timber.treeCount() > 0)
                                Timber.tag("VAST").d("JSON: %s", json);

                            /* gets vast container, or assigns the reference */
                            JSONObject data = json.has("VAST") ? (JSONObject) json.get("VAST") : json;

                            /* parse the data */
                            List<VAST> vastList = parseVASTDict(cuePosition, data, cue, adPackageIndex, parseListener);

                            // A null result means no usable inline ad: either no fill, or the
                            // package index was already past the end. The next package is then
                            // tried.
                            if (vastList == null) {
                                handleVastFromUrl(cuePosition, cue, parseListener, adPackageIndex + 1);
                            } else if (vastList.size() > 0 && vastList.get(vastList.size() - 1) != null && vastList.get(vastList.size() - 1).mWrapperURL != null) {
                                /* follow the wrapper to the actual ad */
                                VAST wrapperVast = vastList.get(vastList.size() - 1);
                                // The wrapper URL is taken off the entry before the list is stored
                                // on the cue, so the stored list no longer points at the wrapper.
                                String wrapperUrl = wrapperVast.mWrapperURL;
                                wrapperVast.mWrapperURL = null;
                                cue.setVastAds(vastList);
                                // Follows the wrapper using the same package index, so a failure
                                // further down the chain still moves on to the next package. An
                                // inline result then replaces the cue's stored list.
                                requestVASTFromURL(cuePosition, wrapperUrl, cue, adPackageIndex, parseListener);
                            }
                        } catch (JSONException e) {
                            /* debugging messages */
                            if (Timber.treeCount() > 0)
                                Timber.tag("VAST").e("JSON EXCEPTION: %s", e.getMessage());

                            // Malformed XML or JSON ends the cue as unparsed. Later packages are
                            // not tried.
                            parseListener.onCueParsed(false);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Callers pass an index already moved one past the failed package.
     */
    private void handleVastFromUrl(String cuePosition, Cue cue, OnVASTParseListener parseListener, int adPackageIndex) {
        if (adPackageIndex < cue.getPackages().size()) {
            loadVASTAdZone(cuePosition, cue, adPackageIndex, parseListener);
        } else {
            parseListener.onCueParsed(false);
        }
    }

    /**
     * Clears the prepared list and replaces the current VAST with an empty one that keeps only the
     * earlier seek value. With no current VAST, the seek is 0.
     */
    private void clearCues() {
        preparedCues = null;

        int seek = 0;

        if (getCurrentVAST() != null) {
            seek = getCurrentVAST().mSeek;
            setCurrentVAST(null);
        }

        // The current VAST stays non-null after clearing.
        setCurrentVAST(new VAST());
        getCurrentVAST().mSeek = seek;
    }

    /**
     * Receiver for the tracking requests sent by adsSendVASTTrackingEventsForURLs. Failures are
     * only logged, and no retry is made.
     */
    @Override
    public void generalRequestFailure(int requestType, String message, String object) {
        /* debugging information */
        if (Timber.treeCount() > 0) {
            Timber.tag("VAST").e("RECEIVED ERROR: %s - %s", message, object);
        }

        switch (requestType) {
            case REQUEST_CODE_VAST_TRACKING:
                if (Timber.treeCount() > 0) {
                    Timber.tag("VAST").e("TRACKING FAILED: " + object);
                }
                break;
        }
    }

    /**
     * A successful tracking call is only logged. The response body is not read.
     */
    @Override
    public void generalRequestSuccess(int requestType, String object) {
        switch (requestType) {
            case REQUEST_CODE_VAST_TRACKING:
                if (Timber.treeCount() > 0) {
                    Timber.tag("VAST").d("TRACKING SUCCESSFUL");
                }
                break;
        }
    }

    /**
     * Rebuilds the URL through the multi-argument URI constructor, which percent-encodes
     * characters not allowed in each part. Example: a space in the path becomes %20.
     */
    public String urlEncodedString(String baseUrl) {
        try {
            URL url = new URL(baseUrl);
            // A port of -1 from URL.getPort() means none was given, and the URI constructor
            // accepts it the same way.
            URI uri = new URI(url.getProtocol(),
                    url.getUserInfo(),
                    url.getHost(),
                    url.getPort(),
                    url.getPath(),
                    url.getQuery(),
                    url.getRef());
            url = uri.toURL();
            return url.toString();
        } catch (MalformedURLException | URISyntaxException e) {
        }

        // If parsing fails, the input is returned unchanged.
        return baseUrl;
    }


    /**
     * @param data Parsed data from vast request
     * @return list of vast objects
     */
    private List<VAST> parseVASTDict(String cuePosition, JSONObject data, Cue cue, int adPackageIndex, OnVASTParseListener parseListener) {
        /* we have reached the end of the package array */
        if (cue.getPackages() == null || adPackageIndex >= cue.getPackages().size()) {
            /* pass a basic/empty ad instance containing only seek and position */
            VAST vast = new VAST();
            // The placeholder keeps the cue's seek and position so that checkPreparedCues can
            // later judge it, although it holds no parsed ad.
            vast.mSeek = (int) cue.getSeekFloat();
            vast.mPosition = cuePosition;
            List<VAST> vastList = new ArrayList<>();
            vastList.add(vast);
            cue.setVastAds(vastList);

            // The shared list may have been set to null by clearCues while the request was in
            // flight, so it is created again here.
            if (preparedCues == null) {
                preparedCues = new ArrayList<>();
            }
            if (preparedCues != null) {
                preparedCues.add(cue);
            }
            // A null result makes the caller try the next package.
            return null;
        }

        // Collects one VAST for each usable inline ad, plus at most one wrapper entry, always the
        // last.
        List<VAST> vastList = new ArrayList<>();
        Boolean hasInline = false;
        Boolean hasWrapper = false;
        // This package's service and pingback key are copied into every parsed ad and used for the
        // fill report.
        AdVast adVast = (AdVast) cue.getPackages().get(adPackageIndex);

        if (Timber.treeCount() > 0) {
            Timber.tag("VAST").d("DICT: %s", data);
        }

        /* inline ads are all collected; the first wrapper ad found stops the processing */

        if (data.has("Ad")) {
            // A single Ad object and an array of them are handled the same way by putting a lone
            // object into a new array.
            Object adObjOrArray = data.get("Ad");
            JSONArray adArray = new JSONArray();

            // An empty array fails the length check and is itself wrapped as one element. It is
            // not a JSONObject, so the loop skips it.
            if (adObjOrArray instanceof JSONArray && ((JSONArray)adObjOrArray).length() > 0) {
                adArray = (JSONArray) adObjOrArray;
            } else {
                adArray = new JSONArray();
                adArray.put(adObjOrArray);
            }

            for (int index = 0; index < adArray.length(); index++) {
                Object adObj = adArray.get(index);
                // A fresh VAST is made per ad, so tracking URLs from different ads do not mix.
                VAST newVast = new VAST();
                newVast.mSeek = Math.round(cue.getSeekFloat());
                newVast.mPosition = cuePosition;

                if (adObj instanceof JSONObject && ((JSONObject)adObj).has("InLine")) {
                    JSONObject inline = (JSONObject) ((JSONObject)adObj).get("InLine");
                    // Impressions, tracking events and extensions are read from the InLine element
                    // itself.
                    VAST vast = addVASTTrackingEvents(inline, newVast);

                    if (inline.has("AdTitle") && inline.get("AdTitle") instanceof String)
                        vast.mAdTitle = (String) inline.get("AdTitle");

                    // The linear creative is looked for under a single Creative, then under the
                    // first of several Creative entries, then under a Video element.
                    JSONObject videoObject = null;
                    if (inline.has("Creatives") && inline.get("Creatives") instanceof JSONObject && ((JSONObject)inline.get("Creatives")).has("Creative") && ((JSONObject)inline.get("Creatives")).get("Creative") instanceof JSONObject && ((JSONObject)((JSONObject)inline.get("Creatives")).get("Creative")).has("Linear")) {
                        videoObject = (JSONObject) ((JSONObject)((JSONObject)inline.get("Creatives")).get("Creative")).get("Linear");
                    } else if (inline.has("Creatives") && inline.get("Creatives") instanceof JSONObject && ((JSONObject)inline.get("Creatives")).has("Creative") && ((JSONObject)inline.get("Creatives")).get("Creative") instanceof JSONArray && ((JSONArray)((JSONObject)inline.get("Creatives")).get("Creative")).length() > 0 && ((JSONArray)((JSONObject)inline.get("Creatives")).get("Creative")).get(0) != null && ((JSONArray)((JSONObject)inline.get("Creatives")).get("Creative")).get(0) instanceof JSONObject && ((JSONObject)((JSONArray)((JSONObject)inline.get("Creatives")).get("Creative")).get(0)).has("Linear")) {
                        videoObject = (JSONObject) ((JSONObject)((JSONArray)((JSONObject)inline.get("Creatives")).get("Creative")).get(0)).get("Linear");
                    } else if (inline.has("Video") && inline.get("Video") instanceof JSONObject) {
                        videoObject = (JSONObject) inline.get("Video");
                    }

                    if (vast != null && videoObject != null) {
                        if (videoObject.has("Duration") && videoObject.get("Duration") instanceof String)
                            vast.mDuration = (String) videoObject.get("Duration");

                        // ClickThrough is read as an object holding URL.__cdata, or as a plain
                        // string.
                        if (vast != null && videoObject.has("VideoClicks") && videoObject.get("VideoClicks") instanceof JSONObject && ((JSONObject)videoObject.get("VideoClicks")).has("ClickThrough")) {
                            Object cdata = ((JSONObject)videoObject.get("VideoClicks")).get("ClickThrough");

                            if (cdata instanceof JSONObject && ((JSONObject)cdata).has("URL") && (((JSONObject)cdata).get("URL") instanceof JSONObject && ((JSONObject)((JSONObject)cdata).get("URL")).has("__cdata"))) {
                                vast.mClickUrl = (String) ((JSONObject)((JSONObject)cdata).get("URL")).get("__cdata");
                            } else if (cdata instanceof String) {
                                vast.mClickUrl = (String) cdata;
                            }

                            // Only a non-empty string ClickTracking value is recorded.
                            // handleClickTrackingEvent later sends these URLs.
                            if (((JSONObject)videoObject.get("VideoClicks")).has("ClickTracking")) {
                                Object clickTracking = ((JSONObject)videoObject.get("VideoClicks")).get("ClickTracking");
                                if (clickTracking != null && clickTracking instanceof String && ((String)clickTracking).length() > 0) {
                                    vast.mClickThroughURLs.add((String) clickTracking);
                                }
                            }
                        }

                        // As with Ad, a single MediaFile object is put into an array so the loop
                        // below handles both forms.
                        JSONArray mediaFiles = null;
                        if (videoObject.has("MediaFiles") && videoObject.get("MediaFiles") instanceof JSONObject && ((JSONObject)videoObject.get("MediaFiles")).has("MediaFile") && ((JSONObject)videoObject.get("MediaFiles")).get("MediaFile") instanceof JSONArray && ((JSONArray)((JSONObject) videoObject.get("MediaFiles")).get("MediaFile")).length() > 0) {
                            mediaFiles = (JSONArray)((JSONObject) videoObject.get("MediaFiles")).get("MediaFile");
                        } else if (videoObject.has("MediaFiles") && videoObject.get("MediaFiles") instanceof JSONObject && ((JSONObject)videoObject.get("MediaFiles")).has("MediaFile") && ((JSONObject)videoObject.get("MediaFiles")).get("MediaFile") instanceof JSONObject) {
                            mediaFiles = new JSONArray();
                            mediaFiles.put(((JSONObject)videoObject.get("MediaFiles")).get("MediaFile"));
                        }

                        // bitrate holds the best bitrate chosen so far and stays set across both
                        // passes. The cap is 2500, or 1500 on a cellular connection.
                        Integer bitrate = 0;
                        Integer maxBitrate = 2500;

                        if (App.graph().connectivityMonitor().getCurrentConnection() == ConnectionType.CELLULAR)
                            maxBitrate = 1500;

                        /* first pass uses the connection limit, second pass raises it */
                        boolean found = false;
                        // Pass one uses the connection cap; if nothing is found, pass two raises
                        // the cap to 5000. Example: on Wi-Fi with MP4 files at 800, 2000 and 3000,
                        // pass one takes 800, then 2000, and rejects 3000.
                        for (int k = 0; k < 2; k++) {
                            for (int videoIndex = 0; mediaFiles != null && videoIndex < mediaFiles.length(); videoIndex++) {
                                // A media file is considered only if it has a URL field and a type
                                // field, each in any of the accepted key spellings.
                                if (mediaFiles.get(videoIndex) != null && mediaFiles.get(videoIndex) instanceof JSONObject
                                        && (((JSONObject)mediaFiles.get(videoIndex)).has("__cdata") || ((JSONObject)mediaFiles.get(videoIndex)).has("__text") || ((JSONObject)mediaFiles.get(videoIndex)).has("URL") || ((JSONObject)mediaFiles.get(videoIndex)).has("content"))
                                        && (((JSONObject)mediaFiles.get(videoIndex)).has("_type") || ((JSONObject)mediaFiles.get(videoIndex)).has("type"))) {
                                    String url = null;
                                    String type = "";
                                    // A file that gives no bitrate counts as 1200.
                                    String videoBitrate = "1200";
                                    String videoDelivery = "";
                                    if (((JSONObject)mediaFiles.get(videoIndex)).has("URL")) {
                                        url = (String) ((JSONObject)mediaFiles.get(videoIndex)).get("URL");
                                    } else if (((JSONObject)mediaFiles.get(videoIndex)).has("content")) {
                                        url = (String) ((JSONObject)mediaFiles.get(videoIndex)).get("content");
                                    } else if (((JSONObject)mediaFiles.get(videoIndex)).has("__cdata")) {
                                        url = (String) ((JSONObject)mediaFiles.get(videoIndex)).get("__cdata");
                                    } else if (((JSONObject)mediaFiles.get(videoIndex)).has("__text")) {
                                        url = (String) ((JSONObject)mediaFiles.get(videoIndex)).get("__text");
                                    }
                                    if (((JSONObject)mediaFiles.get(videoIndex)).has("_type")) {
                                        type = (String) ((JSONObject)mediaFiles.get(videoIndex)).get("_type");
                                    } else if (((JSONObject)mediaFiles.get(videoIndex)).has("type")) {
                                        type = (String) ((JSONObject)mediaFiles.get(videoIndex)).get("type");
                                    }
                                    // The bitrate is converted to a string with String.valueOf, so
                                    // numeric and text attribute values are handled alike.
                                    if (((JSONObject)mediaFiles.get(videoIndex)).has("_bitrate")) {
                                        Object object = ((JSONObject)mediaFiles.get(videoIndex)).get("_bitrate");
                                        if (object != null) {
                                            String newBitrate = String.valueOf(object);
                                            if (newBitrate != null && newBitrate.length() > 0) {
                                                videoBitrate = newBitrate;
                                            }
                                        }
                                    } else if (((JSONObject)mediaFiles.get(videoIndex)).has("bitrate")) {
                                        Object object = ((JSONObject)mediaFiles.get(videoIndex)).get("bitrate");
                                        if (object != null) {
                                            String newBitrate = String.valueOf(object);
                                            if (newBitrate != null && newBitrate.length() > 0) {
                                                videoBitrate = newBitrate;
                                            }
                                        }
                                    }
                                    if (((JSONObject)mediaFiles.get(videoIndex)).has("_delivery")) {
                                        videoDelivery = (String) ((JSONObject)mediaFiles.get(videoIndex)).get("_delivery");
                                    } else if (((JSONObject)mediaFiles.get(videoIndex)).has("delivery")) {
                                        videoDelivery = (String) ((JSONObject)mediaFiles.get(videoIndex)).get("delivery");
                                    }

                                    /* checks for hls stream */
                                    if (type.toLowerCase().contains("x-mpegurl")) {
                                        // An HLS file has its bitrate set to 1000, whatever it
                                        // declares.
                                        bitrate = 1000;
                                        videoBitrate = "1000";
                                    }

                                    if (Timber.treeCount() > 0) {
                                        Timber.tag("VAST").d("Bitrate: %s", videoBitrate);
                                        Timber.tag("VAST").d("Type: %s", type);
                                    }

                                    // An MP4 file is taken if its bitrate beats the best so far
                                    // and is within the cap. Any HLS file is taken regardless.
                                    // Strings of 9 or more characters are rejected before
                                    // Integer.parseInt, which keeps the value within int range. A
                                    // later qualifying file overwrites an earlier choice.
                                    if (vast != null &&
                                            (type.toLowerCase().contains("mp4") &&
                                                    videoBitrate != null &&
                                                    videoBitrate.length() < 9 &&
                                                    Integer.parseInt(videoBitrate) > bitrate &&
                                                    Integer.parseInt(videoBitrate) <= maxBitrate)
                                            || type.toLowerCase().contains("x-mpegurl")) {
                                        try {
                                            // Raising the best bitrate means later MP4 files must
                                            // beat this one to replace it.
                                            bitrate = Integer.parseInt(videoBitrate);

                                            vast.mCreativeURL = url;

                                            if (videoDelivery != null) {
                                                vast.mDelivery = videoDelivery;
                                            }

                                            if (((JSONObject)mediaFiles.get(videoIndex)).has("_width")) {
                                                vast.mVideoWidth = String.valueOf(((JSONObject)mediaFiles.get(videoIndex)).get("_width"));
                                            } else if (((JSONObject)mediaFiles.get(videoIndex)).has("width")) {
                                                vast.mVideoWidth = String.valueOf(((JSONObject)mediaFiles.get(videoIndex)).get("width"));
                                            }
                                            if (((JSONObject)mediaFiles.get(videoIndex)).has("_height")) {
                                                vast.mVideoHeight = String.valueOf(((JSONObject)mediaFiles.get(videoIndex)).get("_height"));
                                            } else if (((JSONObject)mediaFiles.get(videoIndex)).has("height")) {
                                                vast.mVideoHeight = String.valueOf(((JSONObject)mediaFiles.get(videoIndex)).get("height"));
                                            }

                                            // A file counts as found only when the package has
                                            // both a service and a pingback key. Without them,
                                            // found stays false and the second pass runs.
                                            if (url != null && adVast != null && adVast.getFirstPackage().getService() != null && adVast.getFirstPackage().getPingBackKey() != null) {
                                                vast.mService = adVast.getFirstPackage().getService();
                                                vast.mPingbackKey = adVast.getFirstPackage().getPingBackKey();

                                                // found lets the pass loop stop after the first
                                                // pass.
                                                found = true;
                                            }
                                        } catch (NullPointerException e) {
                                            if (Timber.treeCount() > 0) {
                                                Timber.tag("VAST").e("VAST Object Released while checking video object");
                                            }

                                            // A NullPointerException while filling the VAST leaves
                                            // this file marked as not found.
                                            found = false;
                                        }
                                    }
                                }
                            }

                            // Once a file is found under the first cap, the 5000 cap is not tried.
                            if (found) {
                                break;
                            }

                            // The raised cap applies only to the second pass. After that the loop
                            // ends.
                            maxBitrate = 5000;
                        }

                        // Only an ad with a chosen creative URL becomes a parsed AdVast. Other
                        // inline ads are dropped from the list.
                        if (found && vast != null && vast.mCreativeURL != null) {
                            try {
                                AdVast parsedAd = new AdVast();
                                parsedAd.setUrl(vast.mCreativeURL);
                                parsedAd.setDelivery(vast.mDelivery);
                                parsedAd.setClickUrl(vast.mClickUrl);
                                parsedAd.getFirstPackage().setPingBackKey(vast.mPingbackKey);

                                // Quartile times are derived from the duration in seconds.
                                // Example: "00:01:30" gives 90, so the quartiles are 22.5, 45.0
                                // and 67.5.
                                String duration = getVASTDurationFromString(vast.mDuration);
                                double first = Double.parseDouble(duration) * 0.25;
                                double second = Double.parseDouble(duration) * 0.50;
                                double third = Double.parseDouble(duration) * 0.75;

                                vast.mProgressEvents = new HashMap<>();
                                vast.mProgressEvents.put("firstQuartile", String.valueOf(first));
                                vast.mProgressEvents.put("midpoint", String.valueOf(second));
                                vast.mProgressEvents.put("thirdQuartile", String.valueOf(third));

                                parsedAd.setDuration(duration);

                                // 1280 by 720 is used when the media file gives no width or
                                // height.
                                String width = "1280";
                                String height = "720";
                                if (vast.mVideoWidth != null && vast.mVideoWidth.length() > 0) {
                                    width = vast.mVideoWidth;
                                }
                                if (vast.mVideoHeight != null && vast.mVideoHeight.length() > 0) {
                                    height = vast.mVideoHeight;
                                }

                                parsedAd.setWidth(width);
                                parsedAd.setHeight(height);
                                parsedAd.setSeek(String.valueOf(vast.mSeek));

                                // The index is this ad's position in the response's Ad list.
                                parsedAd.setAdIndex(index);

                                vast.mParsedAd = parsedAd;

                                vastList.add(vast);
                                hasInline = true;
                            } catch (NullPointerException e) {
                                if (Timber.treeCount() > 0) {
                                    Timber.tag("VAST").e("VAST Cleared before Settings Creative");
                                }
                            }
                        }
                    }
                } else if (adObj instanceof JSONObject) {
                    // A non-inline ad is used only when it is a Wrapper with a VASTAdTagURI.
                    // Otherwise it is skipped.
                    JSONObject wrapper = (JSONObject) adObj;

                    if (wrapper.has("Wrapper") && wrapper.get("Wrapper") instanceof JSONObject && ((JSONObject)wrapper.get("Wrapper")).has("VASTAdTagURI")) {
                        VAST vast = addVASTTrackingEvents((JSONObject) wrapper.get("Wrapper"), newVast);
                        // The caller reads this URL from the last list entry to fetch the next
                        // VAST document.
                        vast.mWrapperURL = (String)((JSONObject)wrapper.get("Wrapper")).get("VASTAdTagURI");
                        vastList.add(vast);

                        hasWrapper = true;
                        // The first wrapper ends parsing, and any inline ads collected before it
                        // are returned alongside it. The caller follows the wrapper URL in the
                        // last entry.
                        break;
                    }
                }
            }
        }

        // A wrapper result is returned without a fill report or listener callback. Those happen
        // once the followed response yields inline ads.
        if (hasWrapper) {
            return vastList;
        } else if (hasInline) {
            /* ensures pingback data is sent for all ads */
            List<HashMap<String, Object>> filledAds = new ArrayList<>();
            // Each parsed ad is summarised for the fill report by duration in seconds, creative
            // URL and title. Missing values are left out of its map.
            for (int k = 0; k < vastList.size(); k++) {
                VAST v = vastList.get(k);

                HashMap<String, Object> map = new HashMap<>();
                if (v.mDuration != null)
                    map.put("duration", getVASTDurationFromString(v.mDuration));
                if (v.mCreativeURL != null)
                    map.put("url", v.mCreativeURL);
                if (v.mAdTitle != null)
                    map.put("title", v.mAdTitle);
                filledAds.add(map);
            }

            /* sends the pingback data to the server */
            registerVASTFillWithPingbackKey(adVast.getFirstPackage().getPingBackKey(), true, filledAds);

            // The cue keeps every parsed inline ad in order. expandAdCues later turns each one
            // into a separate cue.
            cue.setVastAds(vastList);

            if (preparedCues == null) {
                preparedCues = new ArrayList<>();
            }

            if (preparedCues != null) {
                preparedCues.add(cue);
            }

            // Reports success; prepareCues' callback then only calls adPrepared, because the cue
            // is already in preparedCues.
            if (parseListener != null) {
                parseListener.onCueParsed(true);
            }
        } else {
            // No usable inline ad and no wrapper is reported to the server as no fill for this
            // package.
            registerVASTFillWithPingbackKey(adVast.getFirstPackage().getPingBackKey(), false, null);

            // The cue carries a single empty VAST without a parsed ad, so checkPreparedCues drops
            // it unless a later package succeeds.
            vastList.clear();
            vastList.add(new VAST());
            cue.setVastAds(vastList);

            if (preparedCues == null) {
                preparedCues = new ArrayList<>();
            }

            if (preparedCues != null) {
                preparedCues.add(cue);
            }

            // Returning null makes the caller try the next package.
            return null;
        }

        // Reached only from the inline branch, whose list is non-empty, so the caller finds no
        // wrapper URL and stops.
        return vastList;
    }

    /**
     * @param durationString vast duration string
     * @return string formatted duration as seconds
     */
    private String getVASTDurationFromString(String durationString) {
        // Parses "hh:mm:ss", "mm:ss" or "ss" into whole seconds. Fractional seconds are truncated.
        // Example: "00:01:30.5" gives 0 h, 1 min and 30 s, so the result is "90".
        if (durationString != null && durationString.length() > 0) {
            String[] durationArray = durationString.split(":");
            Integer hour = 0;
            Integer minutes = 0;
            Integer seconds = 0;
            // The number of fields decides which parts are present, so "02:15" counts as minutes
            // and seconds.
            if (durationArray.length > 2) {
                hour = Integer.parseInt(durationArray[0]);
                minutes = Integer.parseInt(durationArray[1]);
                seconds = (int) Double.parseDouble(durationArray[2]);
            } else if (durationArray.length > 1) {
                minutes = Integer.parseInt(durationArray[0]);
                seconds = (int) Double.parseDouble(durationArray[1]);
            } else if (durationArray.length > 0) {
                seconds = (int) Double.parseDouble(durationArray[0]);
            }

            // The total in seconds. A zero or negative total falls through to the default below.
            Integer durationInt = seconds + (minutes * 60) + (hour * 60 * 60);

            if (durationInt > 0) {
                return String.valueOf(durationInt);
            }
        }

        // 15 seconds is used for a null, empty or zero duration.
        return "15";
    }

    /**
     * Fills the given VAST with impression URLs, tracking-event URLs and extensions from an InLine
     * or Wrapper element, and returns it. Nothing is filled when either argument is null.
     */
    private VAST addVASTTrackingEvents(JSONObject adForSet, VAST vastForSet) {
        if (vastForSet != null && adForSet != null) {
            /* gets impression list */
            JSONArray impressions = null;
            // Impressions may come as an array of strings or text objects, as one object holding a
            // URL element, or as a plain string.
            if (adForSet.has("Impression") && adForSet.get("Impression") instanceof JSONArray && ((JSONArray)adForSet.get("Impression")).length() > 0) {
                 impressions = ((JSONArray)adForSet.get("Impression"));

                if (impressions != null) {
                    for (int index = 0; index < impressions.length(); index++) {
                        try {
                            if (impressions.get(index) instanceof String && impressions.getString(index).length() > 0) {
                                vastForSet.mImpressionURLs.add(impressions.getString(index));
                            } else if (impressions.get(index) instanceof JSONObject && impressions.getJSONObject(index) != null) {
                                JSONObject impression = impressions.getJSONObject(index);
                                if (impression.has("__text")) {
                                    vastForSet.mImpressionURLs.add((String)impression.get("__text"));
                                } else if (impression.has("content")) {
                                    vastForSet.mImpressionURLs.add((String)impression.get("content"));
                                }
                            }
                        } catch (NullPointerException e) {
                            if (Timber.treeCount() > 0) {
                                Timber.tag("VAST").e("Can't Add Impressions URLs to tracking");
                            }
                        }
                    }
                }
            } else if (adForSet.has("Impression") && adForSet.get("Impression") instanceof JSONObject && ((JSONObject)adForSet.get("Impression")).has("URL") && ((JSONObject)adForSet.get("Impression")).get("URL") instanceof JSONObject && (((JSONObject)((JSONObject)adForSet.get("Impression")).get("URL")).has("__text") || ((JSONObject)((JSONObject)adForSet.get("Impression")).get("URL")).has("content"))) {
                // In the single-object form, the URL text may sit under __text or content, tried
                // in that order.
                impressions = null;
                String impressionURL = null;

                if (((JSONObject)((JSONObject)adForSet.get("Impression")).get("URL")).has("__text")) {
                    impressionURL = (String) ((JSONObject)((JSONObject)adForSet.get("Impression")).get("URL")).get("__text");
                } else if (((JSONObject)((JSONObject)adForSet.get("Impression")).get("URL")).has("content")) {
                    impressionURL = (String) ((JSONObject)((JSONObject)adForSet.get("Impression")).get("URL")).get("content");
                }

                if (impressionURL != null) {
                    vastForSet.mImpressionURLs.add(impressionURL);
                }
            } else if (adForSet.has("Impression") && adForSet.get("Impression") instanceof String) {
                // A plain string impression is added as it is.
                vastForSet.mImpressionURLs.add((String) adForSet.get("Impression"));
            }

            /* gets tracking events list */
            JSONArray trackingEvents = null;
            // Tracking events are read directly under the element first, then under the linear
            // creative of a single Creative or the first of several.
            if (adForSet.has("TrackingEvents") && adForSet.get("TrackingEvents") instanceof JSONObject && ((JSONObject)adForSet.get("TrackingEvents")).has("Tracking") && ((JSONObject)adForSet.get("TrackingEvents")).get("Tracking") instanceof JSONArray && ((JSONArray) ((JSONObject)adForSet.get("TrackingEvents")).get("Tracking")).length() > 0) {
                trackingEvents = (JSONArray) ((JSONObject)adForSet.get("TrackingEvents")).get("Tracking");
            } else if (adForSet.has("Creatives") && adForSet.get("Creatives") instanceof JSONObject && ((JSONObject)adForSet.get("Creatives")).has("Creative") && ((JSONObject)adForSet.get("Creatives")).get("Creative") instanceof JSONObject && ((JSONObject)((JSONObject)adForSet.get("Creatives")).get("Creative")).has("Linear")) {
                JSONObject linear = (JSONObject) ((JSONObject)((JSONObject)adForSet.get("Creatives")).get("Creative")).get("Linear");
                trackingEvents = null;
                if (linear.has("TrackingEvents") && linear.get("TrackingEvents") instanceof JSONObject && ((JSONObject)linear.get("TrackingEvents")).has("Tracking") && ((JSONObject)linear.get("TrackingEvents")).get("Tracking") instanceof JSONArray && ((JSONArray) ((JSONObject)linear.get("TrackingEvents")).get("Tracking")).length() > 0) {
                    trackingEvents = (JSONArray) ((JSONObject)linear.get("TrackingEvents")).get("Tracking");
                }
            } else if (adForSet.has("Creatives") && adForSet.get("Creatives") instanceof JSONObject && ((JSONObject)adForSet.get("Creatives")).has("Creative") && ((JSONObject)adForSet.get("Creatives")).get("Creative") instanceof JSONArray && ((JSONArray) ((JSONObject)adForSet.get("Creatives")).get("Creative")).length() > 0 && ((JSONArray) ((JSONObject)adForSet.get("Creatives")).get("Creative")).get(0) != null && ((JSONArray) ((JSONObject)adForSet.get("Creatives")).get("Creative")).get(0) instanceof JSONObject && ((JSONObject)((JSONArray) ((JSONObject)adForSet.get("Creatives")).get("Creative")).get(0)).has("Linear")) {
                JSONObject linear = (JSONObject) ((JSONObject)((JSONArray) ((JSONObject)adForSet.get("Creatives")).get("Creative")).get(0)).get("Linear");
                trackingEvents = null;
                if (linear.has("TrackingEvents") && linear.get("TrackingEvents") instanceof JSONObject && ((JSONObject)linear.get("TrackingEvents")).has("Tracking") && ((JSONObject)linear.get("TrackingEvents")).get("Tracking") instanceof JSONArray && ((JSONArray) ((JSONObject)linear.get("TrackingEvents")).get("Tracking")).length() > 0) {
                    trackingEvents = (JSONArray) ((JSONObject)linear.get("TrackingEvents")).get("Tracking");
                }
            }

            // Extensions are kept as one JSON string, whether there was a single Extension or an
            // array of them.
            JSONArray extensions = null;
            if (adForSet.has("Extensions") && adForSet.get("Extensions") instanceof JSONObject && ((JSONObject)adForSet.get("Extensions")).has("Extension")) {
                if (((JSONObject)adForSet.get("Extensions")).get("Extension") instanceof JSONArray && ((JSONArray)((JSONObject)adForSet.get("Extensions")).get("Extension")).length() > 0) {
                    extensions = (JSONArray) ((JSONObject)adForSet.get("Extensions")).get("Extension");
                } else if (((JSONObject)adForSet.get("Extensions")).get("Extension") instanceof JSONObject) {
                    extensions = new JSONArray();
                    extensions.put(((JSONObject)adForSet.get("Extensions")).get("Extension"));
                }
            }

            if (extensions != null && extensions.length() > 0) {
                // Stored only when at least one extension exists. Otherwise mExtensions is left
                // unchanged.
                vastForSet.mExtensions = extensions.toString();
            }

            // Each tracking entry is expected to be a JSON object. Its event name and URL are
            // looked up under several key spellings.
            if (trackingEvents != null) {
                for (int i = 0; i < trackingEvents.length(); i++) {
                    JSONObject trackingObj = (JSONObject) trackingEvents.get(i);
                    String event = null;
                    String url = null;

                    if (trackingObj != null) {
                        if (trackingObj.has("_event")) {
                            event = (String) trackingObj.get("_event");
                        } else if (trackingObj.has("event")) {
                            event = (String) trackingObj.get("event");
                        }

                        // URL sources are tried in order: content, __text, text, then the same
                        // three keys inside a URL object.
                        if (trackingObj.has("content")) {
                            url = (String) trackingObj.get("content");
                        } else if (trackingObj.has("__text")) {
                            url = (String) trackingObj.get("__text");
                        } else if (trackingObj.has("text")) {
                            url = (String) trackingObj.get("text");
                        } else if (trackingObj.has("URL") && trackingObj.get("URL") instanceof JSONObject && ((JSONObject)trackingObj.get("URL")).has("__text")) {
                            url = (String) ((JSONObject)trackingObj.get("URL")).get("__text");
                        } else if (trackingObj.has("URL") && trackingObj.get("URL") instanceof JSONObject && ((JSONObject)trackingObj.get("URL")).has("text")) {
                            url = (String) ((JSONObject)trackingObj.get("URL")).get("text");
                        } else if (trackingObj.has("URL") && trackingObj.get("URL") instanceof JSONObject && ((JSONObject)trackingObj.get("URL")).has("content")) {
                            url = (String) ((JSONObject)trackingObj.get("URL")).get("content");
                        }
                    }

                    if (vastForSet != null && url != null) {
                        try {
                            // Event names match regardless of case. Names not listed here are
                            // ignored. An entry with a URL but no event name throws a
                            // NullPointerException, which is caught and logged.
                            if (event.equalsIgnoreCase("impression")) {
                                vastForSet.mImpressionURLs.add(url);
                            } else if (event.equalsIgnoreCase("creativeView")) {
                                vastForSet.mCreativeViewURLs.add(url);
                            } else if (event.equalsIgnoreCase("start")) {
                                vastForSet.mStartURLs.add(url);
                            } else if (event.equalsIgnoreCase("pause")) {
                                vastForSet.mPauseURLs.add(url);
                            } else if (event.equalsIgnoreCase("resume")) {
                                vastForSet.mResumeURLs.add(url);
                            } else if (event.equalsIgnoreCase("rewind")) {
                                vastForSet.mRewindURLs.add(url);
                            } else if (event.equalsIgnoreCase("skip")) {
                                vastForSet.mSkipURLs.add(url);
                            } else if (event.equalsIgnoreCase("mute")) {
                                vastForSet.mMuteURLs.add(url);
                            } else if (event.equalsIgnoreCase("unmute")) {
                                vastForSet.mUnmuteURLs.add(url);
                            } else if (event.equalsIgnoreCase("expand")) {
                                vastForSet.mExpandURLs.add(url);
                            } else if (event.equalsIgnoreCase("fullscreen")) {
                                vastForSet.mFullscreenURLs.add(url);
                            } else if (event.equalsIgnoreCase("collapse")) {
                                vastForSet.mCollapseURLs.add(url);
                            } else if (event.equalsIgnoreCase("acceptInvitation")) {
                                vastForSet.mAcceptInvitationURLs.add(url);
                            } else if (event.equalsIgnoreCase("firstQuartile")) {
                                vastForSet.mFirstQuartileURLs.add(url);
                            } else if (event.equalsIgnoreCase("midpoint")) {
                                vastForSet.mMidpointURLs.add(url);
                            } else if (event.equalsIgnoreCase("thirdQuartile")) {
                                vastForSet.mThirdQuartileURLs.add(url);
                            } else if (event.equalsIgnoreCase("complete")) {
                                vastForSet.mCompleteURLs.add(url);
                            } else if (event.equalsIgnoreCase("close")) {
                                vastForSet.mCloseURLs.add(url);
                            }
                        } catch (NullPointerException e) {
                            if (Timber.treeCount() > 0) {
                                Timber.tag("VAST").e("VAST Object Released Before Adding Tracking");
                            }
                        }
                    }
                }
            }
        }

        return vastForSet;
    }

    /**
     * Reports to the server whether a package filled, together with details of each filled ad.
     * Nothing is sent when no content is playing.
     */
    private void registerVASTFillWithPingbackKey(String pingBackKey, boolean hasAds, List<HashMap<String, Object>> adTrackingList) {
        PlayingContentLiveData.instance()
                .getItem()
                .ifPresent(object -> {
                    // The content type sent is game or book for those object types, and show for
                    // everything else.
                    String type = ObjectType.GAME.isTypeFor(object)
                            ? "game"
                            : ObjectType.BOOK.isTypeFor(object)
                            ? "book"
                            : "show";

                    App.graph().apiClient().registerVASTFill(object, type, pingBackKey, hasAds, adTrackingList);
                });
    }

    // endregion


    // region VAST pingback

    /**
     * Generally used for sending VAST Tracking Events.
     *
     * @param urls  urls to send
     * @param event name of the url
     */
    public void adsSendVASTTrackingEventsForURLs(ArrayList<String> urls, String event) {
        // Each URL is fired as its own asynchronous request. Their results come back to this
        // class's generalRequest* methods under REQUEST_CODE_VAST_TRACKING.
        if (urls != null && urls.size() > 0) {
            if (Timber.treeCount() > 0 && Common.DEBUG_VAST > 0) {
                Timber.tag("VAST").d("Sending Tracking Event: %s", event);
            }

            for (int index = 0; index < urls.size(); index++) {
                String url = urls.get(index);

                if (Timber.treeCount() > 0 && Common.DEBUG_VAST > 0) {
                    Timber.tag("VAST").d("Sending Tracking URL: %s", url);
                }
                // A NullPointerException, for example from a missing graph or client, is ignored
                // so that the other URLs are still sent.
                try {
                    /* args: requestType, urlString, this receiver */
                    App.graph().apiClient().sendGeneralAsyncRequest(REQUEST_CODE_VAST_TRACKING, url, this);
                } catch (NullPointerException e) {
                }
            }
        }
    }

    // endregion


    /**
     * @return stream of all loop type cues
     */
    public Stream<Loop> getLoopCuesStream() {
        // A missing map is replaced with an empty one, so the stream is empty instead of failing.
        if (midRoll == null)
            midRoll = new HashMap<>();

        // Flattens every mid-roll bucket and keeps the cues typed loop. Those cues are cast to
        // Loop, so they must be created as Loop instances.
        return StreamSupport.stream(midRoll.entrySet())
                .map(Map.Entry::getValue)
                .flatMap(StreamSupport::stream)
                .filter(cue -> "loop".equals(cue.getCueType()))
                .map(cue -> (Loop) cue);
    }


    // region Getters / setters

    public static ContentManager getInstance() {
        // The instance comes from the App graph, which is what the static tracking helpers and
        // processCues use.
        return App.graph().contentManager();
    }

    /**
     * True once a cue response has arrived, whether or not it could be parsed.
     */
    public boolean isCuesLoaded() {
        return isCuesLoaded;
    }

    public VAST getCurrentVAST() {
        return currentVAST;
    }

    /**
     * Setting null clears the VAST that the tracking helpers read.
     */
    public void setCurrentVAST(VAST vast) {
        currentVAST = vast;
    }

    public Optional<OnCuesListener> getOnCuesListener() {
        return onCuesListener;
    }

    /**
     * Replaces the listener without touching any loaded cues.
     */
    public void setOnCuesListener(OnCuesListener listener) {
        onCuesListener = Optional.ofNullable(listener);
    }

    public Optional<OnVASTListener> getOnVASTListener() {
        return onVASTListener;
    }

    public void setOnVASTListener(OnVASTListener listener) {
        onVASTListener = Optional.ofNullable(listener);
    }

    // endregion


    public static void updatePlayIcon(Video video, ImageView imageView, boolean isHomeView, boolean isCompactView) {
        // Chooses the drawable for a video's play overlay. The image is hidden for linear videos,
        // and nothing is changed when the view has no context.
        if (imageView.getContext() == null) {
            return;
        }

        /* skip button update if object is a linear type video */
        if (video.checkVideoType("linear")) {
            // Linear videos show no overlay at all.
            imageView.setVisibility(View.GONE);
            return;
        }

        /* determines which button should be used */
        int button = R.drawable.button_resume;

        // A lock is shown when the video is premium and the user is not. Otherwise play is shown
        // when there is no progress, and resume when there is.
        if (video.isPremium() && !UserInfoLiveData.isPremiumUser()) {
            button = R.drawable.button_lock;
        } else if (PlaybackProgressTracker.getPlaybackProgress(video) == 0) {
            button = R.drawable.button_play;
        }

        /* checks if we should show the play / resume button for detail views */
        Optional<Constants> constants = ConfigurationManager.getConstants();

        boolean isEpisodeDetailView = constants
                .map(Constants::isEpisodeDetailViewEnabled)
                .orElse(false);

        boolean isVideoDetailView = constants
                .map(Constants::isVideoDetailViewEnabled)
                .orElse(false);

        boolean hasDetailData = ConfigurationManager.getTheme()
                .map(Theme::isBannerEnabled)
                .orElse(false);

        boolean shouldHideOverlaysOnHome = constants
                .map(Constants::hideOverlaysOnHome)
                .orElse(false);

        /* no button show the empty image content */
        if (isVideoDetailView || hasDetailData || shouldHideOverlaysOnHome) {
            // When any detail or overlay option is on, the icon is blanked outside the home view.
            // It is also blanked in home views when episode detail is on and the view is not
            // compact, since && binds before ||. Example: a compact home view keeps its icon.
            if (!isHomeView || isEpisodeDetailView && !isCompactView) {
                button = R.drawable.empty;
            }
        }

        // setImageResource is always called here, even when the choice is the empty drawable.
        imageView.setImageResource(button);
    }

    /**
     * offer on a LinkedList always succeeds, so submissions are never dropped here.
     */
    public void addPollSubmissions(PollSubmission pollSubmission) {
        Timber.d("Add Poll Submissions");
        pollSubmissions.offer(pollSubmission);
    }

    /**
     * Sends the oldest submission. Entries with no poll or no choice are skipped recursively until
     * a valid one is sent or the queue is empty.
     */
    public void checkPollSubmission() {
        if (!pollSubmissions.isEmpty()) {
            PollSubmission pollSubmission = pollSubmissions.poll();

            // Only the poll and the choice are needed. Missing content only leaves the voter
            // fields null.
            if (pollSubmission.getPoll() != null && pollSubmission.getPollChoice() != null) {
                sendVoteRequest(pollSubmission);
            } else {
                // Recursion depth grows with the number of invalid entries in a row.
                checkPollSubmission();
            }
        }
    }

    /**
     * Pending votes are dropped without being sent.
     */
    public void clearPollSubmission() {
        pollSubmissions.clear();
    }

    /**
     * Sends one vote, with the voter taken from the submission's content object when there is one.
     */
    public void sendVoteRequest(PollSubmission pollSubmission) {
        Timber.d("Send Vote Request");

        /* voter data */
        String voterId = null;
        String voterType = null;

        /* related content data */
        final CODESContentObject co = pollSubmission.getContentObject();
        // Without content, the vote is sent with a null voter id and type.
        if (co != null) {
            voterId = co.getPrimaryId();
            voterType = co.getType().getTypename();
        }

        String pollId = pollSubmission.getPoll().getPrimaryId();
        String choiceId = pollSubmission.getPollChoice().getPrimaryId();

        // If either id is empty, no request is made. onVoteCompleted then does not run, and the
        // queue waits for the next checkPollSubmission call.
        if (!TextUtils.isEmpty(pollId) && !TextUtils.isEmpty(choiceId)) {
            App.graph()
                    .apiClient()
                    .vote(pollId, choiceId, voterId, voterType, this::onVoteCompleted);
        }
    }

    /**
     * Applies the vote result and logs it, then moves on to the next queued submission through
     * finally, so the queue keeps draining after a failure too.
     */
    private void onVoteCompleted(ResponseContainer<VoteContent> response) {
        try {
            /* unwraps response */
            VoteContent voteContent = response.getData();

            /* updates gamification */
            Optional<Gamification> gamification = voteContent.getGamification();
            // The gamification state from the response replaces the state of the playing content.
            if (gamification.isPresent()) {
                gamification.ifPresent(g -> {
                    String content = g.getState();
                    PlayingContentLiveData.instance().updateState(content);
                });
            }

            /* updates user info content */
            UserInfo userInfo = voteContent.getUserInfo();
            // User info is updated only when the response includes it.
            if (userInfo != null)
                UserInfoLiveData.updateUserInfo(userInfo);

            /* log vote complete event */
            AnalyticsManager.logEvent(
                    R.string.event_poll_vote_successful,
                    "correct",
                    voteContent.getCorrect());
        } catch (DataRequestException e) {
            // A vote that failed to parse is logged as failed, and the next submission is still
            // sent.
            AnalyticsManager.logEvent(R.string.event_poll_vote_failed);
            e.printStackTrace();
        } finally {
            // This is what sends the next vote, so submissions go out one at a time in queue
            // order.
            checkPollSubmission();
        }
    }

    /**
     * Helper method to determine if the currently playing content matches the supplied video.
     *
     * @param video the reference to test
     */
    public static boolean isCurrentLinearVideo(Video video) {
        // True only when the playing item is a linear Video with the same primary id as the given
        // video. A null argument gives false.
        return video != null &&
                PlayingContentLiveData
                        .instance()
                        .getItem()
                        .filter(Video.class::isInstance)
                        .map(Video.class::cast)
                        .filter(current -> current.checkVideoType("linear"))
                        .map(CODESContentObject::getPrimaryId)
                        .filter(primaryId -> primaryId.equals(video.getPrimaryId()))
                        .isPresent();
    }

}
