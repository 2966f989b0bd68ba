/*
 * Maps each kind of domain object to the lowercase typename used in data and to the model class
 * that represents it. Model classes return their constant from getType(), and isTypeFor compares
 * against that. findModelClassByTypename goes the other way, from a typename string to its class,
 * and falls back to the generic content class instead of failing.
 */
package com.prinorix.entity;

import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.CueRequest;
import com.prinorix.entity.cues.Interaction;
import com.prinorix.entity.cues.Poll;
import com.prinorix.entity.cues.PollChoice;
import com.prinorix.entity.cues.Product;
import com.prinorix.entity.cues.ProductOffering;
import com.prinorix.entity.cues.ad.AdOpVideo;
import com.prinorix.entity.cues.ad.AdStatic;
import com.prinorix.entity.cues.ad.AdVast;
import com.prinorix.entity.cues.ad.AdVideo;
import com.prinorix.entity.message.Message;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.HashTag;
import com.prinorix.entity.social.Image;
import com.prinorix.entity.social.Link;
import com.prinorix.entity.social.Notification;
import com.prinorix.entity.social.Post;

public enum ObjectType {

    /**
     * Typename "all" maps to the common content base class; findModelClassByTypename also returns
     * this class for any unmatched name.
     */
    GENERIC("all", CODESContentObject.class),
    SHOW("show", Show.class),
    VIDEO("video", Video.class),
    AUDIO("audio", Audio.class),
    GAME("game", Game.class),
    COLLECTION("collection", Collection.class),
    CHARACTER("character", Character.class),
    NEWS("news", News.class),
    RADIO_STATION("station", RadioStation.class),
    RADIO_TRACK("track", RadioTrack.class),
    PLAYLIST("playlist", CODESPlaylist.class),
    BOOK("book", Book.class),
    AVATAR("avatar", Avatar.class),
    MESSAGE("message", Message.class),
    IMAGE("image", Image.class),
    LINK("link", Link.class),
    HASHTAG("hashtag", HashTag.class),
    COMMENT("comment", Comment.class),
    NOTIFICATION("notification", Notification.class),
    POST("post", Post.class),
    USER("user", UserInfo.class),
    CATEGORY("category", CODESCategory.class),
    MARKUP("markup", Markup.class),
    CUE("cue", Cue.class),
    /**
     * Cue package typenames are short lowercase keys; each must stay distinct because lookup
     * returns the first constant whose typename matches.
     */
    CUE_PACKAGE_AD_VAST("vast", AdVast.class),
    CUE_PACKAGE_AD_STATIC("static", AdStatic.class),
    CUE_PACKAGE_AD_VID("vid", AdVideo.class),
    CUE_PACKAGE_AD_OP_VID("op_vid", AdOpVideo.class),
    CUE_PACKAGE_POLL("poll", Poll.class),
    CUE_PACKAGE_INTERACTION("interaction", Interaction.class),
    CUE_PACKAGE_REQUEST("request", CueRequest.class),
    CUE_PACKAGE_POLL_CHOICE("poll_choice", PollChoice.class),
    CUE_PRODUCT_OFFERING("product_offering", ProductOffering.class),
    CUE_PRODUCT("product", Product.class);

    /**
     * Compared by exact, case-sensitive equality in findModelClassByTypename.
     */
    private final String type;
    private final Class<? extends CODESObject> modelClass;

    ObjectType(String type, Class<? extends CODESObject> modelClass) {
        this.type = type;
        this.modelClass = modelClass;
    }

    /**
     * True only for a non-null object whose own getType() is this constant; GENERIC.isTypeFor(a
     * Video) is false, since Video reports VIDEO even though it extends the generic class.
     */
    public boolean isTypeFor(CODESObject object) {
        return object != null && this.equals(object.getType());
    }

    public Class<? extends CODESObject> getModelClass() {
        return modelClass;
    }

    public String getTypename() {
        return type;
    }


    /**
     * Scans constants in declaration order with case-sensitive equals; "video" returns
     * Video.class, while "Video", an unknown name or null all fall through to GENERIC's class
     * rather than returning null.
     */
    public static Class<? extends CODESObject> findModelClassByTypename(String typename) {
        for (ObjectType objectType : values()) {
            if (objectType.type.equals(typename)) {
                return objectType.modelClass;
            }
        }
        return GENERIC.modelClass;
    }
}
