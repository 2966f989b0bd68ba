// Stand-in for the content server's database: the data files plus the state the requests change.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the JSON data files and keeps everything the requests change, in memory. Private keys in
 * the data files start with "_" and never reach the wire.
 */
final class Store {

    static final String OWN_PERMISSIONS = "SPA,SPC,SPO,SPS,SPD,SPE";
    static final String OTHER_PERMISSIONS = "SPA,SPC,SPO,SPS,SPX";

    final JsonObject config;
    final JsonObject requests;
    final JsonObject extras;
    final Map<String, JsonObject> catalogue = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final List<JsonObject> posts = new ArrayList<>();
    final List<JsonObject> comments = new ArrayList<>();
    final List<JsonObject> categories = new ArrayList<>();
    final List<JsonObject> hashtags = new ArrayList<>();
    final Map<String, JsonObject> polls = new LinkedHashMap<>();

    // post id -> reaction id -> user ids
    final Map<String, Map<String, Set<String>>> reactions = new HashMap<>();
    // user id -> followed user ids
    final Map<String, Set<String>> follows = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, LinkedHashSet<String>> favorites = new HashMap<>();
    final Map<String, List<JsonObject>> playlists = new HashMap<>();
    final Map<String, LinkedList<String>> recents = new HashMap<>();
    final Map<String, Integer> views = new HashMap<>();
    // poll id -> choice id -> votes; "user|poll" -> choice id
    final Map<String, Map<String, Integer>> votes = new HashMap<>();
    final Map<String, String> userVotes = new HashMap<>();
    final Map<String, RadioState> radio = new HashMap<>();
    final Map<String, String> formTokens = new HashMap<>();
    final List<JsonObject> submissions = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> pushTokens = new HashMap<>();
    final Set<String> reported = new LinkedHashSet<>();
    final Map<String, Set<String>> likedTracks = new HashMap<>();

    private final AtomicInteger ids = new AtomicInteger(1000);

    static final class Session {
        final String token;
        final String userId;
        final long expiresAt;

        Session(String token, String userId, long expiresAt) {
            this.token = token;
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    static final class RadioState {
        String stationId;
        int index;
        final LinkedList<Long> skips = new LinkedList<>();
    }

    Store(Path dir) throws IOException {
        config = read(dir, "config.json").getAsJsonObject();
        requests = read(dir, "requests.json").getAsJsonObject();
        extras = read(dir, "extras.json").getAsJsonObject();
        for (JsonElement e : read(dir, "catalogue.json").getAsJsonArray()) {
            catalogue.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : read(dir, "users.json").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "id"), u);
            Set<String> set = follows.computeIfAbsent(str(u, "id"), k -> new LinkedHashSet<>());
            if (u.has("following")) {
                u.getAsJsonArray("following").forEach(f -> set.add(f.getAsString()));
            }
        }
        JsonObject social = read(dir, "social.json").getAsJsonObject();
        social.getAsJsonArray("posts").forEach(e -> posts.add(e.getAsJsonObject()));
        social.getAsJsonArray("comments").forEach(e -> comments.add(e.getAsJsonObject()));
        social.getAsJsonArray("categories").forEach(e -> categories.add(e.getAsJsonObject()));
        social.getAsJsonArray("hashtags").forEach(e -> hashtags.add(e.getAsJsonObject()));
        for (Map.Entry<String, JsonElement> post : social.getAsJsonObject("reactions").entrySet()) {
            Map<String, Set<String>> byReaction = reactions.computeIfAbsent(post.getKey(), k -> new HashMap<>());
            for (Map.Entry<String, JsonElement> r : post.getValue().getAsJsonObject().entrySet()) {
                Set<String> who = byReaction.computeIfAbsent(r.getKey(), k -> new LinkedHashSet<>());
                r.getValue().getAsJsonArray().forEach(u -> who.add(u.getAsString()));
            }
        }
        extras.getAsJsonArray("polls").forEach(e -> polls.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject()));
    }

    private static JsonElement read(Path dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
    }

    String newId(String prefix) {
        return prefix + "-" + ids.incrementAndGet();
    }

    // ---- users and sessions

    JsonObject userByName(String username) {
        for (JsonObject u : users.values()) {
            if (str(u, "username").equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean checkPassword(JsonObject u, String password) {
        return u.has("password_sha256") && password != null
                && hash(str(u, "salt"), password).equals(str(u, "password_sha256"));
    }

    /** Never grants premium: PR and RD are stripped whatever the record says. */
    static String permissions(JsonObject u) {
        StringBuilder sb = new StringBuilder();
        for (String p : str(u, "user_permission").split(",")) {
            String t = p.trim();
            if (!t.isEmpty() && !t.equals("PR") && !t.equals("RD")) {
                sb.append(sb.length() > 0 ? "," : "").append(t);
            }
        }
        return sb.toString();
    }

    static boolean isPremium(JsonObject item) {
        return item != null && "true".equalsIgnoreCase(str(item, "premium_content"));
    }

    /** Inside its availability window now: after its start date and before its end date (epoch seconds), where set. */
    static boolean isOpen(JsonObject item) {
        long now = System.currentTimeMillis() / 1000;
        String start = str(item, "availability_start_date");
        String end = str(item, "availability_end_date");
        return (start.isEmpty() || Long.parseLong(start) <= now) && (end.isEmpty() || now <= Long.parseLong(end));
    }

    static boolean hasPermission(JsonObject u, String permission) {
        if (u == null) {
            return false;
        }
        for (String p : permissions(u).split(",")) {
            if (p.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    // ---- rendering

    JsonObject user(JsonObject u, JsonObject viewer, String base) {
        String id = str(u, "id");
        JsonObject o = new JsonObject();
        o.addProperty("type", "user");
        o.addProperty("id", id);
        o.addProperty("primary_id", id);
        o.addProperty("username", str(u, "username"));
        o.addProperty("screen_name", str(u, "screen_name"));
        o.addProperty("name", str(u, "screen_name"));
        String avatar = u.has("avatar") ? abs(str(u, "avatar"), base) : base + "/img/" + id + ".png?w=200&h=200";
        o.addProperty("avatar", avatar);
        o.addProperty("thumbnail_url", avatar);
        o.addProperty("background", u.has("background") ? abs(str(u, "background"), base) : base + "/img/bg-" + id + ".png?w=640&h=200");
        if (u.has("avatar_id")) {
            o.addProperty("avatar_id", str(u, "avatar_id"));
        }
        o.addProperty("user_permission", permissions(u));
        boolean self = viewer != null && str(viewer, "id").equals(id);
        if (self) {
            o.addProperty("email", str(u, "email"));
            o.addProperty("display_type", "profile");
        }
        JsonObject social = new JsonObject();
        social.addProperty("biography", str(u, "biography"));
        social.addProperty("num_followers", String.valueOf(followers(id).size()));
        social.addProperty("num_following", String.valueOf(follows.getOrDefault(id, Set.of()).size()));
        social.addProperty("num_posts", String.valueOf(posts.stream().filter(p -> str(p, "user").equals(id)).count()));
        social.addProperty("is_following", viewer != null && follows.getOrDefault(str(viewer, "id"), Set.of()).contains(id) ? "1" : "0");
        o.add("social", social);
        JsonObject gamification = new JsonObject();
        gamification.addProperty("points", String.valueOf(u.has("points") ? u.get("points").getAsInt() : 0));
        o.add("gamification", gamification);
        return o;
    }

    List<String> followers(String userId) {
        List<String> out = new ArrayList<>();
        follows.forEach((who, set) -> {
            if (set.contains(userId)) {
                out.add(who);
            }
        });
        return out;
    }

    /** A catalogue item as the app reads it: private keys dropped, URLs and counts filled in. */
    JsonObject item(JsonObject raw, String base) {
        JsonObject o = raw.deepCopy();
        for (String k : new ArrayList<>(o.keySet())) {
            if (k.startsWith("_")) {
                o.remove(k);
            }
        }
        String id = str(raw, "id");
        String type = str(raw, "type");
        if (!o.has("primary_id")) {
            o.addProperty("primary_id", id);
        }
        boolean square = type.equals("station") || type.equals("game") || type.equals("audio") || type.equals("avatar");
        if (!o.has("thumbnail_url")) {
            o.addProperty("thumbnail_url", base + "/img/" + id + (square ? ".png?w=300&h=300" : ".png?w=300&h=450"));
        }
        if (!o.has("widescreen_thumbnail_url") && !type.equals("avatar")) {
            o.addProperty("widescreen_thumbnail_url", base + "/img/" + id + ".png?w=480&h=270");
        }
        if (type.equals("show") || type.equals("collection")) {
            o.addProperty("child_count", String.valueOf(children(raw).size()));
        }
        String media = str(raw, "_media");
        if (media.equals("video")) {
            o.addProperty("video_url", base + "/getmedia/" + id + "/video.mp4");
            o.addProperty("progressive_url", base + "/getmedia/" + id + "/video.mp4");
            o.addProperty("download_url", base + "/getmedia/" + id + "/video.mp4");
        } else if (media.equals("audio")) {
            o.addProperty("audio_url", base + "/getmedia/" + id + "/audio.wav");
            o.addProperty("video_url", base + "/getmedia/" + id + "/audio.wav");
        }
        if (str(raw, "_file").equals("book")) {
            o.addProperty("url", base + "/files/" + id + ".zip");
            o.addProperty("splash_url", base + "/img/" + id + ".png?w=640&h=360");
        } else if (str(raw, "_file").equals("game")) {
            o.addProperty("url", base + "/games/" + id + ".html");
        }
        if (type.equals("avatar")) {
            o.addProperty("thumbnail_url", base + "/img/" + id + ".png?w=200&h=200");
        }
        abs(o, base);
        return o;
    }

    /** Episodes of a show, the listed items of a collection. */
    List<JsonObject> children(JsonObject parent) {
        List<JsonObject> out = new ArrayList<>();
        if (parent.has("_items")) {
            for (JsonElement e : parent.getAsJsonArray("_items")) {
                JsonObject child = catalogue.get(e.getAsString());
                if (child != null) {
                    out.add(child);
                }
            }
            return out;
        }
        String id = str(parent, "id");
        for (JsonObject o : catalogue.values()) {
            if (id.equals(str(o, "parent_id"))) {
                out.add(o);
            }
        }
        return out;
    }

    JsonObject post(JsonObject p, JsonObject viewer, String base) {
        JsonObject o = new JsonObject();
        String id = str(p, "id");
        o.addProperty("type", "post");
        o.addProperty("id", id);
        o.addProperty("primary_id", id);
        o.addProperty("name", str(p, "body"));
        o.addProperty("body", str(p, "body"));
        o.addProperty("date", str(p, "date"));
        o.addProperty("category", str(p, "category"));
        JsonObject author = users.get(str(p, "user"));
        if (author != null) {
            o.add("user", user(author, viewer, base));
        }
        boolean own = viewer != null && str(viewer, "id").equals(str(p, "user"));
        o.addProperty("permissions", own ? OWN_PERMISSIONS : OTHER_PERMISSIONS);
        JsonArray packages = new JsonArray();
        if (p.has("packages")) {
            for (JsonElement e : p.getAsJsonArray("packages")) {
                JsonObject pkg = e.getAsJsonObject();
                if (pkg.has("_ref")) {
                    JsonObject ref = catalogue.get(str(pkg, "_ref"));
                    if (ref != null) {
                        packages.add(item(ref, base));
                    }
                } else {
                    JsonObject copy = pkg.deepCopy();
                    if (!copy.has("thumbnail_url")) {
                        copy.addProperty("thumbnail_url", copy.has("original_image_url")
                                ? str(copy, "original_image_url") : "/img/" + str(copy, "id") + ".png?w=480&h=270");
                    }
                    copy.addProperty("parent_id", id);
                    copy.addProperty("parent_type", "post");
                    packages.add(abs(copy, base));
                }
            }
        }
        o.add("packages", packages);
        JsonObject social = new JsonObject();
        social.addProperty("num_comments", String.valueOf(comments.stream().filter(c -> str(c, "post_id").equals(id)).count()));
        social.addProperty("num_shares", "0");
        JsonArray rs = new JsonArray();
        Map<String, Set<String>> byReaction = reactions.getOrDefault(id, Map.of());
        for (JsonElement r : config.getAsJsonObject("social").getAsJsonArray("reactions")) {
            String rid = str(r.getAsJsonObject(), "id");
            Set<String> who = byReaction.getOrDefault(rid, Set.of());
            JsonObject reaction = new JsonObject();
            reaction.addProperty("id", rid);
            reaction.addProperty("count", String.valueOf(who.size()));
            reaction.addProperty("enabled", viewer != null && who.contains(str(viewer, "id")) ? "1" : "0");
            rs.add(reaction);
        }
        social.add("reactions", rs);
        JsonObject interactions = new JsonObject();
        for (String interaction : List.of("reaction", "comment", "share", "bookmark")) {
            JsonObject item = new JsonObject();
            item.addProperty("display", true);
            interactions.add(interaction, item);
        }
        social.add("interactions", interactions);
        o.add("social", social);
        return o;
    }

    JsonObject comment(JsonObject c, JsonObject viewer, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "comment");
        o.addProperty("id", str(c, "id"));
        o.addProperty("primary_id", str(c, "id"));
        o.addProperty("parent_id", str(c, "post_id"));
        o.addProperty("parent_type", "post");
        o.addProperty("body", str(c, "body"));
        o.addProperty("name", str(c, "body"));
        o.addProperty("date", str(c, "date"));
        JsonObject author = users.get(str(c, "user"));
        if (author != null) {
            o.add("user", user(author, viewer, base));
        }
        boolean own = viewer != null && str(viewer, "id").equals(str(c, "user"));
        o.addProperty("permissions", own ? OWN_PERMISSIONS : OTHER_PERMISSIONS);
        return o;
    }

    JsonObject hashtag(JsonObject h, String base) {
        JsonObject o = h.deepCopy();
        String id = str(h, "id");
        o.addProperty("primary_id", id);
        o.addProperty("child_count", String.valueOf(posts.stream().filter(p -> has(p, "hashtags", id)).count()));
        o.addProperty("thumbnail_url", base + "/img/" + id + ".png?w=300&h=300");
        return o;
    }

    JsonObject category(JsonObject c, String base) {
        JsonObject o = c.deepCopy();
        o.addProperty("primary_id", str(c, "id"));
        o.addProperty("thumbnail_url", base + "/img/" + str(c, "id") + ".png?w=300&h=300");
        return o;
    }

    JsonObject playlist(JsonObject pl, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "playlist");
        o.addProperty("id", str(pl, "id"));
        o.addProperty("primary_id", str(pl, "id"));
        o.addProperty("name", str(pl, "name"));
        JsonArray items = pl.getAsJsonArray("items");
        o.addProperty("child_count", String.valueOf(items.size()));
        long total = 0;
        for (JsonElement e : items) {
            JsonObject it = catalogue.get(e.getAsString());
            total += it != null && it.has("duration") ? it.get("duration").getAsLong() : 0;
        }
        o.addProperty("total_duration", total);
        String first = items.size() > 0 ? items.get(0).getAsString() : str(pl, "id");
        o.addProperty("thumbnail_url", base + "/img/" + first + ".png?w=480&h=270");
        o.addProperty("widescreen_thumbnail_url", base + "/img/" + first + ".png?w=480&h=270");
        return o;
    }

    // ---- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean has(JsonObject o, String arrayKey, String value) {
        if (!o.has(arrayKey)) {
            return false;
        }
        for (JsonElement e : o.getAsJsonArray(arrayKey)) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    static String abs(String url, String base) {
        return url.startsWith("/") ? base + url : url;
    }

    /** Turns every "/…" value of a key ending in "url" into an absolute URL on this server. */
    static JsonObject abs(JsonObject o, String base) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && e.getKey().endsWith("url") && v.getAsString().startsWith("/")) {
                e.setValue(new JsonPrimitive(base + v.getAsString()));
            } else if (v.isJsonObject()) {
                abs(v.getAsJsonObject(), base);
            } else if (v.isJsonArray()) {
                for (JsonElement a : v.getAsJsonArray()) {
                    if (a.isJsonObject()) {
                        abs(a.getAsJsonObject(), base);
                    }
                }
            }
        }
        return o;
    }
}
