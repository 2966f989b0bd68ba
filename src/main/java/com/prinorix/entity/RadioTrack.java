/*
 * Holds one radio track as public mutable fields, links it to its station through stationId, and
 * exposes it as a RADIO_TRACK object identified by its track id.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

public class RadioTrack implements CODESObject {

    public String stationId;
    public String trackId;
    public String trackUrl;

    public String thumbnailUrl;
    public String name;
    public String artist;
    public String genre;
    public String album;
    public long duration;
    public String errMessage;
    public String category;


    /**
     * The object id is the track id, not the station id, so tracks from one station stay distinct.
     */
    @Override
    public String getId() {
        return trackId;
    }

    @Override
    public ObjectType getType() {
        return ObjectType.RADIO_TRACK;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
