/*
 * Same fields as the authentication event, but a distinct type, so subscribers can tell
 * registration apart from sign-in. Values are kept as passed, with no null checks.
 */
package com.prinorix.event;

import com.prinorix.entity.UserInfo;

public class UserRegisteredEvent {

    private final String username;
    private final String password;
    private final UserInfo userInfo;

    public UserRegisteredEvent(String username, String password, UserInfo userInfo) {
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
