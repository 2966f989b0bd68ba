/*
 * Has no setters or constructor arguments, so both fields stay null unless filled by reflection or
 * deserialization.
 */
package com.prinorix.entity.cues.ad;

import java.io.Serializable;

/**
 * Title and image offered for one choice of an opt-in video ad.
 */
public class Teaser implements Serializable {

    private String title;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
