/*
 * Builds randomized placeholder content for the app's entity types, plus a five-tab section layout
 * and a filled-in registration form. The content factories (posts, notifications, hashtags,
 * comments, users, links, images, categories, avatars) each make a fresh java.util.Random, so
 * repeated calls give varied results. createPostItem calls createUserInfo, createReactions,
 * createImage and createLink to build nested content. createSocialSections derives every tab from
 * the caller's sections and reads the login state from UserInfoLiveData. The form rows load their
 * text with Utils.getStringByName through the App context, so createFakeForms needs the App
 * instance to be available. No state is kept between calls.
 */
package com.prinorix.manager.configuration;

import com.prinorix.app.App;
import com.prinorix.entity.Avatar;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.profile.Meta;
import com.prinorix.entity.profile.UserSocial;
import com.prinorix.entity.row.Gamification;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.HashTag;
import com.prinorix.entity.social.Image;
import com.prinorix.entity.social.Link;
import com.prinorix.entity.social.Post;
import com.prinorix.entity.social.Reaction;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.configuration.forms.Form;
import com.prinorix.manager.configuration.forms.Option;
import com.prinorix.manager.configuration.forms.RowInForm;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class FakeContentHelper {

    /**
     * Returns a new list of five tabs in a fixed order: home, lists, create, search, profile. Each
     * tab is a clone of one of the given sections. The list must hold at least one section, and
     * the first section must have at least one item, or get(0) throws. The given list is not
     * modified.
     */
    public static List<Section> createSocialSections(List<Section> sections) {

        List<Section> newSections = new ArrayList<>();

        try {

            Section home = sections.get(0).clone();
            home.setIcon("tabbar_icon_home");
            home.setSection("home");
            home.setTitle("Home");
            // Each tab gets its own Nav from createNav, so later changes to one tab's nav buttons
            // don't show up in another tab.
            home.setNav(createNav());

            // Home keeps only the first item of the template's items, wrapped in an immutable
            // singleton list.
            home.setItems(Collections.singletonList(home.getItems().get(0)));

            newSections.add(home);

            // Uses the third section when more than two are given; otherwise it falls back to the
            // first. For example, a list of two sections gives a lists tab cloned from index 0.
            Section explore = (sections.size() > 2) ? sections.get(2).clone() : sections.get(0).clone();
            explore.setIcon("tabbar_icon_lists");
            explore.setSection("lists");
            explore.setTitle("Lists");
            explore.setNav(createNav());

            if (explore.getLogo() != null) {
                explore.setLogo(null);
            }

            newSections.add(explore);

            Section post = sections.get(0).clone();
            post.setIcon("tabbar_icon_create");
            post.setSection("create");
            post.setTitle("Create");
            post.setNav(createNav());

            // The create and search tabs start with an empty mutable list of items, so they show
            // no inherited content.
            post.setItems(new ArrayList<>());

            newSections.add(post);

            Section search = sections.get(0).clone();
            search.setIcon("tabbar_icon_search");
            search.setSection("search");
            search.setTitle("Search");
            search.setNav(createNav());

            search.setItems(new ArrayList<>());

            newSections.add(search);

            Section profile = sections.get(0).clone();
            profile.setIcon("tabbar_icon_profile");
            profile.setSection("profile");
            profile.setTitle("Profile");
            profile.setNav(createNav());

            if (profile.getLogo() != null) {
                profile.setLogo(null);
            }

            UserInfoLiveData.instance();
            // A logged-out user gets a profile tab with no items that links to the login route
            // instead.
            if (!UserInfoLiveData.isLoggedIn()) {
                profile.setItems(new ArrayList<>());
                profile.setLink("nav://login");
            }

            newSections.add(profile);

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return newSections;
    }

    /**
     * Left side holds one tools button; right side holds notifications, then leaderboard.
     */
    private static Nav createNav() {
        Nav nav = new Nav();
        nav.setLeft(createLeftNav());
        nav.setRight(createRightNav());
        return nav;
    }

    private static List<NavItem> createLeftNav() {
        List<NavItem> navItems = new ArrayList<>();
        navItems.add(createNavItem("reveal", "nav://tools"));
        return navItems;
    }

    private static List<NavItem> createRightNav() {
        List<NavItem> navItems = new ArrayList<>();
        navItems.add(createNavItem("feature_notifications", "nav://notifications"));
        navItems.add(createNavItem("feature_leaderboard", "nav://leaderboard"));
        return navItems;
    }

    private static NavItem createNavItem(String icon, String link) {
        NavItem navItem = new NavItem();
        navItem.setIcon(icon);
        navItem.setLink(link);
        return navItem;
    }

    /**
     * Builds a post with random id, category, body, age, author, reactions and attachments. The
     * optional packageItem is attached only in one random branch and only when it is non-null.
     */
    public static Post createPostItem(CODESContentObject packageItem) {

        Post item = new Post();

        Random random = new Random();

        // nextInt(500) gives 0..499, so the id is 1..500. The same value is used as both
        // contentIndex and primaryId.
        int postId = random.nextInt(500) + 1;

        item.setContentIndex(postId);
        item.setPrimaryId(String.valueOf(postId));
        item.setDescription("Long description");
        item.setBrief("Short description");
        item.setName("Cool Post Name");
        item.setAgeRestricted(false);
        item.setCategory("12345");

        CODESCategory category0 = createPostMetaCategory("1", "Animals");
        CODESCategory category1 = createPostMetaCategory("1", "Environment");
        CODESCategory category2 = createPostMetaCategory("1", "Education");
        CODESCategory category3 = createPostMetaCategory("1", "Human Rights");

        CODESCategory selectedCategory = category0;

        Meta meta = new Meta();
        // Rolls 0..4. A roll of 0 or 1 keeps Animals, so Animals comes up 2 times in 5; each other
        // category comes up 1 time in 5.
        switch (random.nextInt(5)) {
            case 2:
                selectedCategory = category1;
                break;
            case 3:
                selectedCategory = category2;
                break;
            case 4:
                selectedCategory = category3;
                break;
        }
        meta.setCategories(Collections.singletonList(selectedCategory));

        item.setMeta(meta);

        item.setShareUrl("https://share.example");

        // A 50/50 pick between a plain body and a body that embeds JSON fragments, each with text
        // and link fields, for a user, a hashtag and a URL-encoded web link.
        boolean showPureText = (random.nextInt(2) == 1);

        item.setBody(showPureText ? "This is a simple status with no tapable values." : "This is a post body with a user {\"text\":\"@username\", \"link\":\"user://12345\"}, a hashtag {\"text\":\"#hashtag\", \"link\":\"hashtag://12345\"}, and a link {\"text\":\"Link\", \"link\":\"web://https%3A%2F%2Fwww.google.com\"}");

        // The offset is in milliseconds, bounded by TimeUnit.SECONDS.toMillis(100000) =
        // 100,000,000 ms (about 27.8 hours). The date is stored as epoch seconds of now minus that
        // offset.
        long secondsAgo = random.nextInt((int) TimeUnit.SECONDS.toMillis(100000));
        long correctedNow = System.currentTimeMillis();
        item.setDate(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(correctedNow - secondsAgo)));
        item.setUserInfo(createUserInfo());
        item.setPermissions("SPA,SPC,SPO,SPS,SPD,SPX");

        // This assumes Post creates its own social object by default, since getSocial() is used
        // without being set first.
        item.getSocial().setReactions(createReactions(random));
        item.getSocial().setNumComments(String.valueOf(random.nextInt(30)));
        item.getSocial().setNumShares(String.valueOf(random.nextInt(100)));

        // Roll 0..5 picks the attachment. A roll of 1 or 2 gives images, 3 may swap in a long text
        // body, 4 gives packageItem, and 0 or 5 gives a link card.
        switch (random.nextInt(6)) {
            case 1:
            case 2: {
                List<CODESContentObject> items = new ArrayList<>();
                // The loop bound is re-rolled on each pass, so zero to three images are added, and
                // an empty list is possible.
                for(int a=0; a<random.nextInt(4); a++) {
                    items.add(createImage());
                }
                item.setPackages(items);
            } break;
            case 3: {
                // The long lorem text only replaces a plain body. If the tappable body was chosen,
                // case 3 leaves the post without packages.
                if (showPureText) {
                    item.setBody("Sed ut perspiciatis unde omnis iste natus error sit voluptatem accusantium doloremque laudantium, totam rem aperiam, eaque ipsa quae ab illo inventore veritatis et quasi architecto beatae vitae dicta sunt explicabo. Nemo enim ipsam voluptatem quia voluptas sit aspernatur aut odit aut fugit, sed quia consequuntur magni dolores eos qui ratione voluptatem sequi nesciunt.\n\n<b>Neque porro quisquam est</b>, qui dolorem ipsum quia dolor sit amet, consectetur, adipisci velit, sed quia non numquam eius modi tempora incidunt ut labore et dolore magnam aliquam quaerat voluptatem. Ut enim ad minima veniam, quis nostrum exercitationem ullam corporis suscipit laboriosam, nisi ut aliquid ex ea commodi consequatur? Quis autem vel eum iure reprehenderit qui in ea voluptate velit esse quam nihil molestiae consequatur, vel illum qui dolorem eum fugiat quo voluptas nulla pariatur?");
                }
            } break;
            case 4: {
                if (packageItem != null) {
                    item.setPackages(Collections.singletonList(packageItem));
                }
            } break;
            case 5:
            default: {
                item.setPackages(Collections.singletonList(createLink()));
            } break;
        }

        return item;
    }

    private static CODESCategory createPostMetaCategory(String id, String name) {
        CODESCategory category = new CODESCategory();
        category.setId(id);
        category.setName(name);
        return category;
    }

    /**
     * Returns four counts in a fixed order (heart, laugh, shock, sad) that share one random cap.
     * Each count is in 0..cap-1; for example, a cap of 2 gives only 0 or 1.
     */
    private static List<Reaction> createReactions(Random random) {

        int cap;
        switch (random.nextInt(4)) {
            case 1:
                cap = 20;
                break;
            case 2:
                cap = 100;
                break;
            case 3:
                cap = 2;
                break;
            default:
                cap = 5;
                break;
        }

        int heartReactions = random.nextInt(cap);
        int laughReactions = random.nextInt(cap);
        int shockReactions = random.nextInt(cap);
        int sadReactions = random.nextInt(cap);

        // one roll decides which reaction (if any) is the user's own
        int myReaction = random.nextInt(10);

        // Rolls 1 to 4 flag the matching reaction as the user's own, but only when that count is
        // above zero. Rolls 0 and 5..9 flag none, so at most one entry is ever flagged.
        boolean hasMyHeart = (myReaction == 1 && heartReactions > 0);
        boolean hasMyLaugh = (myReaction == 2 && laughReactions > 0);
        boolean hasMyShock = (myReaction == 3 && shockReactions > 0);
        boolean hasMySad = (myReaction == 4 && sadReactions > 0);

        return Arrays.asList(
            new Reaction(heartReactions, hasMyHeart),
            new Reaction(laughReactions, hasMyLaugh),
            new Reaction(shockReactions, hasMyShock),
            new Reaction(sadReactions, hasMySad)
        );
    }

    /**
     * Returns a notification with fixed ids and a single random subject user. Its body embeds JSON
     * fragments for links and one fragment that shows a date.
     */
    public static com.prinorix.entity.social.Notification createNotification() {

        com.prinorix.entity.social.Notification item = new com.prinorix.entity.social.Notification();

        item.setSubjects(Collections.singletonList(createUserInfo()));
        item.setContentIndex(255316);
        item.setPrimaryId("255316");
        item.setCategory("Comedy");
        item.setBody("Some user {\"text\":\"username\", \"link\":\"user://12345\"} liked a {\"text\":\"post\", \"link\":\"post://12345\"} with a hashtag {\"text\":\"#hashtag\", \"link\":\"hashtag://12345\"}\n{\"text\":\"1528852943\", \"display\":\"date\"}");

        return item;

    }

    /**
     * Builds a hashtag with fixed ids and a random child count in 0..1999, stored as a string.
     */
    public static HashTag createHashTag(CODESContentObject packageItem) {

        Random random = new Random();
        HashTag item = new HashTag();

        item.setContentIndex(255316);
        item.setPrimaryId(String.valueOf(255316));
        item.setCategory("Comedy");
        item.setChildren(String.valueOf(random.nextInt(2000)));
        // Roll 1 gives a package only, roll 2 gives a package and a thumbnail, and roll 0 gives a
        // thumbnail with no package. The package is set only when packageItem is non-null.
        switch (random.nextInt(3)) {
            case 1:
                item.setName("#fillmurray");
                if (packageItem != null) {
                    item.setPackages(Collections.singletonList(packageItem));
                }
                break;
            case 2:
                item.setName("#gobigorgohome");
                if (packageItem != null) {
                    item.setPackages(Collections.singletonList(packageItem));
                }
                item.setThumbnailUrl("https://www.fillmurray.com/150/150");
                break;
            default:
                item.setName("#yas");
                item.setThumbnailUrl("https://www.fillmurray.com/150/150");
        }

        return item;
    }

    /**
     * Builds a comment with fixed ids and a fixed epoch-seconds date. A roll of 0..2 picks one of
     * three pairs of permission string and body.
     */
    public static Comment createComment() {

        Comment item = new Comment();

        Random random = new Random();

        item.setContentIndex(255316);
        item.setPrimaryId(String.valueOf(255316));
        item.setUserInfo(createUserInfo());

        item.setDate("1528852943");

        // Each body starts with a JSON user fragment. The permission strings differ per case, and
        // case 1 sets an empty one.
        switch (random.nextInt(3)) {
            case 1:
                item.setPermissions("");
                item.setBody("{\"text\":\"username\", \"link\":\"user://12345\"} Really great post.  Thanks for sharing.  Can't wait to see your next post!");
                break;
            case 2:
                item.setPermissions("RI");
                item.setBody("{\"text\":\"othername\", \"link\":\"user://23456\"} Ready\nSet\nGo\n{\"text\":\"#herewego\", \"link\":\"hashtag://12345\"}");
                break;
            default:
                item.setPermissions("DO,RI");
                item.setBody("{\"text\":\"lorem_ipsum\", \"link\":\"user://34567\"} This is simply dummy text of the printing and typesetting industry. Lorem Ipsum has been the industry's standard dummy text ever since the 1500s, when an unknown printer took a galley of type and scrambled it to make a type specimen book. It has survived not only five centuries, but also the leap into electronic typesetting, remaining essentially unchanged. It was popularised in the 1960s with the release of Letraset sheets containing Lorem Ipsum passages, and more recently with desktop publishing software like Aldus PageMaker including versions of Lorem Ipsum.");
        }

        return item;
    }

    /**
     * Builds a user with fixed ids, a random persona, fresh social and gamification objects, and
     * random counts. The counts are stored as strings: points 0..4999, posts 0..99, followers and
     * following 0..499 each.
     */
    public static UserInfo createUserInfo() {

        Random random = new Random();

        UserInfo item = new UserInfo();

        item.setContentIndex(12345);
        item.setPrimaryId("12345");
        item.setAvatarId("255316");

        String thumbnailUrl;
        switch (new Random().nextInt(3)) {
            case 1:
                thumbnailUrl = "http://assets.example/demo/demo_user_profile.jpg";
                break;
            case 2:
                thumbnailUrl = "https://www.fillmurray.com/300/300";
                break;
            default:
                thumbnailUrl = "https://static.example/prod/tg/avatar/thumbnails/square/eskimo_3.jpg";
                break;
        }

        item.setAvatar(thumbnailUrl);
        item.setThumbnailFormat(item.getAvatar());
        item.setThumbnailFormat("square");

        // Fresh social and gamification objects must be set before the get() calls below, which
        // fill them in.
        item.setSocial(new UserSocial());
        item.setGamification(new Gamification());

        // Roll 0..3 picks one of four personas, each with its own user name, screen name, avatar
        // URL and following flag.
        switch (random.nextInt(4)) {
            case 1:
                item.setUserName("samplewriter");
                item.setScreenName("Sample Writer");
                item.setAvatar("https://avatars.example/profile_4.jpg");
                item.getSocial().get().setFollowing(true);
                break;
            case 2:
                item.setUserName("demogeek");
                item.setScreenName("DemoGeek");
                item.setAvatar("https://avatars.example/profile_3.jpg");
                item.getSocial().get().setFollowing(false);
                break;
            case 3:
                item.setUserName("filmbuff");
                item.setScreenName("Alex Example");
                item.setAvatar("https://avatars.example/profile_2.jpg");
                item.getSocial().get().setFollowing(false);
                break;
            default:
                item.setUserName("optimusprime");
                item.setScreenName("Optimus Prime");
                item.setAvatar("https://avatars.example/profile_1.jpg");
                item.getSocial().get().setFollowing(true);
                break;
        }

        item.getGamification().get().setPoints(String.valueOf(random.nextInt(5000)));

        item.getSocial().get().setNumPosts(String.valueOf(random.nextInt(100)));
        item.getSocial().get().setNumFollowers(String.valueOf(random.nextInt(500)));
        item.getSocial().get().setNumFollowing(String.valueOf(random.nextInt(500)));

        String paragraph = "This is a short paragraph that says a little about me.  This can be a few sentences long if desired.  More details are below.";

        // The biography is an HTML fragment of paragraphs with bold labels and line breaks.
        item.getSocial().get().setBiography("<p>" + paragraph + "</p><p><b>Hometown:</b><br />Carlsbad, California</p>" +
                "<p><b>Hobbies:</b><br />Skiing, Surfing, Disc Golf, and Piano</p><p><b>Favorite Food:</b><br />Sushi</p>");

        // Roll 1 gives standard, 2 gives leader, and 0 gives follow_list.
        switch (random.nextInt(3)) {
            case 1:
                item.setDisplayType("standard");
                break;
            case 2:
                item.setDisplayType("leader");
                break;
            default:
                item.setDisplayType("follow_list");
                break;
        }

        return item;
    }

    /**
     * Builds a link card with fixed ids. A roll of 0..3 picks its title, thumbnail, target URL and
     * thumbnail aspect format.
     */
    public static Link createLink() {

        Link item = new Link();

        item.setContentIndex(255316);
        item.setPrimaryId("255316");
        item.setCategory("Comedy");

        // Rolls 0 and 3 both fall to the default, so the last card comes up half the time.
        switch (new Random().nextInt(4)) {
            case 1:
                item.setName("Conserving the lands and waters on which all life depends");
                item.setThumbnailUrl("http://assets.example/demo/naturecontest.jpg");
                item.setLinkUrl("https://www.nature.org/?redirect=https-301");
                item.setThumbnailFormat("widescreen");
                break;
            case 2:
                item.setName("We build strength, stability and self-reliance through shelter");
                item.setThumbnailUrl("https://www.habitat.org/sites/default/files/styles/16_9_default/public/2018-05/puerto-rico-family-disaster-response_0.jpg");
                item.setLinkUrl("https://www.habitat.org/impact/our-work/disaster-response/hurricanes/puertorico");
                item.setThumbnailFormat("widescreen");
                break;
            default:
                item.setName("Protect birds and the places they need");
                item.setThumbnailUrl("http://assets.example/demo/bird.jpg");
                item.setLinkUrl("https://www.audubon.org");
                item.setThumbnailFormat("3x2");
                break;
        }

        return item;
    }

    /**
     * Builds an image with fixed ids and a random aspect format and URL from nine choices; a roll
     * of 0 falls to the default.
     */
    public static Image createImage() {

        Image item = new Image();

        item.setContentIndex(255316);
        item.setPrimaryId("255316");
        item.setCategory("Comedy");
        switch (new Random().nextInt(9)) {
            case 1:
                item.setThumbnailFormat("1x1");
                item.setThumbnailUrl("http://assets.example/demo/tree.jpg");
                break;
            case 2:
                item.setThumbnailFormat("4x3");
                item.setThumbnailUrl("http://assets.example/demo/tiger.jpg");
                break;
            case 3:
                item.setThumbnailFormat("3x2");
                item.setThumbnailUrl("http://assets.example/demo/nature1.jpg");
                break;
            // Only this choice also sets a name and a brief, so the other images carry no caption
            // text.
            case 4:
                item.setThumbnailFormat("3x2");
                item.setThumbnailUrl("http://assets.example/demo/lake.jpg");
                item.setName("Nature's Lament");
                item.setBrief("A walk in the mist");
                break;
            case 5:
                item.setThumbnailFormat("2x3");
                item.setThumbnailUrl("http://assets.example/demo/face.jpg");
                break;
            case 6:
                item.setThumbnailFormat("3x2");
                item.setThumbnailUrl("http://assets.example/demo/clouds.jpg");
                break;
            case 7:
                item.setThumbnailFormat("16x9");
                item.setThumbnailUrl("http://assets.example/demo/city.jpg");
                break;
            case 8:
                item.setThumbnailFormat("2x1");
                item.setThumbnailUrl("http://assets.example/demo/cinqueterre.jpg");
                break;
            default:
                item.setThumbnailFormat("2x1");
                item.setThumbnailUrl("http://assets.example/demo/bloom.jpg");
                break;
        }

        return item;
    }

    /**
     * Builds a category with fixed ids and a random name. It then applies that name's package,
     * thumbnail or color.
     */
    public static CODESCategory createCategory(CODESContentObject packageItem) {

        CODESCategory item = new CODESCategory();

        Random random = new Random();

        item.setContentIndex(255316);
        item.setPrimaryId(String.valueOf(255316));

        String categoryColor, categoryThumb;
        // Both the color and the thumbnail are worked out for every name, but the second roll
        // decides which of them, if either, is used.
        switch (random.nextInt(4)) {
            case 1:
                item.setName("Animals");
                categoryColor = "#00ff00";
                categoryThumb = "http://assets.example/demo/category_animals.jpg";
                break;
            case 2:
                item.setName("Environment");
                categoryColor = "#0000ff";
                categoryThumb = "http://assets.example/demo/category_environment.jpg";
                break;
            case 3:
                item.setName("World Peace");
                categoryColor = "#00ffff";
                categoryThumb = "http://assets.example/demo/category_world_peace.jpg";
                break;
            default:
                item.setName("Education");
                categoryColor = "#ff0000";
                categoryThumb = "http://assets.example/demo/category_education.jpg";
                break;
        }

        // sets at most one of package, thumbnail or color
        switch (random.nextInt(3)) {
            case 1:
                if (packageItem != null) {
                    item.setPackages(Collections.singletonList(packageItem));
                }
                break;
            case 2:
                item.setThumbnailUrl(categoryThumb);
                break;
            default:
                item.setColor(categoryColor);
                break;
        }

        return item;
    }

    /**
     * A private overload that sets only the content index and the name.
     */
    private static CODESCategory createCategory(int id, String name) {

        CODESCategory item = new CODESCategory();

        item.setContentIndex(id);
        item.setName(name);

        return item;
    }

    /**
     * Picks from the same three thumbnail URLs as createUserInfo. Every other Avatar constructor
     * argument is fixed.
     */
    public static Avatar createAvatar() {
        String thumbnailUrl;
        switch (new Random().nextInt(3)) {
            case 1:
                thumbnailUrl = "http://assets.example/demo/demo_user_profile.jpg";
                break;
            case 2:
                thumbnailUrl = "https://www.fillmurray.com/300/300";
                break;
            default:
                thumbnailUrl = "https://static.example/prod/tg/avatar/thumbnails/square/eskimo_3.jpg";
                break;
        }
        return new Avatar("255316", "Avatar", thumbnailUrl, "Comedy");
    }

    private static RowInForm fakeSpacerRow() {
        RowInForm form = new RowInForm();
        form.setType("spacer");
        return form;
    }

    /**
     * Required username field that is flagged as the screen name. Its placeholder and error come
     * from named string resources.
     */
    private static RowInForm fakeUsernameRow() {
        RowInForm form = new RowInForm();
        form.setPlaceholder(Utils.getStringByName(App.getInstance().getApplicationContext(), "::username_placeholder::"));
        form.setOptional(false);
        form.setParameter("username");
        form.setIsScreenName(true);
        form.setError(Utils.getStringByName(App.getInstance().getApplicationContext(), "::register_enter_username::"));
        form.setType("field");
        return form;
    }

    /**
     * Required password field that is marked secure to hide input.
     */
    private static RowInForm fakePasswordRow() {
        RowInForm form = new RowInForm();
        form.setPlaceholder(Utils.getStringByName(App.getInstance().getApplicationContext(), "::password_placeholder::"));
        form.setOptional(false);
        form.setParameter("password");
        form.setIsSecure(true);
        form.setError(Utils.getStringByName(App.getInstance().getApplicationContext(), "::register_enter_password::"));
        form.setType("field");
        return form;
    }

    /**
     * Required secure field with match validation. Unlike the other fields it sets no parameter.
     */
    private static RowInForm fakeVerifyPasswordRow() {
        RowInForm form = new RowInForm();
        form.setPlaceholder(Utils.getStringByName(App.getInstance().getApplicationContext(), "::verify_placeholder::"));
        form.setOptional(false);
        form.setIsSecure(true);
        form.setValidation("match");
        form.setError(Utils.getStringByName(App.getInstance().getApplicationContext(), "::register_password_no_match::"));
        form.setType("field");
        return form;
    }

    /**
     * Required email field that asks for an email keyboard and email validation.
     */
    private static RowInForm fakeEmailRow() {
        RowInForm form = new RowInForm();
        form.setPlaceholder(Utils.getStringByName(App.getInstance().getApplicationContext(), "::email_placeholder::"));
        form.setOptional(false);
        form.setParameter("email");
        form.setKeyboard("email");
        form.setValidation("email");
        form.setError(Utils.getStringByName(App.getInstance().getApplicationContext(), "::register_valid_email::"));
        form.setType("field");
        return form;
    }

    /**
     * Optional birthdate field that shows a date picker. Its text is set directly in English
     * rather than loaded from resources.
     */
    private static RowInForm fakeDateRow() {
        RowInForm form = new RowInForm();
        form.setError("Please enter your birth date");
        form.setOptional(true);
        form.setParameter("birthdate");
        form.setPlaceholder("Enter Birthdate (MM/DD/YYYY)");
        form.setType("field");
        form.setDate(true);
        return form;
    }

    /**
     * Optional gender dropdown with two options. Each option has display text and a lowercase
     * submitted value.
     */
    private static RowInForm fakeDropDownRow() {
        RowInForm form = new RowInForm();
        form.setError("Please enter your gender");
        form.setOptional(true);
        form.setParameter("gender");
        form.setPlaceholder("Enter Gender (Male/Female)");
        form.setType("field");
        form.setDropdown(true);

        List<Option> options = new ArrayList<>();

        Option option1 = new Option();
        option1.setText("Male");
        option1.setValue("male");
        options.add(option1);

        Option option2 = new Option();
        option2.setText("Female");
        option2.setValue("female");
        options.add(option2);

        form.setOptions(options);

        return form;
    }

    /**
     * Optional checkbox text row that submits "1" under allow_mail, with its label aligned right.
     */
    private static RowInForm fakeCheckBoxRow() {
        RowInForm form = new RowInForm();
        form.setError("You must check Allow Mailer to continue.");
        form.setOptional(true);
        form.setParameter("allow_mail");
        form.setCheckbox(true);
        form.setValue("1");
        form.setType("text");
        form.setText("Allow Mailer");
        form.setAlignment("right");
        return form;
    }

    /**
     * Same shape as the mailer row, but marked required under agree_terms.
     */
    private static RowInForm fakeAgreementRow() {
        RowInForm form = new RowInForm();
        form.setError("You must agree to the Terms of Service to continue.");
        form.setOptional(false);
        form.setParameter("agree_terms");
        form.setCheckbox(true);
        form.setValue("1");
        form.setType("text");
        form.setText("I agree to the Terms of Service and understand that if I sign up for a subscription I can cancel at any time by going to videoservice.example");
        form.setAlignment("right");
        return form;
    }

    /**
     * Dimmed bold button that goes to the terms route.
     */
    private static RowInForm fakeTermsRow() {
        RowInForm form = new RowInForm();
        form.setStyle("dimmed");
        form.setText(Utils.getStringByName(App.getInstance().getApplicationContext(), "::terms_of_service::"));
        form.setLink("nav://terms");
        form.setType("button");
        form.setWeight("bold");
        return form;
    }

    /**
     * Submit button that goes to the local register route.
     */
    private static RowInForm fakeSubmitRow() {
        RowInForm form = new RowInForm();
        form.setIsSubmit(true);
        form.setStyle("rounded");
        form.setText(Utils.getStringByName(App.getInstance().getApplicationContext(), "::sign_up::"));
        form.setLink("local://register");
        form.setType("button");
        return form;
    }

    /**
     * Plain text row with the have-account prompt, shown just above the login button.
     */
    private static RowInForm fakeHaveAccountRow() {
        RowInForm form = new RowInForm();
        form.setText(Utils.getStringByName(App.getInstance().getApplicationContext(), "::have_account::"));
        form.setType("text");
        return form;
    }

    /**
     * Dimmed bold button that goes to the local route for returning to login.
     */
    private static RowInForm fakeLoginHereRow() {
        RowInForm form = new RowInForm();
        form.setStyle("dimmed");
        form.setText(Utils.getStringByName(App.getInstance().getApplicationContext(), "::login_here::"));
        form.setLink("local://returntologin");
        form.setType("button");
        form.setWeight("bold");
        return form;
    }

    /**
     * Changes the given map in place and returns the same map. A null map is returned as null, and
     * a map without a register form is returned unchanged.
     */
    public static Map<String, Form> createFakeForms(Map<String, Form> fakeFormMap) {
        if (fakeFormMap != null) {
            Form registerForm = fakeFormMap.get("register");
            if (registerForm != null) {
                List<RowInForm> rows = new ArrayList<>();
                // The rows are added in display order: spacer, account fields, optional profile
                // fields, consent checkboxes, terms, submit, and login prompt.
                rows.add(fakeSpacerRow());
                rows.add(fakeUsernameRow());
                rows.add(fakePasswordRow());
                rows.add(fakeVerifyPasswordRow());
                rows.add(fakeEmailRow());
                rows.add(fakeDateRow());
                rows.add(fakeDropDownRow());
                rows.add(fakeCheckBoxRow());
                rows.add(fakeAgreementRow());
                rows.add(fakeTermsRow());
                rows.add(fakeSubmitRow());
                rows.add(fakeHaveAccountRow());
                rows.add(fakeLoginHereRow());

                // Any earlier start value and rows of the register form are replaced. Other forms
                // in the map are left alone.
                registerForm.setStart(null);
                registerForm.setRows(rows);
            }
        }
        return fakeFormMap;
    }
}
