// Stand-in for the content server's request handlers: each answer is computed from the data files and the stored state.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static standin.backend.Store.str;

final class Api {

    /** Parameters every request carries; left out of recorded events. */
    static final Set<String> DEFAULT_PARAMS = Set.of("version", "device_type", "platform", "partner", "connection",
            "language", "device_id", "device_width", "device_height", "device_model", "device_manufacturer",
            "max_bitrate", "h265", "timestamp", "timezone", "sign", "auth_token");

    private static final Set<String> EVENTS = Set.of("video_start", "increment_views", "increment_audio_views",
            "finish_view", "finish_audio_view", "register_ad_event", "register_vast_fill", "increment_game_views",
            "increment_book_views", "share_this_app", "radio_play", "radio_advance", "radio_like", "register_push_device", "report_post",
            "report_comment", "messages", "favorites_add", "favorites_delete", "playlists_add", "playlists_delete",
            "update_reactions", "add_comment", "delete_comment", "delete_post", "follow_user", "unfollow_user",
            "generate_link_preview", "create_post", "upload_profile_avatar", "upload_profile_background", "get_app_versions",
            "video_next", "video_previous", "playlist_next", "playlist_previous", "video_jump", "get_video_segments",
            "permission_upload");

    private static final int PAGE = 20;
    private static final long HOUR = 3_600_000L;
    private static final Comparator<JsonObject> BY_EPISODE =
            Comparator.comparingInt((JsonObject o) -> num(season(o))).thenComparingInt(o -> num(episode(o)));

    private final Store s;
    private final Backend backend;
    private final Random random = new Random();
    private final long tokenSeconds = Long.getLong("backend.tokenSeconds", 86_400L);

    Api(Store store, Backend backend) {
        this.s = store;
        this.backend = backend;
    }

    /** The signed-in user of a request, or null; an unknown or expired token counts as none. */
    JsonObject user(Backend.Req r) {
        Store.Session session = session(r);
        return session == null ? null : s.users.get(session.userId);
    }

    private Store.Session session(Backend.Req r) {
        String token = r.get("auth_token");
        Store.Session session = token == null ? null : s.sessions.get(token);
        if (session != null && session.expiresAt < System.currentTimeMillis()) {
            s.sessions.remove(token);
            return null;
        }
        return session;
    }

    Backend.Reply handle(String id, Backend.Req r) {
        if (EVENTS.contains(id)) {
            backend.record(id, r.p);
        }
        boolean signingIn = id.equals("login") || id.equals("register");
        if (!signingIn && r.get("auth_token") != null && session(r) == null) {
            return error("Invalid session ID", 401);
        }
        JsonObject me = user(r);
        switch (id) {
            case "getconfiguration": return configuration(r, me);
            case "list": return json(list(r, me));
            case "search": case "search_show": case "search_episode": case "search_game": case "search_book":
            case "search_station": return json(search(id, r));
            case "get_section": return section(r, me);
            case "assets_show": case "assets_collection": return assets(r);
            case "assets_playlist": return assetsPlaylist(r, me);
            case "get_cues": return cues(r);
            case "video_start": case "register_ad_event": case "register_vast_fill": case "share_this_app":
                return json(new JsonObject());
            case "increment_views": case "increment_audio_views": case "increment_game_views":
            case "increment_book_views": return views(r, me);
            case "finish_view": case "finish_audio_view": return finishView(r, me);
            case "video_next": case "audio_next": case "playlist_next": return step(r, me, 1, id.startsWith("playlist"));
            case "video_previous": case "audio_previous": case "playlist_previous": return step(r, me, -1, id.startsWith("playlist"));
            case "video_jump": case "audio_jump": return jump(r, me, id.startsWith("audio"));
            case "get_video_segments": return videoSegments(r);
            case "radio_play": case "radio_advance": return radio(r, me, id.equals("radio_advance"));
            case "radio_like": return radioLike(r, me);
            case "login": return login(r);
            case "register": return register(r);
            case "profile_names": return json(s.extras.getAsJsonObject("names"));
            case "profile_avatars": return avatars(r);
            case "profile_update": return profileUpdate(r, me);
            case "upload_profile_avatar": case "upload_profile_background": return uploadProfileImage(r, me, id.endsWith("avatar"));
            case "form_get_handler": return formGet(r);
            case "form_post_handler": return formPost(r, me);
            case "permission_upload": return permissionUpload(me);
            case "upload_user_video": return uploadVideo(r, me);
            case "register_push_device": s.pushTokens.put(r.get("device_id", "?"), r.get("token", "")); return json(new JsonObject());
            case "favorites_add": case "favorites_delete": return favorite(r, me, id.endsWith("add"));
            case "playlists": return json(page(playlists(me, r), r));
            case "playlists_add": return playlistAdd(r, me);
            case "playlists_delete": return playlistDelete(r, me);
            case "follow_user": case "unfollow_user": return follow(r, me, id.startsWith("follow"));
            case "delete_post": return deletePost(r, me);
            case "report_post": case "report_comment": s.reported.add(id + ":" + r.get("id")); return json(new JsonObject());
            case "delete_comment": return deleteComment(r, me);
            case "add_comment": return addComment(r, me);
            case "update_reactions": return updateReactions(r, me);
            case "generate_link_preview": return json(content(List.of(linkPreview(r.get("link_url", ""), r)), 0, 1, r));
            case "create_post": return createPost(r, me);
            case "vote": return vote(r, me);
            case "messages": return json(content(messages(r.get("context", ""), r.base), 0, PAGE, r));
            case "get_app_versions": return appVersions(r);
            case "premium_upgrade": return Backend.Reply.html("Premium", "Purchases are not available on this server. "
                    + "Premium items stay locked; nothing here can upgrade an account.");
            default: return error("Unknown request " + id, 404);
        }
    }

    // ---- configuration

    private Backend.Reply configuration(Backend.Req r, JsonObject me) {
        JsonObject c = s.config.deepCopy();
        JsonObject requests = new JsonObject();
        for (Map.Entry<String, JsonElement> e : s.requests.entrySet()) {
            JsonObject req = e.getValue().getAsJsonObject().deepCopy();
            req.addProperty("endpoint", "api/" + e.getKey());
            if (!req.has("parameters")) {
                req.add("parameters", new JsonObject());
            }
            requests.add(e.getKey(), req);
        }
        c.add("requests", requests);
        if (me != null) {
            c.add("objects", array(signedIn(me, session(r), r)));
        }
        return json(c);
    }

    private JsonObject signedIn(JsonObject u, Store.Session session, Backend.Req r) {
        JsonObject o = s.user(u, u, r.base);
        o.addProperty("auth_token", session.token);
        o.addProperty("expires", Math.max(0, (session.expiresAt - System.currentTimeMillis()) / 1000));
        return o;
    }

    // ---- lists, search, sections

    private JsonObject list(Backend.Req r, JsonObject me) {
        String list = r.get("list", "");
        String key = r.get("key", "");
        switch (list) {
            case "favorites":
                return page(ids(me == null ? List.of() : new ArrayList<>(s.favorites.getOrDefault(str(me, "id"), new LinkedHashSet<>())), r), r);
            case "recent":
                return page(ids(me == null ? List.of() : s.recents.getOrDefault(str(me, "id"), new LinkedList<>()), r), r);
            case "playlists":
                return page(playlists(me, r), r);
            case "posts":
                return page(posts(p -> matches(key, str(p, "body") + " " + hashtagNames(p))
                        && (r.get("category") == null || str(p, "category").equals(r.get("category")))
                        && (r.get("hashtag") == null || Store.has(p, "hashtags", r.get("hashtag")))
                        && (r.get("user") == null || str(p, "user").equals(r.get("user")))
                        && (r.get("id") == null || str(p, "id").equals(r.get("id"))), me, r), r);
            case "comments":
                return page(s.comments.stream().filter(c -> str(c, "post_id").equals(r.get("id", "")))
                        .map(c -> s.comment(c, me, r.base)).collect(Collectors.toList()), r);
            case "followers":
                return page(users(s.followers(r.get("id", "")), me, r), r);
            case "following":
                return page(users(new ArrayList<>(s.follows.getOrDefault(r.get("id", ""), Set.of())), me, r), r);
            case "users":
                return page(s.users.values().stream().filter(u -> matches(key, str(u, "screen_name") + " " + str(u, "username")))
                        .map(u -> s.user(u, me, r.base)).collect(Collectors.toList()), r);
            case "leaderboard":
                List<JsonObject> ranked = s.users.values().stream()
                        .sorted(Comparator.comparingInt((JsonObject u) -> u.has("points") ? u.get("points").getAsInt() : 0).reversed())
                        .map(u -> s.user(u, me, r.base)).collect(Collectors.toList());
                for (int i = 0; i < ranked.size(); i++) {
                    ranked.get(i).getAsJsonObject("gamification").addProperty("rank", String.valueOf(i + 1));
                }
                return page(ranked, r);
            case "hashtags":
                return page(s.hashtags.stream().filter(h -> matches(key, str(h, "name")))
                        .map(h -> s.hashtag(h, r.base)).collect(Collectors.toList()), r);
            case "categories":
                return page(s.categories.stream().map(c -> s.category(c, r.base)).collect(Collectors.toList()), r);
            case "notifications":
                return page(notifications(me, r), r);
            case "poll_options":
                return pollOptions(r, me);
            default:
                return page(catalogue(r, o -> (list.isEmpty() || Store.has(o, "_lists", list))), r);
        }
    }

    /** Catalogue items matching a row's parameters: type, category, video_type, premium, parent_id. */
    private List<JsonObject> catalogue(Backend.Req r, Predicate<JsonObject> extra) {
        List<String> types = r.get("type") == null ? null : Arrays.asList(r.get("type").split(","));
        String category = r.get("category");
        String videoType = r.get("video_type");
        String premium = r.get("premium");
        String parent = r.get("parent_id");
        return s.catalogue.values().stream()
                .filter(o -> types == null || types.contains(str(o, "type")))
                .filter(o -> category == null || category.equals(str(o, "category")))
                .filter(o -> videoType == null || videoType.equals(str(o, "video_type")))
                .filter(o -> premium == null || premium.equals(Store.isPremium(o) ? "1" : "0"))
                .filter(o -> parent == null || parent.equals(str(o, "parent_id")))
                .filter(extra)
                .map(o -> s.item(o, r.base))
                .collect(Collectors.toList());
    }

    private JsonObject search(String id, Backend.Req r) {
        String exact = r.get("id");
        if (exact != null) {
            JsonObject o = s.catalogue.get(exact);
            List<JsonObject> found = new ArrayList<>();
            if (o != null) {
                found.add(s.item(o, r.base));
            } else {
                s.posts.stream().filter(p -> str(p, "id").equals(exact)).forEach(p -> found.add(s.post(p, null, r.base)));
            }
            return page(found, r);
        }
        List<String> types;
        switch (id) {
            case "search_show": types = List.of("show"); break;
            case "search_game": types = List.of("game"); break;
            case "search_book": types = List.of("book"); break;
            case "search_station": types = List.of("station"); break;
            case "search_episode": types = List.of("video"); break;
            default: types = r.get("filter") == null ? null : Arrays.asList(r.get("filter").split(","));
        }
        String videoType = id.equals("search_episode") ? r.get("video_type") : null;
        String key = r.get("key", "");
        return page(s.catalogue.values().stream()
                .filter(o -> types == null || types.contains(str(o, "type")))
                .filter(o -> videoType == null || (videoType.equals("non_episode")
                        ? !str(o, "video_type").equals("episode") : videoType.equals(str(o, "video_type"))))
                .filter(o -> !key.isEmpty() && matches(key, str(o, "name") + " " + str(o, "short_description") + " "
                        + str(o, "long_description") + " " + str(o, "parent_name")))
                .map(o -> s.item(o, r.base)).collect(Collectors.toList()), r);
    }

    private Backend.Reply section(Backend.Req r, JsonObject me) {
        String sectionId = r.get("section_id", "");
        String id = r.get("id", "");
        JsonObject section = new JsonObject();
        section.addProperty("section", sectionId);
        JsonArray header = new JsonArray();
        JsonArray rows = new JsonArray();
        switch (sectionId) {
            case "user": case "user_stats": {
                JsonObject u = s.users.get(id.isEmpty() && me != null ? str(me, "id") : id);
                if (u == null) {
                    return error("Unknown user " + id, 404);
                }
                section.addProperty("title", str(u, "screen_name"));
                header.add(s.user(u, me, r.base));
                rows.add(row("Posts", "post", "posts", "user", str(u, "id")));
                if (sectionId.equals("user")) {
                    rows.add(row("Followers", "followers", "followers", "id", str(u, "id")));
                    rows.add(row("Following", "following", "following", "id", str(u, "id")));
                } else {
                    rows.add(row("Leaderboard", "user", "leaderboard", "id", str(u, "id")));
                }
                break;
            }
            case "hashtag": {
                JsonObject h = find(s.hashtags, id);
                if (h == null) {
                    return error("Unknown hashtag " + id, 404);
                }
                section.addProperty("title", str(h, "name"));
                header.add(s.hashtag(h, r.base));
                rows.add(row(str(h, "name"), "post", "posts", "hashtag", id));
                break;
            }
            case "category": {
                JsonObject c = find(s.categories, id);
                if (c == null) {
                    return error("Unknown category " + id, 404);
                }
                section.addProperty("title", str(c, "name"));
                header.add(s.category(c, r.base));
                rows.add(row(str(c, "name"), "post", "posts", "category", id));
                break;
            }
            case "post": {
                JsonObject p = find(s.posts, id);
                if (p == null) {
                    return error("Unknown post " + id, 404);
                }
                section.addProperty("title", "Post");
                header.add(s.post(p, me, r.base));
                rows.add(row("Post", "post", "posts", "id", id));
                rows.add(row("Comments", "comments", "comments", "id", id));
                break;
            }
            case "leaderboard":
                section.addProperty("title", "Leaderboard");
                rows.add(row("Leaderboard", "user", "leaderboard", "scope", "all"));
                break;
            case "poll": {
                JsonObject poll = s.polls.get(id);
                if (poll == null) {
                    return error("Unknown poll " + id, 404);
                }
                section.addProperty("title", str(poll, "name"));
                header.add(poll(poll, r, me));
                JsonObject options = row(str(poll, "prompt"), "get_poll_options", "poll_options", "id", id);
                options.getAsJsonObject("parameters").addProperty("poll_mode", r.get("poll_mode", "choices"));
                // Choices are laid out as tiles side by side.
                options.addProperty("style", "grid");
                rows.add(options);
                break;
            }
            default: {
                // A search section: one row per kind of result, each loading by its own literal parameters.
                String key = r.get("key", r.get("id", ""));
                section.addProperty("title", "Results for " + key);
                String filter = r.get("section_filter");
                if (filter == null || filter.contains("post")) {
                    rows.add(row("Posts", "post", "posts", "key", key));
                }
                if (filter == null || filter.contains("user")) {
                    rows.add(row("People", "user", "users", "key", key));
                }
                if (filter == null || filter.contains("hashtag")) {
                    rows.add(row("Hashtags", "hashtag", "hashtags", "key", key));
                }
            }
        }
        section.add("header", header);
        section.add("columns", rows);
        return json(section);
    }

    private static JsonObject row(String title, String type, String list, String key, String value) {
        JsonObject row = new JsonObject();
        row.addProperty("title", title);
        row.addProperty("type", type);
        row.addProperty("style", "table");
        row.addProperty("format", "square");
        row.addProperty("endpoint", "api/list");
        row.addProperty("method", "GET");
        JsonObject params = new JsonObject();
        params.addProperty("list", list);
        params.addProperty(key, value);
        row.add("parameters", params);
        return row;
    }

    // ---- assets and playback

    private Backend.Reply assets(Backend.Req r) {
        JsonObject parent = s.catalogue.get(r.get("parent_id", ""));
        if (parent == null) {
            return error("Unknown parent " + r.get("parent_id"), 404);
        }
        String groupFilter = r.get("group_filter");
        List<JsonObject> kids = s.children(parent).stream()
                .filter(o -> groupFilter == null || groupFilter.equals(season(o)))
                .sorted(str(parent, "type").equals("show") ? BY_EPISODE : (a, b) -> 0)
                .map(o -> s.item(o, r.base)).collect(Collectors.toList());
        JsonObject content = page(kids, r);
        content.add("parent", s.item(parent, r.base));
        if (r.num("getrelatedobjects", 0) == 1) {
            String category = str(parent, "category");
            JsonObject suggested = new JsonObject();
            suggested.add("objects", array(s.catalogue.values().stream()
                    .filter(o -> !o.equals(parent) && !Store.isPremium(o) && category.equals(str(o, "category"))
                            && (str(o, "type").equals("show") || str(o, "video_type").equals("feature")))
                    .limit(Math.max(0, r.num("r_max", 5)))
                    .map(o -> s.item(o, r.base)).toArray(JsonObject[]::new)));
            content.add("suggested", suggested);
        }
        if (r.num("add_messages", 0) == 1) {
            content.add("messages", array(messages(str(parent, "id"), r.base).toArray(new JsonObject[0])));
        }
        return json(content);
    }

    private Backend.Reply assetsPlaylist(Backend.Req r, JsonObject me) {
        JsonObject pl = findPlaylist(me, r.get("parent_id", ""));
        if (pl == null) {
            return error("Unknown playlist " + r.get("parent_id"), 404);
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : pl.getAsJsonArray("items")) {
            JsonObject it = s.catalogue.get(e.getAsString());
            if (it != null) {
                JsonObject o = s.item(it, r.base);
                o.addProperty("parent_id", str(pl, "id"));
                o.addProperty("parent_type", "playlist");
                items.add(o);
            }
        }
        JsonObject content = page(items, r);
        content.add("playlist", s.playlist(pl, r.base));
        return json(content);
    }

    private Backend.Reply cues(Backend.Req r) {
        JsonObject item = s.catalogue.get(r.get("id", ""));
        JsonObject set = item != null && item.has("_cues") ? s.extras.getAsJsonObject("cues").getAsJsonObject(str(item, "_cues")) : null;
        JsonObject rolls = new JsonObject();
        for (String roll : List.of("pre_roll", "mid_roll", "post_roll")) {
            JsonArray cues = new JsonArray();
            if (set != null) {
                for (JsonElement e : set.getAsJsonArray(roll)) {
                    JsonObject cue = e.getAsJsonObject().deepCopy();
                    JsonArray packages = new JsonArray();
                    for (JsonElement p : cue.getAsJsonArray("packages")) {
                        JsonObject pkg = p.getAsJsonObject();
                        packages.add(pkg.has("_ref") ? poll(s.polls.get(str(pkg, "_ref")), r, null) : Store.abs(pkg.deepCopy(), r.base));
                    }
                    // The app moves VAST tags to https on Android O and later; this loopback server has no TLS,
                    // so its tags carry an upper-case scheme, which that rewrite leaves alone.
                    for (JsonElement p : packages) {
                        if (p.getAsJsonObject().has("package")) {
                            for (JsonElement v : p.getAsJsonObject().getAsJsonArray("package")) {
                                if (v.getAsJsonObject().has("vast_url")) {
                                    v.getAsJsonObject().addProperty("vast_url", str(v.getAsJsonObject(), "vast_url").replace("http://", "HTTP://"));
                                }
                            }
                        }
                    }
                    cue.add("packages", packages);
                    cues.add(cue);
                }
            }
            rolls.add(roll, cues);
        }
        JsonObject o = new JsonObject();
        o.add("objects", array(rolls));
        return json(o);
    }

    private Backend.Reply views(Backend.Req r, JsonObject me) {
        String id = r.get("id", "");
        s.views.merge(id, 1, Integer::sum);
        if (me != null && s.catalogue.containsKey(id)) {
            LinkedList<String> recent = s.recents.computeIfAbsent(str(me, "id"), k -> new LinkedList<>());
            recent.remove(id);
            recent.addFirst(id);
        }
        return json(new JsonObject());
    }

    private Backend.Reply finishView(Backend.Req r, JsonObject me) {
        JsonObject item = s.catalogue.get(r.get("id", ""));
        JsonObject o = new JsonObject();
        JsonObject next = new JsonObject();
        JsonObject after = item == null ? null : neighbour(item, 1, me);
        next.add("objects", after == null ? new JsonArray() : array(s.item(after, r.base)));
        o.add("next", next);
        JsonObject suggested = new JsonObject();
        String category = item == null ? "" : str(item, "category");
        suggested.add("objects", array(s.catalogue.values().stream()
                .filter(c -> c != item && playable(c, me) && c.has("_media") && !str(c, "video_type").equals("linear")
                        && category.equals(str(c, "category")))
                .limit(6).map(c -> s.item(c, r.base)).toArray(JsonObject[]::new)));
        o.add("suggested", suggested);
        return json(o);
    }

    private Backend.Reply step(Backend.Req r, JsonObject me, int direction, boolean inPlaylist) {
        String id = r.get("id", "");
        JsonObject found = null;
        if (inPlaylist) {
            JsonObject pl = findPlaylist(me, r.get("parent_id", ""));
            if (pl != null) {
                List<String> items = new ArrayList<>();
                pl.getAsJsonArray("items").forEach(e -> items.add(e.getAsString()));
                for (int i = items.indexOf(id) + direction; i >= 0 && i < items.size(); i += direction) {
                    JsonObject it = s.catalogue.get(items.get(i));
                    if (it != null && playable(it, me)) {
                        found = it.deepCopy();
                        found.addProperty("parent_id", str(pl, "id"));
                        found.addProperty("parent_type", "playlist");
                        break;
                    }
                }
            }
        } else if (s.catalogue.containsKey(id)) {
            found = neighbour(s.catalogue.get(id), direction, me);
        }
        if (found == null) {
            JsonObject empty = content(List.of(), 0, 0, r);
            empty.addProperty("msg", direction > 0 ? "No next item" : "No previous item");
            return json(empty);
        }
        JsonObject o = s.item(found, r.base);
        return json(content(List.of(o), 0, 1, r));
    }

    /** The next or previous playable sibling: same show (by season and episode), else same video type. */
    private JsonObject neighbour(JsonObject item, int direction, JsonObject me) {
        String parent = str(item, "parent_id");
        List<JsonObject> siblings = s.catalogue.values().stream()
                .filter(o -> o.has("_media") && str(o, "type").equals(str(item, "type")))
                .filter(o -> parent.isEmpty() ? str(o, "video_type").equals(str(item, "video_type")) : parent.equals(str(o, "parent_id")))
                .sorted(BY_EPISODE)
                .collect(Collectors.toList());
        for (int i = siblings.indexOf(item) + direction; i >= 0 && i < siblings.size(); i += direction) {
            if (playable(siblings.get(i), me)) {
                return siblings.get(i);
            }
        }
        return null;
    }

    /** A linear channel's programme: half-hour segments from the one on now, and the channels beside it. */
    private Backend.Reply videoSegments(Backend.Req r) {
        JsonObject channel = s.catalogue.get(r.get("id", ""));
        if (channel == null || !channel.has("_segments")) {
            return json(content(List.of(), 0, 0, r));
        }
        JsonArray names = channel.getAsJsonArray("_segments");
        long slot = System.currentTimeMillis() / 1000 / 1800;
        List<JsonObject> segments = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            JsonObject segment = new JsonObject();
            segment.addProperty("type", "video");
            segment.addProperty("id", str(channel, "id") + "-" + (slot + i));
            segment.addProperty("name", names.get((int) ((slot + i) % names.size())).getAsString());
            segment.addProperty("parent_id", str(channel, "id"));
            segment.addProperty("segment_start_time", String.valueOf((slot + i) * 1800));
            segment.addProperty("segment_end_time", String.valueOf((slot + i + 1) * 1800));
            segments.add(segment);
        }
        JsonObject o = content(segments, 0, segments.size(), r);
        JsonObject next = neighbour(channel, 1, null);
        JsonObject previous = neighbour(channel, -1, null);
        if (next != null) {
            o.add("next", s.item(next, r.base));
        }
        if (previous != null) {
            o.add("previous", s.item(previous, r.base));
        }
        return json(o);
    }

    private Backend.Reply jump(Backend.Req r, JsonObject me, boolean audio) {
        List<JsonObject> pool = s.catalogue.values().stream()
                .filter(o -> str(o, "_media").equals(audio ? "audio" : "video") && !str(o, "video_type").equals("linear")
                        && playable(o, me))
                .collect(Collectors.toList());
        List<JsonObject> out = pool.isEmpty() ? List.of() : List.of(s.item(pool.get(random.nextInt(pool.size())), r.base));
        return json(content(out, 0, out.size(), r));
    }

    /** Open now, and premium only for a premium viewer. */
    private static boolean playable(JsonObject o, JsonObject me) {
        return (!Store.isPremium(o) || Store.hasPermission(me, "PR")) && Store.isOpen(o);
    }

    // ---- radio

    private Backend.Reply radio(Backend.Req r, JsonObject me, boolean advance) {
        String stationId = r.get("station_id", "");
        JsonObject station = s.catalogue.get(stationId);
        JsonArray tracks = s.extras.getAsJsonObject("radio").getAsJsonArray(stationId);
        if (station == null || tracks == null || tracks.size() == 0) {
            return error("General Error: unknown station " + stationId, 404);
        }
        if (Store.isPremium(station) && !Store.hasPermission(me, "RD")) {
            return error("Trial Has Expired", 402);
        }
        Store.RadioState state = s.radio.computeIfAbsent(r.get("device_id", "?"), k -> new Store.RadioState());
        if (!stationId.equals(state.stationId)) {
            state.stationId = stationId;
            state.index = 0;
        } else if (advance || r.num("skip", 0) == 1) {
            long now = System.currentTimeMillis();
            if (r.num("skip", 0) == 1) {
                state.skips.removeIf(t -> t < now - HOUR);
                if (state.skips.size() >= s.extras.get("radio_skip_limit").getAsInt()) {
                    return error("Too Many Requests: skip limit reached", 429);
                }
                state.skips.add(now);
            }
            state.index = (state.index + 1) % tracks.size();
        }
        JsonObject t = tracks.get(state.index).getAsJsonObject();
        JsonObject track = new JsonObject();
        track.addProperty("type", "track");
        track.addProperty("station_id", stationId);
        track.addProperty("track_id", str(t, "track_id"));
        track.addProperty("track_url", r.base + "/media/radio/" + str(t, "track_id") + ".wav");
        track.addProperty("thumbnail_url", r.base + "/img/" + str(t, "track_id") + ".png?w=300&h=300");
        for (String k : List.of("name", "artist", "album", "genre")) {
            track.addProperty(k, str(t, k));
        }
        track.addProperty("duration", t.get("duration").getAsLong());
        track.addProperty("category", str(station, "category"));
        return json(content(List.of(track), 0, 1, r));
    }

    private Backend.Reply radioLike(Backend.Req r, JsonObject me) {
        s.likedTracks.computeIfAbsent(me == null ? r.get("device_id", "?") : str(me, "id"), k -> new LinkedHashSet<>())
                .add(r.get("track_id", ""));
        return json(new JsonObject());
    }

    // ---- users

    private Backend.Reply login(Backend.Req r) {
        JsonObject u = s.userByName(r.get("username", ""));
        if (u == null || !s.checkPassword(u, r.get("password"))) {
            return error("Invalid username/password.", 401);
        }
        return json(newSession(u, r));
    }

    private JsonObject newSession(JsonObject u, Backend.Req r) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Store.Session session = new Store.Session(token, str(u, "id"), System.currentTimeMillis() + tokenSeconds * 1000);
        s.sessions.put(token, session);
        Backend.LOG.info("signed in " + str(u, "username"));
        return signedIn(u, session, r);
    }

    private Backend.Reply register(Backend.Req r) {
        String username = r.get("username", "").trim();
        String email = r.get("email", "").trim();
        String password = r.get("password", "");
        if (username.isEmpty() || password.length() < 4) {
            return error("Invalid username/password.", 400);
        }
        if (s.userByName(username) != null) {
            return error("Username is taken", 409);
        }
        if (!email.isEmpty() && s.users.values().stream().anyMatch(u -> str(u, "email").equalsIgnoreCase(email))) {
            return error("Email exists", 409);
        }
        JsonObject u = new JsonObject();
        String id = s.newId("u");
        String salt = Long.toHexString(random.nextLong());
        u.addProperty("id", id);
        u.addProperty("username", username);
        u.addProperty("email", email);
        u.addProperty("screen_name", r.get("screenname", r.get("screen_name", username)));
        u.addProperty("user_permission", "SP");
        u.addProperty("points", 0);
        u.addProperty("salt", salt);
        u.addProperty("password_sha256", Store.hash(salt, password));
        s.users.put(id, u);
        s.follows.put(id, new LinkedHashSet<>());
        return json(newSession(u, r));
    }

    private Backend.Reply avatars(Backend.Req r) {
        List<JsonObject> all = new ArrayList<>();
        s.extras.getAsJsonArray("avatars").forEach(e -> all.add(s.item(e.getAsJsonObject(), r.base)));
        return json(page(all, r));
    }

    private Backend.Reply profileUpdate(Backend.Req r, JsonObject me) {
        if (me == null) {
            return error("Not logged in", 401);
        }
        String avatarId = r.get("avatar");
        if (avatarId != null) {
            me.addProperty("avatar_id", avatarId);
            me.addProperty("avatar", "/img/" + avatarId + ".png?w=200&h=200");
        }
        if (r.get("screenname") != null) {
            me.addProperty("screen_name", r.get("screenname"));
        }
        return json(signedIn(me, session(r), r));
    }

    private Backend.Reply uploadProfileImage(Backend.Req r, JsonObject me, boolean avatar) {
        if (me == null) {
            return error("Not logged in", 401);
        }
        if (r.files.isEmpty()) {
            return error("No file", 400);
        }
        String name = s.newId("img") + ".jpg";
        s.uploads.put(name, r.files.get(0).data);
        me.addProperty(avatar ? "avatar" : "background", "/uploads/" + name);
        return json(content(List.of(s.user(me, me, r.base)), 0, 1, r));
    }

    private Backend.Reply formGet(Backend.Req r) {
        String name = r.get("form", "");
        JsonObject form = s.config.getAsJsonObject("forms").getAsJsonObject(name);
        if (form == null) {
            return error("Unknown form " + name, 404);
        }
        String token = UUID.randomUUID().toString();
        s.formTokens.put(token, name);
        return json(permission("form", true, name, token, form.get("rows")));
    }

    private Backend.Reply formPost(Backend.Req r, JsonObject me) {
        String token = r.get("token", "");
        String form = r.get("form", s.formTokens.getOrDefault(token, ""));
        if (!s.formTokens.containsKey(token)) {
            return error("Invalid form token", 400);
        }
        JsonObject submission = new JsonObject();
        r.p.forEach((k, v) -> {
            if (!DEFAULT_PARAMS.contains(k)) {
                submission.addProperty(k, v);
            }
        });
        s.submissions.add(submission);
        backend.record("form_post_handler", r.p);
        if (form.equals("profile_edit")) {
            if (me == null) {
                return error("Not logged in", 401);
            }
            if (r.get("screen_name") != null) {
                me.addProperty("screen_name", r.get("screen_name"));
            }
            if (r.get("email") != null) {
                me.addProperty("email", r.get("email"));
            }
            return json(signedIn(me, session(r), r));
        }
        return json(permission(form, true, form, token, null));
    }

    private Backend.Reply permissionUpload(JsonObject me) {
        if (Store.hasPermission(me, "SPV")) {
            return json(permission("upload", true, null, null, null));
        }
        String token = UUID.randomUUID().toString();
        s.formTokens.put(token, "parent_email");
        return json(permission("upload", false, "parent_email", token, null));
    }

    private static JsonObject permission(String permission, boolean allowed, String form, String token, JsonElement rows) {
        JsonObject o = new JsonObject();
        o.addProperty("permission", permission);
        o.addProperty("allowed", allowed);
        if (form != null) {
            JsonObject f = new JsonObject();
            f.addProperty("name", form);
            f.addProperty("token", token);
            if (rows != null) {
                f.add("rows", rows);
            }
            o.add("form", f);
        }
        return o;
    }

    private Backend.Reply uploadVideo(Backend.Req r, JsonObject me) {
        if (me == null) {
            return error("Not logged in", 401);
        }
        if (!Store.hasPermission(me, "SPV")) {
            return error("Uploads are not allowed for this account", 403);
        }
        if (r.files.isEmpty()) {
            return error("No file", 400);
        }
        String name = s.newId("vid") + ".mp4";
        s.uploads.put(name, r.files.get(0).data);
        backend.record("upload_user_video", Map.of("name", r.get("name", ""), "file", name));
        return json(new JsonObject());
    }

    // ---- favourites and playlists

    private Backend.Reply favorite(Backend.Req r, JsonObject me, boolean add) {
        if (me == null) {
            return error("Not logged in", 401);
        }
        String id = r.get("id", "");
        JsonObject item = s.catalogue.get(id);
        if (item == null) {
            return error("Unknown item " + id, 404);
        }
        LinkedHashSet<String> favs = s.favorites.computeIfAbsent(str(me, "id"), k -> new LinkedHashSet<>());
        if (add) {
            favs.add(id);
        } else {
            favs.remove(id);
        }
        return json(content(List.of(s.item(item, r.base)), 0, 1, r));
    }

    private List<JsonObject> playlists(JsonObject me, Backend.Req r) {
        return me == null ? List.of() : s.playlists.getOrDefault(str(me, "id"), List.of()).stream()
                .map(pl -> s.playlist(pl, r.base)).collect(Collectors.toList());
    }

    private JsonObject findPlaylist(JsonObject me, String id) {
        return me == null ? null : find(s.playlists.getOrDefault(str(me, "id"), List.of()), id);
    }

    private Backend.Reply playlistAdd(Backend.Req r, JsonObject me) {
        if (me == null) {
            return error("Not logged in", 401);
        }
        String id = r.get("id", "");
        if (!s.catalogue.containsKey(id)) {
            return error("Unknown item " + id, 404);
        }
        JsonObject pl;
        if (r.get("parent_id") == null) {
            pl = new JsonObject();
            pl.addProperty("id", s.newId("pl"));
            pl.addProperty("name", r.get("parent_name", "My Playlist"));
            pl.add("items", new JsonArray());
            s.playlists.computeIfAbsent(str(me, "id"), k -> new ArrayList<>()).add(pl);
        } else {
            pl = findPlaylist(me, r.get("parent_id"));
            if (pl == null) {
                return error("Unknown playlist " + r.get("parent_id"), 404);
            }
        }
        if (!Store.has(pl, "items", id)) {
            pl.getAsJsonArray("items").add(id);
        }
        JsonObject o = new JsonObject();
        o.add("playlist", s.playlist(pl, r.base));
        o.add("objects", array(s.item(s.catalogue.get(id), r.base)));
        return json(o);
    }

    private Backend.Reply playlistDelete(Backend.Req r, JsonObject me) {
        JsonObject pl = findPlaylist(me, r.get("parent_id", ""));
        if (pl == null) {
            return error("Unknown playlist " + r.get("parent_id"), 404);
        }
        JsonArray items = pl.getAsJsonArray("items");
        JsonArray kept = new JsonArray();
        items.forEach(e -> {
            if (!e.getAsString().equals(r.get("id", ""))) {
                kept.add(e);
            }
        });
        pl.add("items", kept);
        JsonObject o = page(ids(toList(kept), r), r);
        o.add("playlist", s.playlist(pl, r.base));
        if (kept.size() == 0) {
            s.playlists.get(str(me, "id")).remove(pl);
            o.addProperty("msg", "Removed the last item, so the playlist was deleted");
        } else {
            o.addProperty("msg", "Removed from playlist");
        }
        return json(o);
    }

    // ---- social

    private Backend.Reply follow(Backend.Req r, JsonObject me, boolean follow) {
        if (me == null) {
            return error("Not logged in", 401);
        }
        String id = r.get("id", "");
        if (!s.users.containsKey(id) || id.equals(str(me, "id"))) {
            return error("Unknown user " + id, 404);
        }
        Set<String> set = s.follows.computeIfAbsent(str(me, "id"), k -> new LinkedHashSet<>());
        if (follow) {
            set.add(id);
        } else {
            set.remove(id);
        }
        return json(new JsonObject());
    }

    private Backend.Reply deletePost(Backend.Req r, JsonObject me) {
        JsonObject p = find(s.posts, r.get("id", ""));
        if (p == null || me == null || !str(p, "user").equals(str(me, "id"))) {
            return error("Not allowed", 403);
        }
        s.posts.remove(p);
        s.comments.removeIf(c -> str(c, "post_id").equals(str(p, "id")));
        return json(new JsonObject());
    }

    private Backend.Reply deleteComment(Backend.Req r, JsonObject me) {
        JsonObject c = find(s.comments, r.get("id", ""));
        if (c == null || me == null || !str(c, "user").equals(str(me, "id"))) {
            return error("Not allowed", 403);
        }
        s.comments.remove(c);
        return json(new JsonObject());
    }

    private Backend.Reply addComment(Backend.Req r, JsonObject me) {
        if (me == null) {
            return error("Not logged in", 401);
        }
        JsonObject post = find(s.posts, r.get("id", ""));
        String body = r.get("body", "").trim();
        if (post == null || body.isEmpty()) {
            return error(post == null ? "Unknown post" : "Empty comment", 400);
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", s.newId("cmt"));
        c.addProperty("post_id", str(post, "id"));
        c.addProperty("user", str(me, "id"));
        c.addProperty("date", System.currentTimeMillis() / 1000);
        c.addProperty("body", body);
        s.comments.add(c);
        return json(content(List.of(s.comment(c, me, r.base)), 0, 1, r));
    }

    private Backend.Reply updateReactions(Backend.Req r, JsonObject me) {
        if (me == null) {
            return error("Not logged in", 401);
        }
        JsonObject post = find(s.posts, r.get("id", ""));
        if (post == null) {
            return error("Unknown post", 404);
        }
        Map<String, Set<String>> byReaction = s.reactions.computeIfAbsent(str(post, "id"), k -> new HashMap<>());
        for (JsonElement e : JsonParser.parseString(r.get("reactions", "[]")).getAsJsonArray()) {
            JsonObject reaction = e.getAsJsonObject();
            Set<String> who = byReaction.computeIfAbsent(str(reaction, "id"), k -> new LinkedHashSet<>());
            if ("1".equals(str(reaction, "enabled"))) {
                who.add(str(me, "id"));
            } else {
                who.remove(str(me, "id"));
            }
        }
        return json(content(List.of(s.post(post, me, r.base)), 0, 1, r));
    }

    private JsonObject linkPreview(String url, Backend.Req r) {
        String host = url.replaceFirst("^[a-z]+://", "").replaceFirst("[/?#].*$", "");
        JsonObject link = new JsonObject();
        link.addProperty("type", "link");
        link.addProperty("id", "lnk-" + Integer.toHexString(url.hashCode()));
        link.addProperty("name", host.isEmpty() ? url : host);
        link.addProperty("short_description", url);
        link.addProperty("link_url", url);
        link.addProperty("thumbnail_url", r.base + "/img/" + Integer.toHexString(url.hashCode()) + ".png?w=480&h=270");
        return link;
    }

    private Backend.Reply createPost(Backend.Req r, JsonObject me) {
        if (me == null) {
            return error("Not logged in", 401);
        }
        String type = r.get("post_type", "STATUS").toUpperCase(Locale.ROOT);
        String needed = type.equals("LINK") ? "SPL" : type.equals("IMAGE") ? "SPI" : type.equals("VIDEO") ? "SPV" : "SP";
        if (!Store.hasPermission(me, needed)) {
            return error("Posting " + type.toLowerCase(Locale.ROOT) + " is not allowed for this account", 403);
        }
        JsonObject p = new JsonObject();
        String id = s.newId("post");
        String body = r.get("body", "");
        p.addProperty("id", id);
        p.addProperty("user", str(me, "id"));
        p.addProperty("date", System.currentTimeMillis() / 1000);
        p.addProperty("body", body);
        p.addProperty("category", r.get("category", "cat-1"));
        JsonArray tags = new JsonArray();
        for (JsonObject h : s.hashtags) {
            if (body.toLowerCase(Locale.ROOT).contains(str(h, "name").toLowerCase(Locale.ROOT))) {
                tags.add(str(h, "id"));
            }
        }
        for (String word : body.split("\\s+")) {
            if (word.startsWith("#") && word.length() > 1 && s.hashtags.stream().noneMatch(h -> str(h, "name").equalsIgnoreCase(word))) {
                JsonObject h = new JsonObject();
                h.addProperty("type", "hashtag");
                h.addProperty("id", s.newId("ht"));
                h.addProperty("name", word);
                s.hashtags.add(h);
                tags.add(str(h, "id"));
            }
        }
        p.add("hashtags", tags);
        JsonArray packages = new JsonArray();
        if (r.get("payload") != null) {
            for (JsonElement e : JsonParser.parseString(r.get("payload")).getAsJsonArray()) {
                JsonObject link = e.getAsJsonObject();
                link.addProperty("type", "link");
                if (!link.has("id")) {
                    link.addProperty("id", s.newId("lnk"));
                }
                packages.add(link);
            }
        } else if (r.get("link_url") != null) {
            packages.add(linkPreview(Backend.decode(r.get("link_url")), r));
        }
        for (Backend.Part part : r.files) {
            String name = s.newId("att") + "-" + part.fileName.replaceAll("[^A-Za-z0-9._-]", "");
            s.uploads.put(name, part.data);
            JsonObject pkg = new JsonObject();
            boolean video = part.contentType.startsWith("video");
            pkg.addProperty("type", video ? "video" : "image");
            pkg.addProperty("id", name);
            pkg.addProperty("name", part.fileName);
            if (video) {
                pkg.addProperty("video_url", "/uploads/" + name);
                pkg.addProperty("video_type", "clip");
                pkg.addProperty("user_generated", true);
                pkg.addProperty("duration", r.num("duration", 30));
            } else {
                pkg.addProperty("original_image_url", "/uploads/" + name);
                pkg.addProperty("thumbnail_url", "/uploads/" + name);
            }
            packages.add(pkg);
        }
        JsonObject repost = r.get("repost_id") == null ? null : find(s.posts, r.get("repost_id"));
        if (repost != null && repost.getAsJsonArray("packages").size() > 0) {
            packages.add(repost.getAsJsonArray("packages").get(0).deepCopy());
        }
        if (packages.size() == 0) {
            JsonObject status = new JsonObject();
            status.addProperty("type", "image");
            status.addProperty("id", id + "-status");
            status.addProperty("name", body);
            status.addProperty("original_image_url", "/img/" + id + ".png?w=480&h=270");
            packages.add(status);
        }
        p.add("packages", packages);
        s.posts.add(0, p);
        me.addProperty("points", (me.has("points") ? me.get("points").getAsInt() : 0) + 10);
        return json(content(List.of(s.post(p, me, r.base)), 0, 1, r));
    }

    private JsonObject poll(JsonObject poll, Backend.Req r, JsonObject me) {
        JsonObject o = poll.deepCopy();
        o.remove("choices");
        o.addProperty("primary_id", str(poll, "id"));
        boolean voted = me != null && s.userVotes.containsKey(str(me, "id") + "|" + str(poll, "id"));
        o.addProperty("poll_state", voted ? "completed" : "incomplete");
        o.addProperty("thumbnail_url", r.base + "/img/" + str(poll, "id") + ".png?w=480&h=270");
        return o;
    }

    private JsonObject pollOptions(Backend.Req r, JsonObject me) {
        JsonObject poll = s.polls.get(r.get("id", ""));
        if (poll == null) {
            return content(List.of(), 0, 0, r);
        }
        Map<String, Integer> counts = s.votes.getOrDefault(str(poll, "id"), Map.of());
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        List<JsonObject> choices = new ArrayList<>();
        for (JsonElement e : poll.getAsJsonArray("choices")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("primary_id", str(c, "id"));
            c.addProperty("parent_id", str(poll, "id"));
            c.addProperty("parent_type", "poll");
            c.addProperty("poll_mode", r.get("poll_mode", "choices"));
            c.addProperty("count", counts.getOrDefault(str(c, "id"), 0));
            c.addProperty("total", total);
            c.addProperty("thumbnail_url", r.base + "/img/" + str(c, "id") + ".png?w=300&h=300");
            choices.add(c);
        }
        JsonObject content = page(choices, r);
        content.add("parent", poll(poll, r, me));
        return content;
    }

    private Backend.Reply vote(Backend.Req r, JsonObject me) {
        JsonObject poll = s.polls.get(r.get("id", ""));
        String choice = r.get("choice_id", "");
        JsonObject picked = null;
        if (poll != null) {
            for (JsonElement e : poll.getAsJsonArray("choices")) {
                if (str(e.getAsJsonObject(), "id").equals(choice)) {
                    picked = e.getAsJsonObject();
                }
            }
        }
        if (picked == null) {
            return error("Unknown poll choice", 404);
        }
        String voter = (me == null ? r.get("device_id", "?") : str(me, "id")) + "|" + str(poll, "id");
        Map<String, Integer> counts = s.votes.computeIfAbsent(str(poll, "id"), k -> new HashMap<>());
        String previous = s.userVotes.put(voter, choice);
        if (previous != null) {
            counts.merge(previous, -1, Integer::sum);
        }
        counts.merge(choice, 1, Integer::sum);
        backend.record("vote", r.p);
        JsonObject o = new JsonObject();
        JsonObject gamification = new JsonObject();
        gamification.addProperty("state", "completed");
        if (me != null) {
            if (previous == null) {
                me.addProperty("points", (me.has("points") ? me.get("points").getAsInt() : 0) + 5);
            }
            gamification.addProperty("points", String.valueOf(me.get("points").getAsInt()));
            o.add("user", s.user(me, me, r.base));
        }
        o.add("gamification", gamification);
        o.addProperty("correct", "correct_answer".equals(str(poll, "poll_type"))
                ? (picked.has("correct_option") && picked.get("correct_option").getAsBoolean() ? "1" : "0") : "-1");
        return json(o);
    }

    private List<JsonObject> notifications(JsonObject me, Backend.Req r) {
        List<JsonObject> out = new ArrayList<>();
        if (me == null) {
            return out;
        }
        String myId = str(me, "id");
        for (JsonObject c : s.comments) {
            JsonObject post = find(s.posts, str(c, "post_id"));
            JsonObject author = s.users.get(str(c, "user"));
            if (post != null && author != null && str(post, "user").equals(myId) && !str(c, "user").equals(myId)) {
                JsonObject n = new JsonObject();
                n.addProperty("type", "notification");
                n.addProperty("id", "ntf-" + str(c, "id"));
                n.addProperty("name", str(author, "screen_name") + " commented on your post");
                n.addProperty("body", str(c, "body"));
                n.addProperty("date", str(c, "date"));
                n.add("subject", array(s.user(author, me, r.base)));
                n.add("packages", array(s.post(post, me, r.base)));
                out.add(n);
            }
        }
        for (String follower : s.followers(myId)) {
            JsonObject u = s.users.get(follower);
            JsonObject n = new JsonObject();
            n.addProperty("type", "notification");
            n.addProperty("id", "ntf-follow-" + follower);
            n.addProperty("name", str(u, "screen_name") + " follows you");
            n.addProperty("body", str(u, "screen_name") + " follows you");
            n.add("subject", array(s.user(u, me, r.base)));
            out.add(n);
        }
        return out;
    }

    private List<JsonObject> messages(String context, String base) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.extras.getAsJsonArray("messages")) {
            if (str(e.getAsJsonObject(), "context").equals(context)) {
                out.add(Store.abs(e.getAsJsonObject().deepCopy(), base));
            }
        }
        return out;
    }

    private Backend.Reply appVersions(Backend.Req r) {
        // The published versions of the data, else the current version, so the app sees no update.
        if (s.extras.has("app_versions")) {
            JsonObject o = new JsonObject();
            JsonArray apps = new JsonArray();
            s.extras.getAsJsonArray("app_versions").forEach(e -> {
                JsonObject app = e.getAsJsonObject().deepCopy();
                app.addProperty("link", Store.abs(str(app, "link"), r.base));
                apps.add(app);
            });
            o.add("apps", apps);
            return json(o);
        }
        JsonObject app = new JsonObject();
        app.addProperty("title", "Android_Android");
        app.addProperty("version", r.get("version", "13.500"));
        app.addProperty("type", "routine");
        app.addProperty("link", "");
        JsonObject o = new JsonObject();
        o.add("apps", array(app));
        return json(o);
    }

    // ---- helpers

    private List<JsonObject> posts(Predicate<JsonObject> filter, JsonObject me, Backend.Req r) {
        return s.posts.stream().filter(filter).map(p -> s.post(p, me, r.base)).collect(Collectors.toList());
    }

    private String hashtagNames(JsonObject post) {
        return s.hashtags.stream().filter(h -> Store.has(post, "hashtags", str(h, "id")))
                .map(h -> str(h, "name")).collect(Collectors.joining(" "));
    }

    private List<JsonObject> users(List<String> ids, JsonObject me, Backend.Req r) {
        return ids.stream().map(s.users::get).filter(u -> u != null).map(u -> s.user(u, me, r.base)).collect(Collectors.toList());
    }

    private List<JsonObject> ids(List<String> ids, Backend.Req r) {
        return ids.stream().map(s.catalogue::get).filter(o -> o != null).map(o -> s.item(o, r.base)).collect(Collectors.toList());
    }

    private static List<String> toList(JsonArray a) {
        List<String> out = new ArrayList<>();
        a.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static JsonObject find(List<JsonObject> list, String id) {
        for (JsonObject o : list) {
            if (str(o, "id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** Every word of the key appears in the text, ignoring case; an empty key matches all. */
    private static boolean matches(String key, String text) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String word : key.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!word.isEmpty() && !t.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static String season(JsonObject o) {
        return o.has("show_info") ? str(o.getAsJsonObject("show_info"), "season_num") : "";
    }

    private static String episode(JsonObject o) {
        return o.has("show_info") ? str(o.getAsJsonObject("show_info"), "episode_num") : "";
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** One page of a list, by the request's start and max. */
    private JsonObject page(List<JsonObject> all, Backend.Req r) {
        int start = Math.max(0, r.num("start", 0));
        int max = r.num("max", PAGE);
        int end = Math.min(all.size(), start + (max > 0 ? max : PAGE));
        List<JsonObject> slice = start < end ? all.subList(start, end) : List.of();
        return content(slice, start, all.size(), r);
    }

    private static JsonObject content(List<JsonObject> objects, int start, int total, Backend.Req r) {
        JsonObject o = new JsonObject();
        o.add("objects", array(objects.toArray(new JsonObject[0])));
        o.addProperty("start_index", start);
        o.addProperty("num_results", objects.size());
        o.addProperty("total_results", total);
        return o;
    }

    private static JsonArray array(JsonObject... objects) {
        JsonArray a = new JsonArray();
        for (JsonObject o : objects) {
            a.add(o);
        }
        return a;
    }

    private static Backend.Reply json(JsonElement e) {
        return Backend.Reply.json(e);
    }

    /** Errors go out as 200 with an error object, which every callback adapter of the app reads. */
    private static Backend.Reply error(String message, int status) {
        Backend.Reply r = Backend.Reply.error(status, message);
        return new Backend.Reply(200, r.contentType, r.body);
    }
}
