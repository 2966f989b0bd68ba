/*
 * Routes navigation requests to the app's screens. A request can be a URI, a content object or a
 * custom object, and each goes to a registered listener callback. URIs are matched first by scheme
 * through a lookup map. The "nav" and "local" schemes are then matched again by authority through
 * their own maps, and content objects are matched by their ObjectType. While no routing listener
 * is set, most requests are pushed onto a stack, and performRoute later pops and re-routes them
 * one at a time. All state lives in one lazily created instance behind the static entry points,
 * and the boolean results report whether a request was recognized.
 */
package com.prinorix.manager.routing;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.Audio;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.Game;
import com.prinorix.entity.News;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.RadioStation;
import com.prinorix.entity.Show;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.Video;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.HashTag;
import com.prinorix.entity.social.Image;
import com.prinorix.entity.social.Link;
import com.prinorix.entity.social.Post;
import com.prinorix.manager.routing.custom.CommentsObject;
import com.prinorix.manager.routing.custom.RePostObject;
import com.prinorix.manager.routing.custom.RecordObject;
import com.prinorix.manager.routing.custom.SpannableObject;
import com.prinorix.utils.Utils;
import com.prinorix.web.RequestHelper;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import java8.util.Optional;
import java8.util.function.BiConsumer;
import java8.util.function.Consumer;
import java8.util.function.Function;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

@SuppressWarnings({"TypeMayBeWeakened", "HardCodedStringLiteral", "ClassNamePrefixedWithPackageName",
        "ClassWithoutLogger", "UtilityClass", "ClassHasNoToStringMethod", "CyclicClassDependency"})
public final class RoutingManager {

    public final static String PROFILE_EDIT = "profile_edit";

    // Created on the first getInstance call; every static entry point reaches the shared maps,
    // listeners and stack through it.
    @SuppressWarnings("StaticVariableMayNotBeInitialized")
    private static RoutingManager instance;

    @SuppressWarnings("ImmutableEnumChecker")
    public static class Local {

        public final static String SCHEME = "local";
        public final static String REGISTER = "register";
        public final static String FACEBOOK = "facebook";
        public final static String LOGIN = "login";
        public final static String PROFILE_EDIT = "profile_edit";
        public final static String RETURN_TO_LOGIN = "returntologin";
    }

    // Schemes isExternalLink accepts; List.contains compares exactly, so an upper-case "HTTP"
    // scheme does not match.
    private static final List<String> SCHEMES_EXTERNAL = Arrays.asList("http",
            "https", "app", "apps",
            "web", "webs");

    // Read once when the instance is built; it decides whether web and http routes show a TV alert
    // or open the link. mockIsTv and resetMocks overwrite it.
    private boolean isTV = Common.isTV();

    // Holds Uri, CODESContentObject or CustomObject entries queued while no routing listener is
    // set; performRoute takes the newest entry first.
    private Stack<Object> stackRouting = new Stack<>();

    // Empty until setRoutingListener gets a non-null listener; while empty, the route methods push
    // their request onto stackRouting instead of delivering it.
    private Optional<OnRoutingListener> routingListener = Optional.empty();

    // Receives "local" scheme commands; when it is empty, checkLocal drops those commands instead
    // of queueing them.
    private Optional<OnLocalRoutingListener> localRoutingListener = Optional.empty();

    // Keyed by the exact string Uri.getScheme returns; a scheme with no entry falls through to
    // routeUnknownScheme.
    private Map<String, Function<Uri, Boolean>> schemes = new HashMap<>();

    // Keyed by the encoded authority that checkNav reads, which is why the "my%20feed" key keeps
    // its percent-escape.
    private Map<String, Function<Uri, Boolean>> navAuthorities = new HashMap<>();
    private Map<String, OnLocalAuthoritySelector> localAuthorities = new HashMap<>();
    // Types with no entry make route(CODESContentObject) return false without queueing anything.
    private Map<ObjectType, Function<CODESContentObject, Boolean>> objects =
            new EnumMap<>(ObjectType.class);

    // Marker for non-content routes; route(CustomObject) recognizes SpannableObject,
    // CommentsObject, RePostObject and RecordObject.
    public interface CustomObject {
    }

    // Fills the lookup maps. Most object types go to the matching typed listener overload, and the
    // cast inside each lambda relies on getType agreeing with the object's class.
    private RoutingManager() {

        objects.put(ObjectType.SHOW, object -> routeToObject(object,
                listener -> listener.onRouteToObject((Show) object)));
        objects.put(ObjectType.COLLECTION, object -> routeToObject(object,
                listener -> listener.onRouteToObject((Collection) object)));
        objects.put(ObjectType.PLAYLIST, object -> routeToObject(object,
                listener -> listener.onRouteToObject((CODESPlaylist) object)));
        objects.put(ObjectType.COMMENT, object -> routeToObject(object,
                listener -> listener.onRouteToObject((Comment) object)));
        objects.put(ObjectType.LINK, object -> routeToObject(object,
                listener -> listener.onRouteToObject((Link) object)));
        objects.put(ObjectType.IMAGE, object -> routeToObject(object,
                listener -> listener.onRouteToObject((Image) object)));
        objects.put(ObjectType.POST, object -> routeToObject(object,
                listener -> listener.onRouteToObject((Post) object)));
        objects.put(ObjectType.CATEGORY, object -> routeToObject(object,
                listener -> listener.onRouteToObject((CODESCategory) object)));
        objects.put(ObjectType.HASHTAG, object -> routeToObject(object,
                listener -> listener.onRouteToObject((HashTag) object)));
        objects.put(ObjectType.RADIO_STATION, object -> routeToObject(object,
                listener -> listener.onRouteToObject((RadioStation) object)));
        objects.put(ObjectType.BOOK, object -> routeToObject(object,
                listener -> listener.onRouteToObject((Book) object)));
        objects.put(ObjectType.GAME, object -> routeToObject(object,
                listener -> listener.onRouteToObject((Game) object)));
        objects.put(ObjectType.VIDEO, object -> routeToObject(object,
                listener -> listener.onRouteToObject((Video) object)));
        objects.put(ObjectType.AUDIO, object -> routeToObject(object,
                listener -> listener.onRouteToObject((Audio) object)));
        objects.put(ObjectType.USER, object -> routeToObject(object,
                listener -> listener.onRouteToObject((UserInfo) object)));
        // News and Character have no listener callback of their own; they are re-routed as the
        // content they package, or as a link.
        objects.put(ObjectType.NEWS, object -> routeObject((News) object));
        objects.put(ObjectType.CHARACTER, object ->
                routeObject((com.prinorix.entity.Character) object));

        setUpScheme();
        setUpNav();
        setUpLocal();
    }

    // Builds the instance on first use, and the constructor fills all lookup maps before any route
    // runs.
    private static RoutingManager getInstance() {
        if (instance == null) {
            instance = new RoutingManager();
        }
        return instance;
    }

    // A null listener clears it, so later local commands are consumed without effect.
    public static void setLocalRoutingListener(OnLocalRoutingListener listener) {
        getInstance().localRoutingListener = Optional.ofNullable(listener);
    }

    // Passing null clears the listener, after which routes are queued again.
    public static void setRoutingListener(OnRoutingListener listener) {
        Timber.d("SetRoutingListener %s", listener);
        getInstance().routingListener = Optional.ofNullable(listener);
    }

    @SuppressWarnings("SameReturnValue")
    private boolean routeToObject(CODESContentObject object, Consumer<OnRoutingListener> consumer) {
        routingListener.ifPresentOrElse(consumer, () -> addRoute(object));
        return true;
    }

    private boolean routeObject(News news) {
        // Takes the first package; a null news item or null package list yields an empty stream,
        // so object ends up null.
        CODESContentObject object = Optional.ofNullable(news)
                .map(CODESContentObject::getPackages)
                .map(StreamSupport::stream)
                .orElseGet(RefStreams::empty)
                .findFirst()
                .orElse(null);
        if (object != null) {
            return route(object);
        } else {
            // With no package, the news item's own link is routed instead.
            return route(news.getLink());
        }
    }

    private boolean routeObject(com.prinorix.entity.Character character) {
        // Only the first package is routed; with none, the character is reported as unhandled and
        // nothing is queued.
        if (!character.getPackages().isEmpty()) {
            return route((CODESContentObject) character.getPackages().get(0));
        } else {
            return false;
        }
    }

    // Aliases share handlers: web/webs, http/https and app/apps, and "episode" reaches the same
    // video callback as "video".
    private void setUpScheme() {
        schemes.put("local", this::checkLocal);
        schemes.put("nav", this::checkNav);
        schemes.put("search", this::routeSearch);
        schemes.put("post", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToPost(s)));
        schemes.put("hashtag", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToHashTag(s)));
        schemes.put("category", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToCategory(s)));
        schemes.put("form", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToForm(s)));
        schemes.put("user", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToUser(s)));
        schemes.put("link", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToWebLink(s)));
        schemes.put("book", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToBook(s)));
        schemes.put("show", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToShow(s)));
        schemes.put("collection", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToCollection(s)));
        schemes.put("game", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToGame(s)));
        schemes.put("video", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToVideo(s)));
        schemes.put("tv_global_search", uri -> routeScheme(uri, (s, listener) -> listener.onRouteFromGlobalSearch(s)));
        schemes.put("episode", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToVideo(s)));
        schemes.put("station", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToStation(s)));
        schemes.put("playlist", uri -> routeScheme(uri, (s, listener) -> listener.onRouteToPlaylist(s)));
        schemes.put("web", this::routeWeb);
        schemes.put("webs", this::routeWeb);
        schemes.put("http", this::routeHttp);
        schemes.put("https", this::routeHttp);
        schemes.put("app", this::routeApp);
        schemes.put("apps", this::routeApp);
        // Finding this entry stops the unknown-scheme fallback, so image URIs are reported
        // unhandled and are neither delivered nor queued.
        schemes.put("image", uri -> false);
        schemes.put("easteregg", this::routeEasterEgg);
        schemes.put("section", this::routeSection);
    }

    private boolean checkScheme(Uri uri) {
        Function<Uri, Boolean> function = schemes.get(uri.getScheme());
        if (function != null) {
            return function.apply(uri);
        } else {
            if (!routeUnknownScheme(uri)) {
                Timber.e("Cant parse scheme in uri %s", uri);
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("SameReturnValue")
    private boolean routeScheme(Uri uri, BiConsumer<String, OnRoutingListener> consumer) {
        String authority = uri.getAuthority();
        if (!TextUtils.isEmpty(authority)) {
            routingListener.ifPresentOrElse(listener -> consumer.accept(authority, listener),
                    () -> addRoute(uri));
            return true;
        }
        return false;
    }

    // Any scheme without a handler is treated as a lookup by id, using the authority as that id.
    private boolean routeUnknownScheme(Uri uri) {
        String authority = uri.getAuthority();
        if (!TextUtils.isEmpty(authority)) {
            routingListener.ifPresentOrElse(
                    listener -> listener.onRouteToFindObject(authority),
                    () -> addRoute(uri));
            return true;
        }
        return false;
    }

    @SuppressWarnings("IfMayBeConditional")
    private boolean routeSearch(Uri uri) {

        String authority = uri.getAuthority();
        String query = parseFirstUriSegment(uri);

        if (!TextUtils.isEmpty(authority) || !TextUtils.isEmpty(query)) {
            routingListener.ifPresentOrElse(
                    listener -> listener.onRouteToSearch(authority, query),
                    () -> addRoute(uri));
            return true;
        }
        return false;
    }

    // On TV only the host is needed; on mobile the scheme is also passed on so checkValidUrl can
    // choose the prefix.
    private boolean routeWeb(Uri uri) {

        String scheme = uri.getScheme();
        String host = uri.getAuthority();

        if (!TextUtils.isEmpty(host)) {
            if (isTV) {
                return routeWebTv(uri, host);
            } else {
                if (scheme != null) {
                    return routeWebMobile(uri, scheme, host);
                }
            }
        }
        return false;
    }

    private boolean routeWebMobile(Uri uri, String scheme, String url) {
        boolean retVal;
        retVal = StreamSupport.stream(uri.getPathSegments())
                .findFirst()
                .filter("0"::equals)
                .map(s -> false)
                .orElse(true);
        String link = checkValidUrl(scheme.toLowerCase(), url);
        if (retVal) {
            routingListener.ifPresentOrElse(listener -> listener.onRouteToWebLink(link),
                    () -> addRoute(uri));
        } else {
            routingListener.ifPresentOrElse(listener -> listener.onRouteToUrl(link),
                    () -> addRoute(uri));
        }
        return true;
    }

    private boolean routeWebTv(Uri uri, String url) {
        if (url != null) {

            if (url.indexOf("http://") == -1 && url.indexOf("https://") == -1) {
                if (uri.toString().indexOf("web://") > -1
                        || uri.toString().indexOf("http://") > -1) {
                    url = "http://" + url;
                } else if (uri.toString().indexOf("webs://") > -1
                        || uri.toString().indexOf("https://") > -1) {
                    url = "https://" + url;
                }
            }

            final String link = url;

            routingListener.ifPresentOrElse(
                    listener -> {
                        // The title is chosen inside the listener lambda, so a queued URI has it
                        // worked out again when it is replayed.
                        String message = link;
                        int itemId;
                        // The match ignores case; such links get the forgot-password title and an
                        // explanatory prefix, and all other links use the generic title.
                        if (message.toLowerCase().contains("password")) {
                            itemId = R.string.forgot_password;
                            message = "To Reset Your Password Please Go To: \n" + message;
                        } else {
                            itemId = R.string.hey;
                        }
                        listener.onRouteToAlert(itemId, message);
                    },
                    () -> addRoute(uri));
            return true;
        }
        return false;
    }

    // An empty authority returns false and queues nothing.
    private boolean routeHttp(Uri uri) {
        String authority = uri.getAuthority();
        if (!TextUtils.isEmpty(authority)) {
            if (isTV) {
                // The full URI text is sent to routeWebTv, so the alert shows the whole address,
                // including path and query.
                return routeWebTv(uri, uri.toString());
            } else {
                // The full URI is passed on as is, so percent-escapes reach the listener
                // intact.
                routingListener.ifPresentOrElse(listener -> listener.onRouteToUrl(uri.toString()),
                        () -> addRoute(uri));
                return true;
            }
        }
        return false;
    }

    // If the authority itself passes URLUtil.isNetworkUrl, it is opened as a URL; otherwise it is
    // handed over as an app identifier.
    private boolean routeApp(Uri uri) {
        String authority = uri.getAuthority();
        if (!TextUtils.isEmpty(authority)) {

            if (URLUtil.isNetworkUrl(authority)) {
                routingListener.ifPresentOrElse(listener ->
                        listener.onRouteToUrl(authority), () -> addRoute(uri));
            } else {
                routingListener.ifPresentOrElse(listener -> listener.onRouteToApp(authority),
                        () -> addRoute(uri));
            }
            return true;
        }
        return false;
    }

    // Needs no authority and always reports success.
    private boolean routeEasterEgg(Uri uri) {
        routingListener.ifPresentOrElse(OnRoutingListener::onRouteToEasterEgg, () -> addRoute(uri));
        return true;
    }

    @SuppressWarnings("SameReturnValue")
    private boolean routeSection(Uri uri) {
        String authority = uri.getAuthority();
        if (!TextUtils.isEmpty(authority)) {
            routingListener.ifPresentOrElse(listener -> {
                if (TextUtils.isDigitsOnly(authority)) {
                    listener.onRouteToSection(Integer.parseInt(authority));
                } else if ("searchsocial".equals(authority)) {
                    listener.onRouteToSearchSocialSection();
                } else {
                    listener.onRouteToSection(authority);
                }
            }, () -> addRoute(uri));
            return true;
        }
        return false;
    }

    private void setUpLocal() {
        localAuthorities.put("seek",
                (uri, listener) -> listener.onRouteLocalToSeek(
                        (long) (Utils.parseFloatValue(uri.getLastPathSegment(), 0.0f) * 1000.f)));
        localAuthorities.put("close",
                (uri, listener) -> listener.onRouteLocalToClose());
        localAuthorities.put("finish",
                (uri, listener) -> listener.onRouteLocalToFinish());
        localAuthorities.put("play",
                (uri, listener) -> listener.onRouteLocalToPlay());
        localAuthorities.put("pause",
                (uri, listener) -> listener.onRouteLocalToPause());
        localAuthorities.put("jump",
                (uri, listener) -> listener.onRouteLocalToJump());
        localAuthorities.put("previous",
                (uri, listener) -> listener.onRouteLocalToPrevious());
        localAuthorities.put("next",
                (uri, listener) -> listener.onRouteLocalToNext());
        localAuthorities.put("rewind",
                (uri, listener) -> listener.onRouteLocalToRewind());
    }

    // A known authority reports success even when no local listener is set, so the command is
    // consumed and never queued. Unknown authorities return false without reaching the
    // unknown-scheme path.
    private boolean checkLocal(Uri uri) {
        String authority = uri.getEncodedAuthority();
        if (TextUtils.isEmpty(authority)) {
            Timber.w("Can't route because empty uri authority");
            return false;
        } else {
            OnLocalAuthoritySelector selector = localAuthorities.get(authority);
            if (selector != null) {
                localRoutingListener.ifPresent(listener ->
                        selector.onHandleLocalAuthority(uri, listener));
                return true;
            } else {
                return false;
            }
        }
    }

    // Several keys are aliases that share a callback, such as login/loginregister,
    // toonbox/downloads, feedback/contact and stats/user_stats.
    private void setUpNav() {
        navAuthorities.put("tgradio", uri -> routeNav(uri, OnRoutingListener::onRouteToRadio));
        navAuthorities.put("nowplaying", uri -> routeNav(uri, OnRoutingListener::onRouteToNowPlaying));
        navAuthorities.put("login", uri -> routeNav(uri, OnRoutingListener::onRouteToLogin));
        navAuthorities.put("loginregister", uri -> routeNav(uri, OnRoutingListener::onRouteToLogin));
        navAuthorities.put("register", uri -> routeNav(uri, OnRoutingListener::onRouteToRegister));
        navAuthorities.put("logout", uri -> routeNav(uri, OnRoutingListener::onRouteToLogout));
        navAuthorities.put("forgotpassword", uri -> routeNav(uri, OnRoutingListener::onRouteToForgotPassword));
        navAuthorities.put("parentalcontrols", uri -> routeNav(uri, OnRoutingListener::onRouteToParentalControls));
        navAuthorities.put("upgrade", uri -> routeNav(uri, OnRoutingListener::onRouteToUpgradeToPremium));
        navAuthorities.put("closeapp", uri -> routeNav(uri, OnRoutingListener::onRouteToCloseApp));
        navAuthorities.put("offline", uri -> routeNav(uri, OnRoutingListener::onRouteToOfflineMode));
        navAuthorities.put("toonbox", uri -> routeNav(uri, OnRoutingListener::onRouteToDownloads));
        navAuthorities.put("downloads", uri -> routeNav(uri, OnRoutingListener::onRouteToDownloads));
        navAuthorities.put("feedback", uri -> routeNav(uri, OnRoutingListener::onRouteToContactUs));
        navAuthorities.put("contact", uri -> routeNav(uri, OnRoutingListener::onRouteToContactUs));
        navAuthorities.put("premium", uri -> routeNav(uri, OnRoutingListener::onRouteToPremium));
        navAuthorities.put("rate", uri -> routeNav(uri, OnRoutingListener::onRouteToRate));
        navAuthorities.put("website", uri -> routeNav(uri, OnRoutingListener::onRouteToWebSite));
        navAuthorities.put("sharewithafriend", uri -> routeNav(uri, OnRoutingListener::onRouteToShareWithFriendDialog));
        navAuthorities.put("record", uri -> routeNav(uri, OnRoutingListener::onRouteToRecording));
        navAuthorities.put("user", uri -> routeNav(uri, OnRoutingListener::onRouteToUserSection));
        navAuthorities.put("tools", uri -> routeNav(uri, OnRoutingListener::onRouteToMenu));
        navAuthorities.put("jump", uri -> routeNav(uri, OnRoutingListener::onRouteToJump));
        navAuthorities.put("profile", uri -> routeNav(uri, OnRoutingListener::onRouteToProfile));
        navAuthorities.put("stats", uri -> routeNav(uri, OnRoutingListener::onRouteToStats));
        navAuthorities.put("user_stats", uri -> routeNav(uri, OnRoutingListener::onRouteToStats));
        navAuthorities.put("notifications", uri -> routeNav(uri, OnRoutingListener::onRouteToNotification));
        navAuthorities.put("leaderboard", uri -> routeNav(uri, OnRoutingListener::onRouteToLeaderBoard));
        navAuthorities.put("subscriptions", uri -> routeNav(uri, OnRoutingListener::onRouteToSubscriptions));
        navAuthorities.put("create", uri -> routeNav(uri, OnRoutingListener::onRouteToCreate));
        navAuthorities.put("account", uri -> routeNav(uri, OnRoutingListener::onRouteToAccount));

        navAuthorities.put("about", this::routeNavWebView);
        navAuthorities.put("faq", this::routeNavWebView);
        navAuthorities.put("terms", this::routeNavWebView);
        navAuthorities.put("privacy", this::routeNavWebView);

        navAuthorities.put("bookmarks", this::routeNavUserList);
        navAuthorities.put("favorites", this::routeNavUserList);
        navAuthorities.put("recent", this::routeNavUserList);
        navAuthorities.put("recentlywatched", this::routeNavUserList);
        navAuthorities.put("playlists", this::routeNavUserList);
        navAuthorities.put("my%20feed", this::routeNavUserList);

        // These report success without calling any listener, so they are neither delivered nor
        // queued.
        navAuthorities.put("noredirect", uri -> true);
        navAuthorities.put("discover", uri -> true);

        // Both keys expect a numeric first path segment; see routeNavSection.
        navAuthorities.put("tab", this::routeNavSection);
        // Section route link
        navAuthorities.put("section", this::routeNavSection);

        navAuthorities.put("search", this::routeNavSearch);
        // routeSection reads the authority "searchsocial" and so calls
        // onRouteToSearchSocialSection.
        navAuthorities.put("searchsocial", this::routeSection);

        navAuthorities.put("share", this::routeNavShare);
        navAuthorities.put("invite", this::routeNavShare);

        // Reported as unhandled, so such URIs are neither delivered nor queued.
        navAuthorities.put("menuclose", uri -> false);
    }

    // The lookup uses the encoded authority to match keys written with escapes; an unknown
    // authority returns false and logs nothing.
    private boolean checkNav(Uri uri) {
        String authority = uri.getEncodedAuthority();
        if (TextUtils.isEmpty(authority)) {
            Timber.w("Can't route because empty uri authority");
            return false;
        }

        Function<Uri, Boolean> function = navAuthorities.get(authority);
        if (function != null) {
            if (function.apply(uri)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    private boolean routeNav(Uri uri, Consumer<OnRoutingListener> consumer) {
        routingListener.ifPresentOrElse(consumer, () -> addRoute(uri));
        return true;
    }

    @SuppressWarnings("SameReturnValue")
    private boolean routeNavWebView(Uri uri) {
        String authority = uri.getAuthority();
        routingListener.ifPresentOrElse(
                listener -> listener.onRouteToWebViewByRoute(authority),
                () -> addRoute(uri));
        return true;
    }

    @SuppressWarnings("SameReturnValue")
    private boolean routeNavUserList(Uri uri) {
        String authority = uri.getEncodedAuthority();
        routingListener.ifPresentOrElse(listener ->
                listener.onRouteToUserList(authority), () -> addRoute(uri));
        return true;
    }

    private boolean routeNavSection(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments != null) {
            int section = StreamSupport
                    .stream(segments)
                    .findFirst()
                    .filter(TextUtils::isDigitsOnly)
                    .map(Integer::parseInt)
                    .orElse(-1);
            if (section >= 0) {
                routingListener.ifPresentOrElse(listener ->
                        listener.onRouteToSection(section), () -> addRoute(uri));
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    private boolean routeNavSearch(Uri uri) {
        String search = parseFirstUriSegment(uri);
        routingListener.ifPresentOrElse(listener ->
                listener.onRouteToSearch("", search), () -> addRoute(uri));
        return true;
    }

    @SuppressWarnings("SameReturnValue")
    private boolean routeNavShare(Uri uri) {
        String share = parseFirstEncodedUriSegment(uri);
        routingListener.ifPresentOrElse(listener ->
                        listener.onRouteToSharing(share != null ? Uri.decode(share) : null),
                () -> addRoute(uri));
        return true;
    }

    // Uri.Builder.authority encodes its argument, so routeToNav("my feed") yields the encoded
    // authority "my%20feed" and matches its map key.
    public static boolean routeToNav(String navName) {
        return route("nav", navName);
    }

    public static boolean routeToNavSection(int section) {
        return route(new Uri.Builder()
                .scheme("nav")
                .authority("section")
                .appendPath(String.valueOf(section))
                .build());
    }

    // The second argument becomes the authority, not a full URI.
    public static boolean route(String scheme, String uri) {
        return route(new Uri.Builder().scheme(scheme).authority(uri).build());
    }

    // A null string returns false; anything else is parsed with Uri.parse and routed.
    public static boolean route(String url) {
        return url != null && route(Uri.parse(url));
    }

    // Main URI entry point; a null URI returns false before the instance is touched.
    public static boolean route(Uri uri) {
        Timber.d("route %s", uri);
        return uri != null && getInstance().checkScheme(uri);
    }

    // Dispatches on getType; null objects and types missing from the map return false.
    public static boolean route(CODESContentObject object) {
        Timber.d("route %s", object);
        boolean result = false;
        if (object != null) {
            Function<CODESContentObject, Boolean> function =
                    getInstance().objects.get(object.getType());
            return function != null && function.apply(object);
        }
        return result;
    }

    // Unrecognized implementations return false and are not queued; the recognized ones are queued
    // as themselves while no listener is set.
    public static boolean route(CustomObject object) {
        Timber.d("route %s", object);
        if (object instanceof SpannableObject) {
            SpannableObject so = (SpannableObject) object;
            getInstance().routingListener.ifPresentOrElse(
                    listener -> listener.onRouteToSpannable(so.getTitle(), so.getText()),
                    () -> addRoute(so));
            return true;
        } else if (object instanceof CommentsObject) {
            CommentsObject co = (CommentsObject) object;
            getInstance().routingListener.ifPresentOrElse(listener ->
                    listener.onRouteToComments(co.getPost()), () -> addRoute(co));
            return true;
        } else if (object instanceof RePostObject) {
            RePostObject rpo = (RePostObject) object;
            getInstance().routingListener.ifPresentOrElse(listener ->
                    listener.onRouteToRePost(rpo.getPost()), () -> addRoute(rpo));
            return true;
        } else if (object instanceof RecordObject) {
            RecordObject ro = (RecordObject) object;
            getInstance().routingListener.ifPresentOrElse(listener ->
                    listener.onRouteToRecord(ro), () -> addRoute(ro));
            return true;
        }
        return false;
    }

    @SuppressWarnings({"UseOfObsoleteDateTimeApi", "FeatureEnvy"})
    public static String generateNavLink(String routePath) {
        return new Uri.Builder()
                .scheme("nav")
                .authority(routePath)
                .build()
                .toString();
    }

    @SuppressWarnings("FeatureEnvy")
    public static Uri generateLocalLink(String routePath) {
        return new Uri.Builder()
                .scheme("local")
                .authority(routePath)
                .build();
    }

    @SuppressWarnings("FeatureEnvy")
    public static void addNavRoute(String path) {
        Uri uri = new Uri.Builder()
                .scheme("nav")
                .authority(path)
                .build();
        addRoute(uri);
    }

    // A null string is ignored; anything else is parsed and queued as a Uri.
    public static void addRoute(String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            addRoute(uri);
        }
    }

    // Every addRoute overload ignores null, so only non-null entries ever reach the stack.
    public static void addRoute(Uri uri) {
        if (uri != null) {
            getInstance().stackRouting.push(uri);
        }
    }

    public static void addRoute(CODESContentObject object) {
        if (object != null) {
            getInstance().stackRouting.push(object);
        }
    }

    public static void addRoute(CustomObject object) {
        if (object != null) {
            getInstance().stackRouting.push(object);
        }
    }

    public static boolean isEmptyStack() {
        return getInstance().stackRouting.empty();
    }

    // Logs the count of entries before dropping them all.
    public static void clearStack() {
        Timber.d("clear stack %s", getInstance().stackRouting.size());
        getInstance().stackRouting.clear();
    }

    // Only the newest entry is checked, and it is popped only if it is a Uri whose decoded
    // authority equals the argument. Content and custom objects stay in place.
    public static void tryRemoveFromStack(String authority) {
        if (!getInstance().stackRouting.empty()) {
            Object object = getInstance().stackRouting.peek();
            if (object instanceof Uri) {
                Uri uri = (Uri) object;
                if (authority.equals(uri.getAuthority())) {
                    getInstance().stackRouting.pop();
                }
            }
        }
    }

    // Pops one entry per call and routes it by its runtime type. If there is still no listener,
    // that route pushes the entry back, so it is not lost. An entry whose route returns false is
    // dropped.
    public static boolean performRoute() {
        if (!getInstance().stackRouting.empty()) {
            Object routing = getInstance().stackRouting.pop();
            if (routing instanceof CODESContentObject) {
                return route((CODESContentObject) routing);
            } else if (routing instanceof Uri) {
                return route((Uri) routing);
            } else if (routing instanceof CustomObject) {
                return route((CustomObject) routing);
            }
        }
        return false;
    }

    // Returns the live stack rather than a copy, so changes made by the caller affect the queued
    // routes.
    public static Stack<Object> getStackRouting() {
        return getInstance().stackRouting;
    }

    // Null or empty strings return false without parsing.
    public static boolean isExternalLink(String url) {
        return url != null && url.length() > 0 &&
                SCHEMES_EXTERNAL.contains(Uri.parse(url).getScheme());
    }

    // Returns the decoded first path segment, or null when the URI has no path segments.
    private String parseFirstUriSegment(Uri uri) {
        return StreamSupport.stream(uri.getPathSegments())
                .findFirst()
                .orElse(null);
    }

    // Returns the first segment re-encoded with Uri.encode, or null when there is none.
    private String parseFirstEncodedUriSegment(Uri uri) {
        return StreamSupport.stream(uri.getPathSegments())
                .findFirst()
                .map(Uri::encode)
                .orElse(null);
    }

    private String checkValidUrl(String scheme, String url) {
        if (!URLUtil.isNetworkUrl(url)) {
            if ("web".equals(scheme)) {
                url = "http://" + url;
            } else if ("webs".equals(scheme)) {
                url = "https://" + url;
            }
        }
        return url;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean checkVideoDeepLink() {
        return RequestHelper.isOnline() && !isEmptyStack() &&
                isDeepLinkVideoObject(getStackRouting().peek());
    }

    // True for a Uri whose scheme is "video" or "tv_global_search", ignoring case, or for a Video
    // object; null gives false.
    public static boolean isDeepLinkVideoObject(Object object) {
        return Optional.ofNullable(object)
                .filter(o -> o instanceof Uri)
                .map(o -> (Uri) o)
                .map(Uri::getScheme)
                .map(scheme -> "video".equalsIgnoreCase(scheme) ||
                        "tv_global_search".equalsIgnoreCase(scheme))
                .orElse(false) ||
                object instanceof Video;
    }

    // Overrides the TV flag used by the web and http handlers until resetMocks reads Common.isTV
    // again.
    public static void mockIsTv(boolean mock) {
        getInstance().isTV = mock;
    }

    public static void resetMocks() {
        getInstance().isTV = Common.isTV();
    }

    // One handler per local authority. checkLocal calls it only when a local listener is present
    // and passes that listener in.
    @FunctionalInterface
    interface OnLocalAuthoritySelector {
        void onHandleLocalAuthority(Uri uri, OnLocalRoutingListener routing);
    }
}
