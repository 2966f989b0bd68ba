/*
 * Shared holder of the signed-in user's profile, with static helpers that read it for login,
 * identity, premium and moderator checks. Mutators change the held UserInfo in place and re-post
 * the same object so observers refresh, and each does nothing when no user is set. A separate
 * premium flag can force premium status until the next updateUserInfo.
 */
package com.prinorix.livedata;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.profile.UserSocial;
import com.prinorix.entity.row.Gamification;
import com.prinorix.entity.row.Level;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public class UserInfoLiveData extends MutableLiveData<UserInfo> {
    private static final UserInfoLiveData ourInstance = new UserInfoLiveData();
    /**
     * Override set by setPremiumUser. While it is true, isPremiumUser answers true whatever the
     * profile says.
     */
    private boolean premiumUser = false;

    private UserInfoLiveData(){}

    public static UserInfoLiveData instance() {
        return ourInstance;
    }

    public Optional<UserInfo> getUserInfo(){
        return Optional.ofNullable(getValue());
    }

    /**
     * postValue delivers the new user later on the main thread, but the premium override is reset
     * immediately.
     */
    public static void updateUserInfo(UserInfo userInfo){
        instance().postValue(userInfo);
        instance().premiumUser = false;
    }

    /**
     * The comparison ignores case. With no current user the id is null, and equalsIgnoreCase then
     * returns false.
     */
    public static boolean isCurrentUser(String elementId){
        if(TextUtils.isEmpty(elementId)) {
            return false;
        }else {
            String userId = instance().getValue() != null ? instance().getValue().getPrimaryId() : null;
            return elementId.equalsIgnoreCase(userId);
        }
    }

    public static boolean isCurrentUser(UserInfo obj){
        return obj!=null && isCurrentUser(obj.getPrimaryId());
    }

    /**
     * Logged in means the current user has a non-empty username.
     */
    public static boolean isLoggedIn(){
        return !TextUtils.isEmpty(getUserName());
    }

    public static boolean isPremiumRadioUser(){
        if (instance().getValue() != null) {
            return instance().getValue().isPremiumRadioUser();
        }
        return false;
    }

    public static boolean isPremiumUser() {
        if (instance().premiumUser) {
            return true;
        }
        if (ourInstance.getValue() != null) {
            return ourInstance.getValue().isPremiumUser();
        }
        return false;
    }

    public static void setPremiumUser(boolean premium) {
        instance().premiumUser = premium;
    }

    /**
     * For example, a user with a username and the premium override set gives "Premium". No user,
     * or an empty username, gives "Anonymous".
     */
    public static String getUserState(){
        String state;
        if(isLoggedIn()){
            if(isPremiumUser()){
                state = "Premium";
            }else{
                state = "Non-Premium";
            }

        }else{
            state = "Anonymous";
        }
        return state;
    }

    /**
     * Points are stored as text. Text that cannot be parsed counts as 0, and the sum is clamped at
     * 0, so "5" with -8 becomes "0". Nothing happens without a user or gamification data.
     */
    public void addProfileGamePoints(int pointsToAdd){
        if(getValue() != null && getValue().getGamification().isPresent()) {
            int newPoints = Utils.parseIntValue(getValue().getGamification().get().getPoints(), 0) + pointsToAdd;
            if(newPoints < 0){
                newPoints = 0;
            }
            getValue().getGamification().get().setPoints(String.valueOf(newPoints));
            postValue(getValue());
        }
    }

    public void updateBackgroundUrl(String url) {
        if(getValue() != null) {
            getValue().setBackground(url);
            postValue(getValue());
        }
    }

    public void updateAvatarUrl(String url) {
        if(getValue() != null) {
            getValue().setAvatar(url);
            postValue(getValue());
        }
    }

    /**
     * Here and in the three methods below, the count changes only if social data exists, but the
     * user is re-posted either way.
     */
    public void incrementFollowing(){
        if(getValue() != null) {
            Optional<UserSocial> social = getValue().getSocial();
            if (social.isPresent()) {
                social.get().incrementNumFollowing();
            }
            postValue(getValue());
        }
    }

    public void decrementFollowing(){
        if(getValue() != null) {
            Optional<UserSocial> social = getValue().getSocial();
            if (social.isPresent()) {
                social.get().decrementNumFollowing();
            }
            postValue(getValue());
        }
    }

    public void incrementNumPosts(){
        if(getValue() != null) {
            Optional<UserSocial> social = getValue().getSocial();
            if (social.isPresent()) {
                social.get().incrementNumPosts();
            }
            postValue(getValue());
        }
    }

    public void decrementNumPosts(){
        if(getValue() != null) {
            Optional<UserSocial> social = getValue().getSocial();
            if (social.isPresent()) {
                social.get().decrementNumPosts();
            }
            postValue(getValue());
        }
    }

    /**
     * Returns null when there is no current user, which isLoggedIn treats as logged out.
     */
    public static String getUserName(){
        UserInfo userInfo = instance().getValue();
        if(userInfo != null){
            return userInfo.getUsername();
        }else{
            return null;
        }
    }

    public static boolean isContentModerator() {
        UserInfo userInfo = instance().getValue();
        if(userInfo != null){
            return userInfo.isContentModerator();
        }else{
            return false;
        }
    }

    /**
     * UserInfo is read as a content object to reach its gamification level. The level text is
     * parsed with 0 as the fallback and compared inclusively, so level "3" passes 3 but not 4. A
     * missing user, gamification or level gives false.
     */
    public static boolean allowedLevel(int passLevel) {
        return Optional.ofNullable(instance().getValue())
                .flatMap(CODESContentObject::getGamification)
                .map(Gamification::getLevel)
                .map(Level::getValue)
                .map(lv -> Utils.parseIntValue(lv, 0))
                .map(lv -> lv >= passLevel)
                .orElse(false);
    }
}
