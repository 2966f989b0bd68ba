/*
 * Models a show as a content item with child count, year, origin countries, ratings and a Meta
 * block, mapping JSON field names through SerializedName. It reports SHOW, dispatches to the
 * visitor's Show overload, and converts the string child count to an int when read.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Show extends CODESContentObject implements RecentlyViewedItem {

    /**
     * Kept as the string received in child_count; getChildren converts it.
     */
    @SerializedName("child_count")
    private String children;
    private Meta meta;
    @SerializedName("year")
    private String year;
    @SerializedName("origin_country")
    private List<CountryItem> originCountry;
    @SerializedName("mpaa_rating")
    private String mpaaRating;
    @SerializedName("tv_rating")
    private String tvRating;

    public ArrayList<HashMap<String, String>> groups;
    public String country;
    public boolean territoryNotBlocked;
    public long created;
    public String url;

    /**
     * Set at construction to "show" from the constant getType(), so the typename is present as an
     * instance field.
     */
    private final String type = getType().getTypename();

    public List<CountryItem> getOriginCountry() {
        return originCountry;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getYear() {
        return year;
    }

    public void setMpaaRating(String rating) {
        this.mpaaRating = rating;
    }

    public String getMpaaRating() {
        return mpaaRating;
    }

    public void setTvRating(String rating) {
        this.tvRating = rating;
    }

    public String getTvRating() {
        return tvRating;
    }

    @Override
    public ObjectType getType() {
        return ObjectType.SHOW;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Returns 0 when the count is absent; "12" gives 12; any non-numeric text makes
     * Integer.valueOf throw NumberFormatException.
     */
    public int getChildren() {
        return children != null ? Integer.valueOf(children) : 0;
    }

    public Meta getMeta() {
        return meta;
    }
}
