/*
 * Carries arrays of first, middle and last names from a response; each getter returns the stored
 * array itself, or null when it is absent.
 */
package com.prinorix.network.content;

public class UserNamesContent extends BaseContent {

    private String[] first;

    private String[] middle;

    private String[] last;

    public String[] getFirstNames() {
        return first;
    }

    public String[] getMiddleNames() {
        return middle;
    }

    public String[] getLastNames() {
        return last;
    }
}
