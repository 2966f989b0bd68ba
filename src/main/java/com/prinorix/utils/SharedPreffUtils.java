/*
 * Keeps app settings in several private Android SharedPreferences files, each opened through the
 * App singleton on every call, behind static getters and setters. The files hold menu toggles,
 * launch flags, Gson-serialized message configuration maps, update state, the push token and app
 * version, and a general file for auth, parental, audio, refresh and popup values. The class holds
 * no state of its own apart from the shared Gson instance, so App.getInstance() must be ready
 * before any method runs. Every write goes through apply(), which updates the in-memory copy at
 * once and writes to disk in the background.
 */
package com.prinorix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.message.Message;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SharedPreffUtils {
    /**
     * One Gson instance serves every configuration load and store; Gson is thread-safe, so sharing
     * it is fine.
     */
    private static final Gson GSON = new Gson();
    /**
     * Public so callers can use it as a menu key; getMenuPrefs forces the default for this key to
     * true.
     */
    public static final String SOUND_ENABLED="soundEnabled";
    private static final String PREFS_LAUNCH_PARAMS = "prefs_launch_params";
    private static final String PREFS_MENU = "prefs_menu";
    /**
     * Name of the general preferences file used by getSharedPreferences and all the private
     * loadPrefs/savePrefs overloads.
     */
    private static final String PREFS_NAME = "TG";
    private static final String PREF_MESSAGES_CONFIG = "pref_config";
    private static final String UPDATE_PREFS_NAME = "Update";

    private static final String FCM_PREFS_NAME = "GCM";

    private static final String NOTIFICATION_BADGE_SHOW = "notification_badge_show";

    private static final String P_DISABLE_NARRATION = "p_disable_narration";
    private static final String P_DISABLE_RADIO = "disabled_radio";
    /**
     * The setDisableExternalLink setter stores "YES" under this key when links are disabled.
     */
    private static final String P_DISABLE_EXTERNAL_LINK = "enable_external";
    private static final String P_EFFECT_VOLUME= "p_effect_volume";
    private static final String P_FIRST_LAUNCH = "param_first_launch";
    private static final String P_LAST_REFRESH_TIME = "last_refresh_time";
    private static final String P_MUSIC_VOLUME = "p_music_volume";
    private static final String P_PARENT_CONTROL = "preschoolLock";
    private static final String P_PARENT_EMAIL_ADDRESS = "parentsEmailAddress";
    private static final String P_TOKEN = "auth_token";
    private static final String P_TOKEN_EXPIRES = "expires";
    /**
     * disableForcePushRegistration stores "0" here; the entry reads as "" when it has never been
     * written.
     */
    private static final String P_FORCE_PUSH_REGISTRATION = "forcePushRegistration";
    private static final String P_MESSAGE_CONFIGURATION = "config";
    private static final String P_CONTEXT_MESSAGE_CONFIGURATION = "config";
    private static final String P_RADIO_LIKED_SHOWN = "radioLikedShown";
    private static final String FAVORITES_POPUP = "favorites_popup";
    private static final String P_CUES_HELP_OVERLAY_COUNT_VIEWED = "cuesHelpOverlayCountViewed";

    private static final String P_UPDATE_WAS_ERROR = "was_error_uploading_install";
    private static final String P_UPDATE_TYPE = "update_type";
    private static final String P_UPDATE_VERSION = "update_version";
    private static final String P_UPDATE_LINK = "update_link";
    private static final String P_UPDATE_IS_INSTALLED = "isInstalled";
    private static final String P_UPDATE_FILE = "update_file";

    private static final String P_FCM_TOKEN = "fcm_token";
    private static final String P_FCM_APP_VERSION = "appVersion";

    private static final String NOTIFICATION_LAST_ACCESS = "last_notification_access";

    private static final String PROFILE_PASS_USER = "password";

    private static final String P_FREE_TO_PLAY_TIMESTAMP = "freeToPlayTimestamp";

    /**
     * Menu toggles live in their own file, so listeners added through registerMenuListener only
     * fire for menu keys.
     */
    private static SharedPreferences getMenuPreferences(){
        return App.getInstance().getSharedPreferences(PREFS_MENU, Context.MODE_PRIVATE);
    }

    public static void saveMenuPrefs(String key, final boolean param){
        getMenuPreferences().edit().putBoolean(key, param).apply();
    }

    /**
     * The stored value always wins; the default matters only when the key is absent.
     */
    public static boolean getMenuPrefs(String key, boolean defParam) {
        //default settings always on for sound menu
        if(SOUND_ENABLED.equalsIgnoreCase(key)){
            defParam=true;
        }
        return getMenuPreferences().getBoolean(key, defParam);
    }

    /**
     * SharedPreferences holds listeners weakly, so the caller must keep a strong reference and
     * pair each call with unRegisterMenuListener.
     */
    public static void registerMenuListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        getMenuPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unRegisterMenuListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        getMenuPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    private static SharedPreferences getLaunchParamsPreferences(){
        return App.getInstance().getSharedPreferences(PREFS_LAUNCH_PARAMS, Context.MODE_PRIVATE);
    }

    public static void saveLaunchParamsPrefs(String key, final boolean param){
        getLaunchParamsPreferences().edit().putBoolean(key, param).apply();
    }

    /**
     * Reports presence only, so the result is true even if the stored flag is false.
     */
    public static boolean containLaunchPrefs(String key){
        return getLaunchParamsPreferences().contains(key);
    }

    private static SharedPreferences getConfigPreferences() {
        return App.getInstance().getSharedPreferences(PREF_MESSAGES_CONFIG,
                Context.MODE_PRIVATE);
    }

    // Context and general message configurations are stored under the same key
    public static void storeContextMessageConfiguration(
            final Map<String, Message.MessageConfiguration> configuration) {
        SharedPreferences configPreferences = getConfigPreferences();
        // The whole map is written as one JSON string under the shared key, replacing any earlier
        // value.
        configPreferences.edit().putString(P_CONTEXT_MESSAGE_CONFIGURATION, GSON.toJson(configuration)).apply();
    }

    /**
     * Returns whatever either store method last wrote, because both use the same key.
     */
    public static Map<String, Message.MessageConfiguration> loadContextMessageConfiguration() {
        SharedPreferences configPreferences = getConfigPreferences();
        // The "{}" default yields an empty map when nothing is stored; a null map stored earlier
        // is written as "null" and loads back as null.
        return GSON.fromJson(configPreferences.getString(P_CONTEXT_MESSAGE_CONFIGURATION, "{}"),
                new TypeToken<Map<String, Message.MessageConfiguration>>() {
                }.getType());
    }

    public static void storeMessageConfiguration(final Map<String, Message.MessageConfiguration> configuration) {
        SharedPreferences configPreferences = getConfigPreferences();
        configPreferences.edit().putString(P_MESSAGE_CONFIGURATION, GSON.toJson(configuration)).apply();
    }

    public static Map<String, Message.MessageConfiguration> loadMessageConfiguration() {
        SharedPreferences configPreferences = getConfigPreferences();
        return GSON.fromJson(configPreferences.getString(P_MESSAGE_CONFIGURATION, "{}"),
                new TypeToken<Map<String, Message.MessageConfiguration>>() {
                }.getType());
    }

    private static SharedPreferences getUpdatePreferences() {
        return App.getInstance().getSharedPreferences(UPDATE_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    public static String getUpdateType() {
        // An empty string means no update has been recorded.
        return getUpdatePreferences().getString(P_UPDATE_TYPE, "");
    }

    public static float getUpdateVersion() {
        // 0F means no update version has been stored.
        return getUpdatePreferences().getFloat(P_UPDATE_VERSION, 0F);
    }

    public static String getUpdateLink() {
        return getUpdatePreferences().getString(P_UPDATE_LINK, "");
    }

    public static boolean isUpdateWasError() {
        return getUpdatePreferences().getBoolean(P_UPDATE_WAS_ERROR, false);
    }

    public static boolean isUpdateInstalled() {
        return getUpdatePreferences().getBoolean(P_UPDATE_IS_INSTALLED, false);
    }

    public static void setUpdate(String type, float version, String link, boolean wasError, boolean isInstalled, String file) {
        // All six fields go through one editor, so they are applied together and a reader never
        // sees a half-written update record.
        getUpdatePreferences().edit()
                .putString(P_UPDATE_TYPE, type)
                .putFloat(P_UPDATE_VERSION, version)
                .putString(P_UPDATE_LINK, link)
                .putBoolean(P_UPDATE_WAS_ERROR, wasError)
                .putBoolean(P_UPDATE_IS_INSTALLED, isInstalled)
                .putString(P_UPDATE_FILE, file)
                .apply();
    }


    private static SharedPreferences getFCMPreferences(){
        return App.getInstance().getSharedPreferences(FCM_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setAppVersion(int appVersion) {
        getFCMPreferences().edit().putInt(P_FCM_APP_VERSION, appVersion).apply();
    }

    public static int getAppVersion() {
        // Integer.MIN_VALUE marks that no version has ever been stored, so any real version
        // compares as different.
        return getFCMPreferences().getInt(P_FCM_APP_VERSION, Integer.MIN_VALUE);
    }

    public static void setFCMToken(String fcmToken) {
        getFCMPreferences().edit().putString(P_FCM_TOKEN, fcmToken).apply();
    }

    public static String getFCMToken() {
        // An empty string means no push token has been saved yet.
        return getFCMPreferences().getString(P_FCM_TOKEN, "");
    }

    private static SharedPreferences getSharedPreferences() {
        return App.getInstance().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * String overloads return "" by default; the boolean and long overloads below take their
     * default explicitly.
     */
    private static String loadPrefs(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getString(key, "");
    }

    private static String loadPrefs(String key, String defValue) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getString(key, defValue);
    }

    private static void savePrefs(String key, String value) {
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static void savePrefs(String key, long value) {
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private static void savePrefs(String key, boolean value) {
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static boolean loadPrefs(String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Calls that pass an int literal such as 0 or -1 widen to this long overload; getLong throws
     * ClassCastException if the key holds a different type.
     */
    private static long loadPrefs(String key, long defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getLong(key, defaultValue);
    }

    public static void setRadioLikedShown(boolean value) {
        getSharedPreferences().edit().putBoolean(P_RADIO_LIKED_SHOWN, value).apply();
    }

    public static boolean isRadioLikedShown() {
        return getSharedPreferences().getBoolean(P_RADIO_LIKED_SHOWN, false);
    }

    public static void firstLaunch() {
        // Stores false, so isFirstLaunch reports true only until the first call to this method.
        savePrefs(P_FIRST_LAUNCH, false);
    }

    public static boolean isFirstLaunch() {
        // The default is true, so a fresh install counts as a first launch.
        return loadPrefs(P_FIRST_LAUNCH, true);
    }

    public static void disableForcePushRegistration() {
        savePrefs(P_FORCE_PUSH_REGISTRATION, "0");
    }

    public static String getForcePushRegistration() {
        return loadPrefs(P_FORCE_PUSH_REGISTRATION, "");
    }

    public static void setParentEmailAddress(String emailAddress) {
        savePrefs(P_PARENT_EMAIL_ADDRESS, emailAddress);
    }

    public static String getParentEmailAddress() {
        // The null default lets callers tell an unset address from an empty one.
        return loadPrefs(P_PARENT_EMAIL_ADDRESS, null);
    }

    public static void setEnabledParentControl(boolean enabled) {
        // Flags in the general file are stored as "YES"/"NO" strings, and the readers compare
        // exactly against "YES", so an absent key counts as off.
        savePrefs(P_PARENT_CONTROL, enabled ? "YES" : "NO");
    }

    public static boolean isEnabledParentalControl() {
        return "YES".equals(loadPrefs(P_PARENT_CONTROL));
    }

    public static void setDisableExternalLink(boolean disableExternalLink) {
        savePrefs(P_DISABLE_EXTERNAL_LINK, disableExternalLink  ? "YES" : "NO");
    }

    public static boolean isDisabledExternalLink() {
        return "YES".equals(loadPrefs(P_DISABLE_EXTERNAL_LINK));
    }

    public static void setDisableRadio(boolean isDisableRadio) {
        savePrefs(P_DISABLE_RADIO, isDisableRadio  ? "YES" : "NO");
    }

    public static boolean isRadioDisabled() {
        // Unlike the other YES/NO flags, the default here is "YES", so radio counts as disabled
        // until setDisableRadio(false) is saved.
        return "YES".equals(loadPrefs(P_DISABLE_RADIO, "YES"));
    }

    public static void setTokenExpire(int timeInSeconds){
        // Stored as a decimal string, so 3600 becomes "3600"; getTokenExpire returns that string,
        // or "" when unset.
        savePrefs(P_TOKEN_EXPIRES, Integer.toString(timeInSeconds));
    }

    public static String getTokenExpire(){
        return loadPrefs(P_TOKEN_EXPIRES);
    }

    public static void setToken(String token) {
        savePrefs(P_TOKEN, token);
    }

    public static String getToken(){
        return loadPrefs(P_TOKEN);
    }

    public static void setDisableNarration(boolean disable) {
        savePrefs(P_DISABLE_NARRATION, disable ? "YES" : "NO");
    }

    public static boolean isDisabledNarration() {
        return "YES".equals(loadPrefs(P_DISABLE_NARRATION));
    }

    public static void setEffectVolume(int value){
        savePrefs(P_EFFECT_VOLUME, String.valueOf(value));
    }

    public static int getEffectVolume(){
        // Falls back to "100" when unset; values written by setEffectVolume always parse, but any
        // other non-numeric string makes parseInt throw NumberFormatException.
        return Integer.parseInt(loadPrefs(P_EFFECT_VOLUME, "100"));
    }

    public static void setMusicVolume(int value){
        savePrefs(P_MUSIC_VOLUME, String.valueOf(value));
    }

    public static int getMusicVolume(){
        // Uses the same "100" default and parsing rule as getEffectVolume.
        return Integer.parseInt(loadPrefs(P_MUSIC_VOLUME, "100"));
    }

    public static void resetLastRefreshTime(){
        // Stamps the current wall-clock time; checkIsNeedRefreshData measures elapsed time from
        // this value.
        getSharedPreferences().edit().putLong(P_LAST_REFRESH_TIME, System.currentTimeMillis()).apply();
    }

    public static boolean checkIsNeedRefreshData(){
        long now = System.currentTimeMillis();
        // The configured interval is in seconds; when it is null, Common.REFRESH_INTERVAL is used
        // as milliseconds with no conversion.
        Integer interval = App.graph().configurationManager().getConfig().getConfiguration().getRefreshInterval();
        long refreshInterval = interval != null ? TimeUnit.SECONDS.toMillis(interval) : Common.REFRESH_INTERVAL;
        long lastRefreshTime =  getSharedPreferences().getLong(P_LAST_REFRESH_TIME, -1);
        // -1 means resetLastRefreshTime was never called, so the result stays false until the
        // first stamp. With an interval of 60, refreshInterval is 60000; a stamp at 1,000,000
        // gives true at 1,060,001 but false at exactly 1,060,000, because the comparison is
        // strict.
        return lastRefreshTime != -1 && (now - lastRefreshTime ) > refreshInterval;
    }

    public static void setCuesHelpOverlayCountViewed(long count){
       savePrefs(P_CUES_HELP_OVERLAY_COUNT_VIEWED, count);
    }

    public static long getCuesHelpOverlayCountViewed(){
        // The 0 literal widens to the long overload, so an unset count reads as 0.
        return loadPrefs(P_CUES_HELP_OVERLAY_COUNT_VIEWED, 0);
    }

    public static boolean isShowBadgeNotification() {
        // Defaults to true; setLastNotificationAccess is the only method here that turns it off.
        return loadPrefs(NOTIFICATION_BADGE_SHOW, true);
    }

    public static void setLastNotificationAccess(long lastNotification) {
        // Both values share one editor, so recording the access time and hiding the badge are
        // applied together.
        getSharedPreferences().edit().putLong(NOTIFICATION_LAST_ACCESS, lastNotification)
                .putBoolean(NOTIFICATION_BADGE_SHOW, false).apply();
    }

    public static long getLastNotificationAccess() {
        // -1 means no access has been recorded yet.
        return loadPrefs(NOTIFICATION_LAST_ACCESS, -1);
    }

    public static void setpFreeToPlayTimestamp(long freeToPlayTimestamp) {
        getSharedPreferences().edit().putLong(P_FREE_TO_PLAY_TIMESTAMP, freeToPlayTimestamp).apply();
    }

    public static long getFreeToPlayTimeStamp() {
        // -1 means no free-to-play timestamp has been stored.
        return loadPrefs(P_FREE_TO_PLAY_TIMESTAMP, -1);
    }

    public static boolean isEnableFavoritesPopup() {
        // Stays true until disableFavoritesPopup writes false; nothing in this class turns it back
        // on.
        return loadPrefs(FAVORITES_POPUP, true);
    }

    public static void disableFavoritesPopup() {
        getSharedPreferences().edit().putBoolean(FAVORITES_POPUP, false).apply();
    }

    public static void setUserPassword(final String password) {
        // Stored as a plain string in the general file and read back by getUserPassword, with ""
        // when unset.
        savePrefs(PROFILE_PASS_USER, password);
    }

    public static String getUserPassword() {
        return loadPrefs(PROFILE_PASS_USER);
    }
}
