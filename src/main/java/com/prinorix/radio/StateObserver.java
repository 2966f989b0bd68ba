package com.prinorix.radio;

import org.json.JSONObject;

/**
 * Responsible for handling state changes while using radio
 */
interface StateObserver {

    /**
     * checkLastState asks to consider the last known state when refreshing.
     */
    void updateInfoUI(boolean checkLastState);

    void setRemoteContent(JSONObject obj);

    void clear();

}
