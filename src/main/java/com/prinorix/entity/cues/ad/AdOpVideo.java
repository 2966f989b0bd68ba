/*
 * AdOpVideo is a video ad whose JSON "package" array may carry more than one video package as
 * alternatives. choiceAd narrows the list to the selected entry. After that, getFirstPackage and
 * getSecondPackage both resolve to the chosen package.
 */
package com.prinorix.entity.cues.ad;

import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdOpVideo  extends Ad {

    /**
     * Gson fills this from the JSON key "package", since that word is reserved in Java.
     */
    @SerializedName("package")
    private List<VideoPackage> videoPackages;


    @Override
    public ObjectType getType() {
        return ObjectType.CUE_PACKAGE_AD_OP_VID;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public VideoPackage getFirstPackage() {
        // A null or empty list is replaced by a one-element list holding a blank package, so the
        // result is never null; this changes the stored list.
        if (videoPackages == null || videoPackages.isEmpty()) {
            videoPackages = new ArrayList<>();
            videoPackages.add(new VideoPackage());
        }
        return videoPackages.get(0);
    }

    public VideoPackage getSecondPackage() {
        // An absent list is filled with two blank packages. With only one package, the first one
        // is returned instead of failing on index 1.
        if (videoPackages == null || videoPackages.isEmpty()) {
            videoPackages = new ArrayList<>();
            videoPackages.add(new VideoPackage());
            videoPackages.add(new VideoPackage());
        }
        if (videoPackages.size() > 1) {
            return videoPackages.get(1);
        }
        return videoPackages.get(0);
    }

    /**
     * Index 0 keeps the first package and index 1 keeps the second if there is one; any other
     * index, a one-element list with index 1, or an empty list leaves the list unchanged. The
     * replacement is an immutable singletonList.
     */
    public void choiceAd(int index) {
        if (videoPackages != null && !videoPackages.isEmpty()) {
            if (index == 0) {
                VideoPackage firstPack = videoPackages.get(0);
                videoPackages = Collections.singletonList(firstPack);
            } else if (index == 1) {
                if (videoPackages.size() > 1) {
                    VideoPackage first = videoPackages.get(1);
                    videoPackages = Collections.singletonList(first);
                }
            }
        }
    }
}
