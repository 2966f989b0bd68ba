/*
 * AdVideo is a video ad whose JSON "package" array is read into VideoPackage entries. It reports
 * CUE_PACKAGE_AD_VID and dispatches itself to the visitor, exposing only the first package.
 */
package com.prinorix.entity.cues.ad;

import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AdVideo extends Ad {

    @SerializedName("package")
    private List<VideoPackage> videoPackages;


    @Override
    public ObjectType getType() {
        return ObjectType.CUE_PACKAGE_AD_VID;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public VideoPackage getFirstPackage() {
        // A null or empty list becomes a one-element list with a blank VideoPackage, stored back
        // so later calls return that same instance.
        if (videoPackages == null || videoPackages.isEmpty()) {
            videoPackages = new ArrayList<>();
            videoPackages.add(new VideoPackage());
        }
        return videoPackages.get(0);
    }

}
