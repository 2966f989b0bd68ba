/*
 * Read-only holder linking an episode to its show by id and name, with season and episode numbers
 * kept as strings; Video reads its season and episode numbers from here.
 */
package com.prinorix.entity;

import java.io.Serializable;

public class ShowInfo implements Serializable {
    private String showId;
    private String showName;
    private String seasonNum;
    private String episodeNum;

    public String getShowId() {
        return showId;
    }

    public String getShowName() {
        return showName;
    }

    public String getEpisodeNum() {
        return episodeNum;
    }

    public String getSeasonNum() {
        return seasonNum;
    }
}
