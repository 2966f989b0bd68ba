/*
 * Immutable record of a username, password and UserInfo, stored exactly as passed. None of them is
 * checked for null or copied, so subscribers see the very UserInfo instance that the poster built.
 */
package com.prinorix.event;

import com.prinorix.entity.UserInfo;

public class UserAuthenticatedEvent {

    private final String username;
    private final String password;
    private final UserInfo userInfo;

    public UserAuthenticatedEvent(String username, String password, UserInfo userInfo) {
        this.username = username;
        this.password = password;
        this.userInfo = userInfo;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
