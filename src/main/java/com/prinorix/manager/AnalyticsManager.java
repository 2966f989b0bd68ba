/*
 * Wraps the Flurry analytics agent in static helpers and adds app-specific reporting on top. Every
 * method that talks to Flurry first checks App's analyticsInitialized flag, which only init sets
 * after building the agent, so init must run before any event is recorded. Event names come from
 * string resources, and content index and playback position are bucketed into fixed ranges before
 * being sent. Gamification points go through assignPoints, which shows toast or alert feedback and
 * then updates the user's profile points.
 */
package com.prinorix.manager;

import android.app.Activity;
import android.content.Context;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.UserInfo;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.Utils;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {

    public static void logEventWithUserState(int eventId) {
        // Each such event carries the current user state as a single attribute.
        logEvent(eventId, "User State", UserInfoLiveData.getUserState());
    }

    public static void logEvent(int eventId, String key, String value) {
        if (!App.getInstance().analyticsInitialized) return;
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        FlurryAgent.logEvent(App.getInstance().getString(eventId), map);
    }

    public static void logEvent(int eventId, Map<String, String> map) {
        if (!App.getInstance().analyticsInitialized) return;
        FlurryAgent.logEvent(App.getInstance().getString(eventId), map);
    }

    public static void logEvent(int eventId) {
        if (!App.getInstance().analyticsInitialized) return;
        FlurryAgent.logEvent(App.getInstance().getString(eventId));
    }

    public static void logEvent(String string) {
        if (!App.getInstance().analyticsInitialized) return;
        FlurryAgent.logEvent(string);
    }

    public static void setUserId(String userId) {
        if (!App.getInstance().analyticsInitialized) return;
        FlurryAgent.setUserId(userId);
    }

    public static void setPulseEnabled(Boolean setReportLocation) {
        if (!App.getInstance().analyticsInitialized) return;
        // Flurry 12 has no runtime Pulse switch: Pulse is chosen only by FlurryAgent.Builder at init.
    }

    public static void init(Context context, String key) {
        // Until this runs, every other Flurry-facing method returns early because the flag is
        // still false.
        new FlurryAgent.Builder().build(context, key);
        App.getInstance().analyticsInitialized = true;
    }

    public static void onStartSession(Context appContext) {
        // A session starts only when the configuration holds an Android Flurry key; the key value
        // itself is not passed to the call.
        if (ConfigurationManager.getConstants() == null) return;
        if (!App.getInstance().analyticsInitialized) return;
        ConfigurationManager.getConstants().map(Constants::getFlurryApiKeyAndroid)
                .ifPresent(s -> FlurryAgent.onStartSession(appContext));
    }

    public static void onEndSession(Context appContext) {
        if (!App.getInstance().analyticsInitialized) return;
        FlurryAgent.onEndSession(appContext);
    }

    public static void onPageView() {
        if (!App.getInstance().analyticsInitialized) return;
        // Flurry 12 no longer counts page views, so there is nothing to send.
    }

    public static void onError(String errorId, String message, String errorClass) {
        if (!App.getInstance().analyticsInitialized) return;
        FlurryAgent.onError(errorId, message, errorClass);
    }

    public static void logSelectContentEvent(int selectContentEvent, CODESContentObject item) {
        Map<String, String> date = new HashMap<>();
        // Buckets the item's position, for example 7 gives "4-10"; 0 and negative values stay
        // "N/A", and a null index throws on unboxing.
        Integer index = item.getContentIndex();
        String result = "N/A";
        if (index != 0) {
            if (index == 1) {
                result = "1";
            } else if (index == 2) {
                result = "2";
            } else if (index == 3) {
                result = "3";
            } else if (index >= 4 && index <= 10) {
                result = "4-10";
            } else if (index >= 11 && index <= 20) {
                result = "11-20";
            } else if (index >= 21 && index <= 30) {
                result = "21-30";
            } else if (index >= 31) {
                result = "31-Max";
            }
        }
        date.put("Index", result);
        date.put("User State", UserInfoLiveData.getUserState());
        logEvent(selectContentEvent, date);
    }

    public static void logVideoFinished(int playbackPosition, int totalDuration) {
        Map<String, String> date = new HashMap<>();
        String result = "N/A";
        // The video counts as completed once the position reaches or passes the duration, for
        // example 120 of 120.
        String completed = totalDuration - playbackPosition <= 0 ? "Yes" : "No";
        // Positions are bucketed in the same units as the duration, so 45 gives "31-60", while 0
        // and negative values stay "N/A".
        if (playbackPosition != 0) {
            if (playbackPosition >= 1 && playbackPosition <= 10) {
                result = "1-10";
            } else if (playbackPosition >= 11 && playbackPosition <= 30) {
                result = "11-30";
            } else if (playbackPosition >= 31 && playbackPosition <= 60) {
                result = "31-60";
            } else if (playbackPosition >= 61 && playbackPosition <= 300) {
                result = "61-300";
            } else if (playbackPosition >= 301 && playbackPosition <= 600) {
                result = "301-600";
            } else if (playbackPosition >= 601 && playbackPosition <= 3000) {
                result = "601-3000";
            } else if (playbackPosition >= 3001) {
                result = "> 3000";
            }
        }
        date.put("Time Watched in Seconds", result);
        date.put("Completed Video", completed);
        date.put("User State", UserInfoLiveData.getUserState());
        logEvent(R.string.event_finished_watching_video, date);
    }

    public static void addPoints(Context context, ConfigurationManager.Gamification gamification) {
        assignPoints(context, ConfigurationManager.getGamificationPointValue(gamification));
    }

    public static void removePoints(Context context, ConfigurationManager.Gamification gamification) {
        // Removal reuses the configured value for the same action, negated.
        assignPoints(context, -ConfigurationManager.getGamificationPointValue(gamification));
    }

    private static void assignPoints(Context context, int value) {
        // A null context makes the call a no-op, since the toast, dialog and plural label all need
        // it.
        if (context == null) return;
        ConfigurationManager.getConstants().ifPresent((constants) -> {
            // Points change only when gamification is enabled and the user is logged in.
            if (constants.isGamificationEnabled() && UserInfoLiveData.isLoggedIn()) {
                StringBuilder builder = new StringBuilder();

                // The sign is written as a prefix and the number as its absolute value, so -5
                // becomes "- 5" followed by the plural label, and 0 gets no sign.
                if (value > 0) {
                    builder.append("+ ");
                } else if (value < 0) {
                    builder.append("- ");
                }

                builder.append(Math.abs(value));
                String pointsLabel = context.getResources().getQuantityString(R.plurals.plural_points, value);
                builder.append(" ").append(pointsLabel);

                // A zero value shows nothing and leaves the profile points unchanged.
                if (value != 0) {
                    if (value > 0) {
                        DialogUtils.showShortToast(context, builder.toString());
                        UserInfo userInfo = UserInfoLiveData.instance().getValue();

                        // The balance is read before addProfileGamePoints adds the new points, so
                        // a missing, unparsable or non-positive balance marks this as the user's
                        // first point.
                        Integer points = Utils.parseIntValue(userInfo != null && userInfo.getGamification().isPresent() ?
                                userInfo.getGamification().get().getPoints() : null, 0);

                        // First Point
                        if (points <= 0) {
                            // Only an Activity context can host the alert dialog; other contexts
                            // fall back to a long toast.
                            if (context instanceof Activity) {
                                DialogUtils.showAlert(context, R.string.hey, R.string.first_point);
                            } else {
                                DialogUtils.showLongToast(context, R.string.first_point);
                            }
                        }
                    }

                    // Both gains and losses reach the profile, but only gains are announced.
                    UserInfoLiveData.instance().addProfileGamePoints(value);
                }
            }
        });
    }
}
