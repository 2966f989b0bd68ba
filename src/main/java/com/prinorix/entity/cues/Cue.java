/*
 * Cue object in the content tree, holding a cue type, a seek position kept as text, a link, an
 * iteration count and optional VAST ads. A null cue type, or one the code does not recognise, is
 * reported as log. The same known-type check also decides the iteration count and whether packages
 * are exposed. The child type comes lazily from the first package unless choiceAd sets it to
 * video. accept hands the cue to the visitor's Cue overload of visit.
 */
package com.prinorix.entity.cues;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.VAST;
import com.prinorix.entity.cues.ad.AdOpVideo;
import com.prinorix.utils.CodesObjectVisitor;
import com.prinorix.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class Cue extends CODESContentObject {

    @StringDef({Type.AD, Type.FORM, Type.POLL, Type.LOG, Type.PRODUCT_OFFERING, Type.USER_INTERACTION, Type.LOOP, Type.REFERENCE_OBJECT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        String AD = "ad";
        String FORM = "form";
        String POLL = "poll";
        String LOG = "log";
        String PRODUCT_OFFERING = "product_offering";
        String USER_INTERACTION = "user_interaction";
        String LOOP = "loop";
        String REFERENCE_OBJECT = "reference_object";
    }

    @StringDef({ChildType.VIDEO, ChildType.OP_VIDEO, ChildType.POLL, ChildType.PRODUCT_OFFERING, ChildType.VAST, ChildType.STATIC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChildType {
        String VIDEO = "vid";
        String OP_VIDEO = "op_vid";
        String POLL = "poll";
        String PRODUCT_OFFERING = "product_offering";
        String VAST = "vast";
        String STATIC = "static";
    }

    @StringDef({Position.PRE_ROLL, Position.MID_ROLL, Position.POST_ROLL})
    public @interface Position {
        String PRE_ROLL = "pre_roll";
        String MID_ROLL = "mid_roll";
        String POST_ROLL = "post_roll";
    }

    private String cueType;
    private String seek;
    protected String link;
    /**
     * Null until set. A known cue with no value reports 0 iterations.
     */
    private Integer numIterations;

    private List<VAST> vastAds;
    private String childType;

    @NonNull
    @Override
    public ObjectType getType() {
        return ObjectType.CUE;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Only the types listed in isKnownCueType pass through. Form is not among them, so "form", any
     * unknown value and null all come back as log.
     */
    public String getCueType() {
        return isKnownCueType() ? cueType : Type.LOG;
    }

    public void setCueType(String cueType) {
        this.cueType = cueType;
    }

    private boolean isKnownCueType() {
        if (cueType == null) {
            return false;
        }
        switch (cueType) {
            case Type.AD:
            case Type.POLL:
            case Type.LOG:
            case Type.PRODUCT_OFFERING:
            case Type.USER_INTERACTION:
            case Type.LOOP:
            case Type.REFERENCE_OBJECT:
                return true;
            default:
                return false;
        }
    }

    public String getSeekStr() {
        return seek;
    }

    public float getSeekFloat() {
        return Utils.parseFloatValue(seek, 0);
    }

    /**
     * Converts seconds text to milliseconds with a truncating cast: "12.5" gives 12500, "1.0005"
     * gives 1000 and "-1" gives -1000. A parsed value of 0 returns 0.
     */
    public long getSeekMillis() {
        float seekFloat = Utils.parseFloatValue(seek, 0);
        return seekFloat != 0? (long)(seekFloat * 1000) : 0;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Uri getLinkUri() {
        return getLink() != null ? Uri.parse(getLink()) : null;
    }

    /**
     * An unknown cue type always reports 1. A known type reports the stored count, or 0 when none
     * was set. Example: a "loop" cue with numIterations 3 gives 3, while an unrecognised type with
     * 3 gives 1.
     */
    public int getIterations() {
        return isKnownCueType() ? numIterations != null ? numIterations : 0 : 1;
    }

    public void setIterations(int iterations) {
        this.numIterations = iterations;
    }

    /**
     * Lowers the stored count only while it is positive, so it never drops below 0 and a null
     * count stays null. The result comes from getIterations, so an unknown cue type still returns
     * 1 after the call.
     */
    public int decrementNumIteration() {
        if (this.numIterations != null && this.numIterations > 0) {
            this.numIterations--;
        }
        return getIterations();
    }

    @Override
    public List<CODESContentObject> getPackages() {
        // An unknown cue type gets a fresh empty list. Its stored packages stay hidden, and
        // changes to the returned list are not kept.
        return isKnownCueType() ? super.getPackages() : new ArrayList<>();
    }

    /**
     * Zeroes the count, so a known type then reports 0 iterations; an unknown type still reports
     * 1.
     */
    public void disable() {
        numIterations = 0;
    }

    /**
     * Sets the child type to video before delegating, so getChildType stops deriving it from the
     * packages. The first package must be an AdOpVideo, or the cast throws. With no packages, only
     * the child type changes.
     */
    public void choiceAd(int choice) {
        childType = ChildType.VIDEO;
        List<CODESContentObject> codesContentObjects = getPackages();
        if (!codesContentObjects.isEmpty()) {
            ((AdOpVideo) codesContentObjects.get(0)).choiceAd(choice);
        }
    }

    public List<VAST> getVastAds() {
        return vastAds;
    }

    public void setVastAds(List<VAST> vastAds) {
        this.vastAds = vastAds;
    }

    public String getChildType() {
        // Caches the first package's type name on first use. While there are no packages it stays
        // null and is derived again on every call.
        if (null == childType && !getPackages().isEmpty()) {
            childType = getPackages().get(0).getType().getTypename();
        }
        return childType;
    }

    public void setSeek(String seek) {
        this.seek = seek;
    }

    /**
     * Case-insensitive, and false when the child type is null.
     */
    public boolean isVAST() {
        return ChildType.VAST.equalsIgnoreCase(getChildType());
    }

    /**
     * Unrecognised types are read as log, so every unknown cue type counts as async.
     */
    public boolean isAsync() {
        return Type.USER_INTERACTION.equals(getCueType())
                || Type.LOG.equals(getCueType())
                || Type.LOOP.equals(getCueType())
                || Type.REFERENCE_OBJECT.equals(getCueType());
    }

    /**
     * Checks the normalised type, so an unknown type, read as log, is never ignored.
     */
    public boolean shouldIgnoreForPremium() {
        return Cue.Type.AD.equals(getCueType())
                || Cue.Type.PRODUCT_OFFERING.equals(getCueType());
    }
}
