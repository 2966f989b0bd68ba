/*
 * Immutable pair of a display title and an action value of any type. OptionsAdapter shows the
 * title.
 */
package com.prinorix.ui.assets.episode;

final class OptionsItem<T> {
    private final String title;
    private final T action;

    OptionsItem (String title, T action) {
        this.title = title;
        this.action = action;
    }

    public String getTitle () {
        return title;
    }

    public T getAction () {
        return action;
    }
}
