/*
 * Constructing this event stamps the current time as the last notification access, even if it is
 * never posted.
 */
package com.prinorix.event;

import com.prinorix.utils.SharedPreffUtils;

public class ClearNotificationsEvent{

    public ClearNotificationsEvent() {
        SharedPreffUtils.setLastNotificationAccess(System.currentTimeMillis());
    }
}
