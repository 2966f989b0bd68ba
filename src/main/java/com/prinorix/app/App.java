/*
 * Holds process-wide state for the app as its Application: onCreate measures the display, creates
 * the dependency graph and loads configuration. It then fills the user agent, starts the
 * advertising ID lookup, grades RAM and, on some API levels, replaces the default HTTPS socket
 * factory. Other code reaches this state through the static getInstance and graph accessors, which
 * return null until onCreate has set them. The auth token is kept both in memory and in
 * preferences, with an expiry in epoch seconds that getToken checks on every read. Display size is
 * resolved first by model-specific rules and then by the Display call the API level supports.
 */
package com.prinorix.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.prinorix.AppUtil;
import com.prinorix.R;
import com.prinorix.app.di.Graph;
import com.prinorix.app.di.GraphImpl;
import com.prinorix.device.DeviceInfo;
import com.prinorix.entity.Show;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.network.ApiClientImpl;
import com.prinorix.network.request.DefaultRequestProvider;
import com.prinorix.network.request.modifier.RequestModifierFactory;
import com.prinorix.utils.SharedPreffUtils;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

import java8.util.stream.RefStreams;

import javax.net.ssl.HttpsURLConnection;

import org.cocos2dx.lib.Cocos2dxHelper;

import timber.log.Timber;

public class App extends MultiDexApplication implements Cocos2dxHelper.Cocos2dxHelperListener
{
    /**
     * Set in onCreate after AppUtil.onCreate; getInstance returns null before that, so static
     * helpers such as isGooglePlayServicesAvailable only work once onCreate has assigned it.
     */
    private static App sInstance;
    private GraphImpl diGraph;
    private String authToken;
    private String userAgent;
    private Point deviceSize;
    private Point screenSize;
    /**
     * Token expiry in seconds since the epoch; zero marks no valid token, and getToken reloads it
     * from preferences once it is in the past.
     */
    private int expires;

    // Activity tracking variables
    private AppActivityLifecycleCallback appActivityLifecycleCallback;
    public static final String ACTION_LOGIN_STATUS_CHANGED = "com.prinorix.app.action.action_login_status_changed";

    private BackgroundPlaybackLifeCycleCallback backgroundPlaybackLifeCycleCallback;
    private Show currentShow;
    public String loginPromptFrom;
    public boolean appWasOpened = false;
    private boolean jumpAllEnabled;
    private String deviceIDFA;
    /**
     * Set by markInitialization after AppInitializer has finished its startup work; read through
     * isInitialized.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    private String playerErrorUrl = null;
    private String playerErrorTimingString = null;
    private ExoPlaybackException playerErrorPlaybackException = null;
    public boolean isHighRAMDevice = false;
    public boolean analyticsInitialized = false;


    public static App getInstance() {
        return sInstance;
    }

    /**
     * Picks the advertising ID source. When Play Services are missing, it first reads the secure
     * settings and keeps a non-empty value at once. Otherwise, or if that value is empty, it
     * queries AdvertisingIdClient on a background task. The result reaches deviceIDFA only when
     * onPostExecute runs, so getDeviceIDFA returns an empty string until then, and a null from a
     * failed lookup also reads back as empty.
     */
    public void requestDeviceIDFA(){

       if( !isGooglePlayServicesAvailable() ) {

           String deviceIDFA = "";

           try {
               ContentResolver contentResolver = getContentResolver();
               // Throws when the setting is missing, which skips the settings lookup
               Settings.Secure.getInt(contentResolver, "limit_ad_tracking");
               deviceIDFA = Settings.Secure.getString(contentResolver, "advertising_id");
           } catch (Settings.SettingNotFoundException e) {
               deviceIDFA = "";
           }

           // A null or empty value falls through to the AdvertisingIdClient lookup below instead
           // of returning.
           if( deviceIDFA != null && deviceIDFA.length() > 0 ) {
               this.deviceIDFA = deviceIDFA;
               return;
           }
       }

       // Use AdvertisingIdClient to fetch the IFA
       AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

           @Override
           protected String doInBackground(Void... params) {

               // Each failure is printed and leaves adInfo null, so the task then returns null.
               AdvertisingIdClient.Info adInfo = null;
               try {
                   adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
               } catch (GooglePlayServicesNotAvailableException e) {
                   e.printStackTrace();
               } catch (GooglePlayServicesRepairableException e) {
                   e.printStackTrace();
               } catch (IOException e) {
                   e.printStackTrace();
               }

               String adId = null;

               if (adInfo != null) {
                   try {
                       adId = adInfo.getId();
                   } catch (NullPointerException e) {
                       e.printStackTrace();
                   }
               }
               return adId;
           }


           @Override
           protected void onPostExecute(String adId) {
               // onPostExecute runs on the main thread, so the field is written there rather than
               // from the worker thread.
               deviceIDFA =  adId;
           }
       };
       task.execute();
    }

    public String getDeviceIDFA(){
        if( deviceIDFA != null)
            return deviceIDFA;
        return "";
    }



    public String networkCountry = null;
    /**
     * Computes the country once and caches it in networkCountry. A non-null
     * Common.DEBUG_NETWORK_COUNTRY replaces the value, lowercased, on every call, even after
     * caching.
     */
    public String getNetworkCountry(){

        if( networkCountry == null )
            networkCountry = getDeviceCountryCode();

        if( Common.DEBUG_NETWORK_COUNTRY != null) {
            networkCountry = Common.DEBUG_NETWORK_COUNTRY.toLowerCase();
        }

        return networkCountry;
    }

    // Attempts to determine the country of origin most accurately
    private String getDeviceCountryCode() {

        // Telephony is consulted only off TV. The order is the SIM country, then the home operator
        // property on CDMA phones or the network country on others. Each is accepted only as a
        // two-letter code and returned in lowercase; for example, an empty SIM code on a GSM phone
        // whose network code is FR yields fr.
        if( ! Common.isTV() ) {

            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {

                String countryIso = tm.getSimCountryIso();

                if (countryIso != null && countryIso.length() == 2)
                    return countryIso.toLowerCase();

                int phoneType = tm.getPhoneType();

                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                    countryIso = getCDMACountryIso();

                }

                else {
                    countryIso = tm.getNetworkCountryIso();
                }

                if (countryIso != null && countryIso.length() == 2)
                    return countryIso.toLowerCase();

            }
        }

        // SIM country code is null, SIM state isn't SIM_STATE_READY,
        // device doesn't have a telephony radio


        String localeCcString;

        // API 24 and later expose a locale list whose first entry is the primary locale; older
        // levels have only the single locale field.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            localeCcString = getApplicationContext().getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        else {
            localeCcString = getApplicationContext().getResources().getConfiguration().locale.getCountry();
        }

        if (localeCcString != null && localeCcString.length() == 2) {
            return localeCcString.toLowerCase();
        }

        // No usable country from telephony or locale, fall back to "us"
        return "us";
    }

    /**
     * Reads the home operator property through reflection on android.os.SystemProperties and maps
     * its first three digits to an upper-case country code through the switch; the caller
     * lowercases it. A value shorter than three characters, a missing property or any reflection
     * failure is swallowed. An unlisted prefix also gives null, which the caller treats as not
     * found.
     */
    private static String getCDMACountryIso() {
        try
        {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String homeOperator = (String) get.invoke(c, "ro.cdma.home.operator.numeric");
            // For example, a property of 310260 gives 310, which the switch maps to US.
            int mcc = Integer.parseInt(homeOperator.substring(0, 3));
            switch (mcc)
            {
                case 330:
                    return "PR";
                case 310:
                case 311:
                case 312:
                case 316:
                    return "US";
                case 460:
                    return "CN";
                case 455:
                    return "MO";
                case 450:
                    return "KR";
                case 634:
                    return "SD";
                case 414:
                    return "MM";
                case 434:
                    return "UZ";
                case 619:
                    return "SL";
                case 255:
                    return "UA";
                case 204:
                    return "NL";
                case 232:
                    return "AT";
                case 262:
                    return "DE";
                case 247:
                    return "LV";
                case 283:
                    return "AM";
            }

        } catch (StringIndexOutOfBoundsException | ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | NullPointerException ignored) { }
        return null;
    }

    /**
     * Relies on getInstance, so it only works after onCreate has assigned sInstance. Any result
     * other than SUCCESS, including one that asks for an update, counts as unavailable.
     */
    public static boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(App.getInstance().getApplicationContext());
        return (result == ConnectionResult.SUCCESS);
    }

    public Point getDeviceSize(){
        return deviceSize;
    }

    /**
     * Returns null until onCreate has created the graph, so callers must run after startup.
     */
    public static Graph graph() {
        return getInstance().diGraph;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appActivityLifecycleCallback = new AppActivityLifecycleCallback();
        registerActivityLifecycleCallbacks(appActivityLifecycleCallback);

        backgroundPlaybackLifeCycleCallback = new BackgroundPlaybackLifeCycleCallback();
        registerActivityLifecycleCallbacks(backgroundPlaybackLifeCycleCallback);


        // deviceSize comes from the DisplayMetrics of the default display, while screenSize goes
        // through getDisplaySize and its model and API rules, so the two can differ.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        deviceSize = new Point();
        deviceSize.x = metrics.widthPixels;
        deviceSize.y = metrics.heightPixels;
        screenSize = getDisplaySize(windowManager.getDefaultDisplay());




        AppUtil.onCreate(this);

        // Assigned before the graph and the calls below, because requestDeviceIDFA and
        // performRAMCheck reach the app through getInstance.
        sInstance = this;
        diGraph = new GraphImpl();
        // Configuration is loaded here, before AppUtil.onConstantsLoaded reads the constants and
        // before AppInitializer builds networking from the same configuration.
        diGraph.configurationManager().loadConfiguration(this);

        Timber.tag("Device").d("Network Country: "+" "+getNetworkCountry());

        AppUtil.onConstantsLoaded(this, ConfigurationManager.getConstants());




        try {
            // The user agent is kept for buildHttpDataSourceFactory; if the player library throws
            // while building it, a fixed Dalvik-style string is used instead.
            userAgent =
                    Util.getUserAgent( this, "CODESVideoPlayer");
        } catch( RuntimeException e ) {
            userAgent = "Dalvik/1.4.0 (Linux; U; Android Unknown Version; Unknown Device)";
        }


        jumpAllEnabled = true;
        loginPromptFrom = "Lock";


        // Begins asynchronously retrieving the device IDFA
        requestDeviceIDFA();

        performRAMCheck();

        initSSLSocketFactory();
    }

    public AppActivityLifecycleCallback getAppActivityLifecycleCallback() {
        return appActivityLifecycleCallback;
    }

    public BackgroundPlaybackLifeCycleCallback getBackgroundPlaybackLifeCycleCallback() {
        return backgroundPlaybackLifeCycleCallback;
    }

    public Point getScreenSize(){
        return screenSize;
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public void markInitialization() {
        initialized.set(true);
    }

    GraphImpl getInternalGraph() {
        return diGraph;
    }


    @Override
    public void runOnGLThread(Runnable runnable) {

    }

    @Override
    public void showDialog(String title, String message) {

    }

    public Show getCurrentShow() {
        return currentShow;
    }

    public void setCurrentShow(Show currentShow) {
        this.currentShow = currentShow;
    }


    /**
     * Wraps the HTTP factory in a DefaultDataSourceFactory, which reads non-HTTP URIs such as
     * files and content itself and hands HTTP ones to the inner factory; both share the bandwidth
     * meter.
     */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    /** Returns a {@link HttpDataSource.Factory}. */
    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Uses the user agent fixed in onCreate, so it should be called only after startup.
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    private void initSSLSocketFactory()
    {
        // Applies only on API levels 16 through 21, since the upper bound excludes LOLLIPOP_MR1.
        // The replacement becomes the default for every HttpsURLConnection in the process, and a
        // setup failure leaves the platform default in place.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            try
            {
                HttpsURLConnection.setDefaultSSLSocketFactory(new CODESSSLSocketFactory());
            }
            catch (KeyManagementException | NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the token first, so the refresh broadcasts sent by updateUserInfo come after the
     * logout. It then wipes the stored password, downloads, local history, favorites and the
     * network cache, and finally notifies receivers and any TV session.
     */
    public void logout()
    {
        // A null token with zero lifetime skips the early return in setToken, so the stored expiry
        // becomes the current second.
        setToken(null, 0);
        updateUserInfo();

        UserInfoLiveData.updateUserInfo(null);

        SharedPreffUtils.setUserPassword(null);
        AnalyticsManager.setUserId(null);

        AnalyticsManager.logEvent(R.string.event_logged_out);

        graph().downloadsManager().removeAllDownloads();

        graph().localContentManager().clearLocalRecentlyWatched();
        graph().localContentManager().clearFavorites();
        graph().requestExecutor().clearNetworkCache();

        sendBroadcast(new Intent( "com.prinorix.radio.RadioSettings.LOGOUT"));

        // Send logout notification to TV
        if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
            App.graph().connectSDKManager().sendTVCommand("token://anonymous/Android");
        }
    }


    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get
     * ACTION_LOGIN_STATUS_CHANGED.
     */
    public void refreshApp() {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(ACTION_LOGIN_STATUS_CHANGED));
    }

    /**
     * Returns the token only while it is non-empty and its expiry is in the future. For example,
     * with now at 1000 and a stored expiry of 900, expires becomes 0 and null is returned even if
     * a token is stored; with a stored expiry of 5000, the token is returned.
     */
    public String getToken() {
        int now = (int) (System.currentTimeMillis() / 1000);

        // refresh the expiration time from preferences when the one in memory has passed
        if (expires < now) {
            String strExpires = SharedPreffUtils.getTokenExpire();
            if (TextUtils.isEmpty(strExpires)) {
                expires = 0;
            } else {
                expires = Integer.valueOf(strExpires);
            }

            if (expires < now) {
                expires = 0;
            }
        }

        String strToken = null;
        // then try to get token from memory
        if (TextUtils.isEmpty(authToken)) {
            strToken = SharedPreffUtils.getToken();
            authToken = strToken; // save for later
        } else {
            strToken = authToken;
        }

        if (expires > 0 && !TextUtils.isEmpty(strToken)) {
            return strToken;
        }

        return null;
    }

    /**
     * Sends two local broadcasts, the login status action and the login button action. It also
     * pushes the current token from getToken to the TV app when one is playing.
     */
    public void updateUserInfo() {
        refreshApp();
        sendBroadcastForUpdateLoginBtn();

        // Send login token to TV
        if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
            App.graph().connectSDKManager().sendTVCommand("token://"+getToken()+"/Android");
        }

    }

    public void sendBroadcastForUpdateLoginBtn()
    {
        Intent intent = new Intent("update-login-btn");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Stores the token with an expiry of now plus timeInSeconds; for example, a lifetime of 3600
     * given at second 1000 stores 4600. Only authToken and preferences change here; the in-memory
     * expires is reloaded by getToken once it has passed.
     */
    public void setToken(String token, int timeInSeconds) {
        if (!TextUtils.isEmpty(token) && token.equals(authToken) && timeInSeconds == 0) {
            // same token without a new lifetime, nothing to store
            return;
        }


        int expiresTime = (int) ((System.currentTimeMillis() / 1000) + timeInSeconds);
        authToken = token;
        SharedPreffUtils.setToken(authToken);
        SharedPreffUtils.setTokenExpire(expiresTime);
    }

    /**
     * Compares the configured maximum with what DeviceInfo reports and logs the outcome. For
     * example, 720 against a device maximum of 1080 logs Restricted to 720p, while equal or higher
     * values log Approved.
     */
    public void setMaxVideoResolution(int maxVideoResolution){
        int systemMaxResolution = (new DeviceInfo(App.this)).getMaxSupportedResolution();
        if (maxVideoResolution < systemMaxResolution)
            Timber.tag("Device").d("Restricted to "+maxVideoResolution+"p by Configuration");
        else
            Timber.tag("Device").d("Approved to "+maxVideoResolution+"p by Configuration");
    }

    public boolean shouldJumpAll(){
        return jumpAllEnabled;
    }

    public void setShouldJumpAll(boolean enableJump){
        jumpAllEnabled = enableJump;
    }

    /**
     * Rebuilds the API client from the current configuration's request definitions, reusing the
     * request executor that AppInitializer placed in the graph, so it must run after
     * initialization. The known request modifiers are registered on the new client before it
     * replaces the old one in the graph.
     */
    public void updateAPIClient() {

        ApiClientImpl apiClient = new ApiClientImpl(diGraph.requestExecutor(), new DefaultRequestProvider(graph().configurationManager().getConfig().getConfiguration().getRequests()),new DeviceInfo(this));
        RefStreams.of(RequestModifierFactory.createKnownRequestModifiers()).forEach(apiClient::registerRequestModifier);
        diGraph.setApiClient(apiClient);
    }

    /**
     * Counts a device as high RAM from 1.5 GiB of total memory: 2147483648 bytes divide to 2.0 and
     * pass, while 1073741824 bytes give 1.0 and fail. Any exception, including a missing
     * ActivityManager, leaves the flag false.
     */
    private void performRAMCheck()
    {
        try
        {
            ActivityManager activityManager = (ActivityManager) App.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);


            // The divisor 1024*1024*1024 still fits in an int, and the cast to double keeps the
            // fraction.
            double  totalRamInGiGaBytes = (double) memInfo.totalMem / (1024 * 1024 * 1024); //1GB
            if(totalRamInGiGaBytes >= 1.5)
            {
                isHighRAMDevice = true;
            }
            else
            {
                isHighRAMDevice = false;
            }
        }
        catch (Exception e)
        {
            isHighRAMDevice = false;
        }
    }

    /**
     * Measures the display again on each call. Both sides must reach 3840 by 2160, so 3840x2160
     * passes, while a portrait 2160x3840 report or 2560x1440 does not.
     */
    public boolean isUHD() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point pt = getDisplaySize(windowManager.getDefaultDisplay());
        Timber.tag("DEVICE").d("WIDTH: " + pt.x + " HEIGHT: " + pt.y);
        return pt.x >= 3840 && pt.y >= 2160;
    }

    /**
     * Tries model-specific sources before the Display API: the sys.display-size property on SHIELD
     * models, then a 4K panel feature or 4K in the model name on BRAVIA models, each returning
     * early. Otherwise it fills the point from the newest Display call the API level supports.
     */
    @TargetApi(23)
    @SuppressWarnings("deprecated")
    public Point getDisplaySize(Display display)
    {
        Point point = new Point();

        // The property must split on x into exactly two parts, as 3840x2160 gives 3840 by 2160; an
        // empty value or any other shape falls through to the checks below.
        if(Build.MODEL.toLowerCase().contains("shield"))
        {
            String displaySize = getPropValueString("sys.display-size");
            if (!displaySize.isEmpty())
            {
                String[] dimensions = displaySize.split("x");
                if (dimensions.length == 2)
                {
                    return new Point(Integer.parseInt(dimensions[0]), Integer.parseInt(dimensions[1]));
                }
            }
        }

        // SONY BRAVIA devices that declare the 4K panel feature are treated as 3840x2160
        if (Build.MODEL != null && Build.MODEL.startsWith("BRAVIA") && getPackageManager().hasSystemFeature("com.draratro.dtv.hardware.panel.qfhd"))
        {
            return new Point(3840, 2160);
        }

        // BRAVIA models with 4K in the model name
        if (Build.MODEL != null && Build.MODEL.contains("BRAVIA") && Build.MODEL.contains("4K"))
        {
            return new Point(3840, 2160);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            getDisplaySizeV23(display, point);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getDisplaySizeV17(display, point);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            getDisplaySizeV16(display, point);
        }
        else
        {
            getDisplaySizeV9(display, point);
        }

        return point;
    }

    @TargetApi(23)
    private void getDisplaySizeV23(Display display, Point point)
    {
        Display.Mode resolution = null;
        int           width      = 0;
        int           height     = 0;

		// Reports the physical size of the active mode; an empty mode list yields 0x0,
		// and a null display defaults to 1920x1080.
		if( display != null ) {

			Display.Mode[] modes = display.getSupportedModes();
			if( modes.length > 0 ) {
				resolution = display.getMode(); // active mode
				width = resolution.getPhysicalWidth();
				height = resolution.getPhysicalHeight();
			}
			point.x = width;
			point.y = height;
		}
		else {
			point.x = 1920;
			point.y = 1080;
		}

	}

    @TargetApi(17)
    private void getDisplaySizeV17(Display display, Point point)
    {
        // getRealSize includes the areas used by system decorations.
        display.getRealSize(point);
    }

    @TargetApi(16)
    private void getDisplaySizeV16(Display display, Point point) {
        // getSize leaves out areas used by system decorations, so it can be smaller than the
        // panel.
        display.getSize(point);
    }

    @SuppressWarnings("deprecation")
    private void getDisplaySizeV9(Display display, Point point) {
        point.x = display.getWidth();

        point.y = display.getHeight();
    }

    /**
     * Reads a system property through reflection on SystemProperties.get; the class object is
     * passed as the receiver, which a static method ignores. Any failure is logged and yields an
     * empty string.
     */
    protected String getPropValueString(String name)
    {
        String value = "";
        try
        {
            Class<?> klass = Class.forName("android.os.SystemProperties");
            Method method = klass.getMethod("get", String.class);
            value = (String) method.invoke(klass, name);
        }
        catch (Exception e)
        {
            Timber.tag("NvGetProp").e(e.getMessage());
        }

        return value;
    }


    public static String getAppVersionName(){
        return "13.500";
    }

    public void setPlayerErrorUrl(String playerErrorUrl)
    {
        this.playerErrorUrl = playerErrorUrl;
    }

    public String getPlayerErrorUrl()
    {
        // Readers get Unknown URL rather than null when no error URL was recorded.
        return playerErrorUrl == null ? "Unknown URL" : playerErrorUrl;
    }

    public void setPlayerErrorTimingString(String playerErrorTimingString)
    {
        this.playerErrorTimingString = playerErrorTimingString;
    }

    public String getPlayerErrorTimingString()
    {
        // Readers get -1 when no timing was recorded.
        return playerErrorTimingString == null ? "-1" : playerErrorTimingString;
    }

    public void setPlayerErrorPlaybackException(ExoPlaybackException playerError)
    {
        this.playerErrorPlaybackException = playerError;
    }

    public ExoPlaybackException getPlayerErrorPlaybackException()
    {
        return playerErrorPlaybackException;
    }

}
