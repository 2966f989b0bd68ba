/*
 * Models a comment as a social object with an author, read from the JSON "user" key into userInfo,
 * a comma-separated permission string and an optional enabled flag. The constructor copies the
 * object type's name into the type field. getPermissionsList turns the permission string into
 * Common.PostPermissions values.
 */
package com.prinorix.entity.social;

import android.text.TextUtils;

import com.prinorix.app.Common;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.RecentlyViewedItem;
import com.prinorix.entity.UserInfo;
import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Comment extends CODESSocialObject implements RecentlyViewedItem {

    protected String type;
    @SerializedName("user")
    private UserInfo userInfo;
    private String permissions;

    /**
     * Whether the comment is enabled for viewing. Treated as enabled when absent.
     */
    private Boolean isEnabled;

    public Comment() {
        // getType is overridable, so a subclass such as Post stores its own type name here rather
        // than the comment one.
        this.type = getType().getTypename();
    }

    @Override
    public ObjectType getType() {
        return ObjectType.COMMENT;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getPermissions() {
        return permissions;
    }

    public List<Common.PostPermissions> getPermissionsList() {
        // Splits on commas, trims each piece and matches it case-insensitively against each
        // PostPermissions value; unmatched pieces are dropped, a repeated piece adds the same
        // value twice, and a null or empty string gives an empty list.
        List<Common.PostPermissions> permissionsList = new ArrayList<>();
        if(!TextUtils.isEmpty(permissions)){
            String[] split = permissions.split(",");
            for(String s : split){
                for(Common.PostPermissions post: Common.PostPermissions.values()){
                    if(s.trim().equalsIgnoreCase(post.getValue())){
                        permissionsList.add(post);
                        // Stops at the first matching enum value, so each piece adds at most one
                        // entry.
                        break;
                    }
                }
            }
        }
        return permissionsList;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public boolean isEnabled() {
        // A null flag, as when the value was never set, counts as enabled.
        return this.isEnabled == null? true : this.isEnabled;
    }

    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }
}
