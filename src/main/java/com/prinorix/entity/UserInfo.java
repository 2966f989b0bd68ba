/*
 * Models a user account as a social object: identity, profile images, auth token and expiry,
 * e-mail, messages and social links. Role checks read one permission string and test whether it
 * contains fixed two-letter markers, so one string can grant several roles at once. The moderator
 * check first consults debug settings, which can force the answer either way. Messages are exposed
 * through the MessagesContent interface, and the social block is handed out wrapped in an
 * Optional.
 */
package com.prinorix.entity;

import android.text.TextUtils;

import com.prinorix.entity.message.Message;
import com.prinorix.entity.profile.UserSocial;
import com.prinorix.entity.social.CODESSocialObject;
import com.prinorix.network.content.MessagesContent;
import com.prinorix.settings.DebugSettings;
import com.prinorix.utils.CodesObjectVisitor;

import java.util.List;

import java8.util.Optional;

public class UserInfo extends CODESSocialObject implements RecentlyViewedItem, MessagesContent {
    /**
     * Markers are matched as substrings anywhere in userPermission; a string such as "PR,CM"
     * grants both premium and moderator.
     */
    private static final String CONTENT_MODERATOR_MARKER = "CM";
    private static final String PREMIUM_USER_MARKER = "PR";
    private static final String PREMIUM_RADIO_USER_MARKER = "RD";

    private String username;
    private String uid;
    private long created;
    private long changed;
    private String avatar;
    private String background;
    private String avatarId;
    private String profileId;
    private String screenName;
    private String contentId;
    private String authToken;
    private int expires;
    private String email;
    private List<Message> messages;
    private UserSocial social;

    /**
     * Null or empty means no role; protected so subclasses can read or set it directly.
     */
    protected String userPermission;

    /**
     * Set to "user" at construction from the constant getType().
     */
    private final String type = getType().getTypename();

    public String getUsername() {
        return username;
    }

    public String getUid() {
        return uid;
    }

    public long getCreated() {
        return created;
    }

    public long getChanged() {
        return changed;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getContentId() {
        return contentId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getExpires() {
        return expires;
    }

    public String getUserPermission() {
        return userPermission;
    }

    /**
     * False when userPermission is null or empty; otherwise true if "PR" occurs anywhere in it.
     */
    public boolean isPremiumUser() {
        return !TextUtils.isEmpty(userPermission) && userPermission.contains(PREMIUM_USER_MARKER);
    }

    /**
     * Same substring test as isPremiumUser with the radio marker; both can be true at once.
     */
    public boolean isPremiumRadioUser() {
        return !TextUtils.isEmpty(userPermission) && userPermission.contains(PREMIUM_RADIO_USER_MARKER);
    }

    /**
     * A non-null debug setting overrides the permission string entirely, so a forced false hides a
     * real CM marker; the substring test runs only when the setting is null.
     */
    public boolean isContentModerator() {
        Boolean fakeContentModerator = DebugSettings.get().isContentModerator();
        if (fakeContentModerator != null) return fakeContentModerator;
        return !TextUtils.isEmpty(userPermission) && userPermission.contains(CONTENT_MODERATOR_MARKER);
    }

    public void setUserPermission(String userPermission) {
        this.userPermission = userPermission;
    }

    @Override
    public ObjectType getType() {
        return ObjectType.USER;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public List<Message> getMessages() {
        return messages;
    }

    public void setUserName(String name) {
        this.username = name;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setAvatarId(String id) {
        this.avatarId = id;
    }

    /**
     * Wraps the possibly null social block so callers must handle its absence; a null field yields
     * an empty Optional.
     */
    public Optional<UserSocial> getSocial() {
        return Optional.ofNullable(social);
    }

    public void setSocial(UserSocial social) {
        this.social = social;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getEmail() {
        return email;
    }
}
