/*
 * Holds one service's configuration, filled from plist keys through PListField and from JSON keys
 * through SerializedName. Most getters replace a missing boxed value with a fixed default, so
 * callers get primitives or non-null lists. getPostCreatePermissionsList turns the raw
 * create_options strings into Common.PostCreatePermissions constants. The type field carries no
 * PListField key, unlike the other fields.
 */
package com.prinorix.manager.configuration;

import com.prinorix.app.Common;
import com.prinorix.entity.cues.Product;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.manager.configuration.plist.PListField;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.Optional;

public final class Service extends BaseConfigEntity implements Serializable
{
    public static final String TYPE_RADIO    = "radio";
    public static final String TYPE_VIDEO    = "video";

    @PListField( "enabled" )                   private Boolean                     enabled;
    @PListField( "max_autoplays" )
    @SerializedName( "max_autoplays" )         private Integer                     maxAutoPlays;
    @PListField( "max_autotime" )
    @SerializedName( "max_autotime" )          private Integer                     maxAutoTime;
    @PListField( "autoplay_countdown_duration" )
    @SerializedName( "autoplay_countdown_duration" ) private Integer              autoplayCountdownDuration;
    @PListField( "max_res" )                   private Integer                     maxRes;
                                                private String                      type;
    @PListField( "provider" )                  private String                      provider;
    @PListField( "subscription_enabled" )      private Boolean                     subscriptionEnabled;
    @PListField( value = "create_options", listOf = String.class )
    @SerializedName( "create_options" )        private List< String >              createOptions;
    @PListField( "default_category" )          private CODESCategory               defaultCategory;
    @PListField( "free_to_play" )              private FreeToPlay                  freeToPlay;
    @PListField( value = "products",listOf = Product.class ) private List< Product > products;
    @PListField( "linear_player" )             private LinearPlayer                linearPlayer;

    public boolean isEnabled() {

        // A missing flag reads as false, and a missing count or limit below reads as 0.
        return (null != enabled) ? enabled : false;
    }

    public int getMaxAutoPlays() {

        return (null != maxAutoPlays) ? maxAutoPlays : 0;
    }

    public int getMaxAutoTime() {

        return (null != maxAutoTime) ? maxAutoTime : 0;
    }

    public int getAutoplayCountdownDuration() {

        // Unlike the other numeric getters, a missing countdown duration defaults to 10, not 0.
        return (null != autoplayCountdownDuration) ? autoplayCountdownDuration : 10;
    }

    public int getMaxResolution() {

        return (null != maxRes) ? maxRes : 0;
    }

    public String getType() {

        return type;
    }

    public String getProvider() {

        return provider;
    }

    public boolean getSubscriptionEnabled() {

        return (subscriptionEnabled != null) ? subscriptionEnabled : false;
    }

    public List< String > getCreateOptions() {

        // When the field is absent, each call returns a new empty ArrayList, so anything added to
        // it is not kept on this object.
        return (createOptions == null) ? new ArrayList<>() : createOptions;
    }

    /**
     * Each create option is trimmed and compared case-insensitively with every constant name. An
     * entry " x " would match a constant named X. Options that match no constant are dropped, and
     * a repeated option adds the same constant again. The result is built anew on every call.
     */
    public List< Common.PostCreatePermissions > getPostCreatePermissionsList() {

        final List< Common.PostCreatePermissions > list = new ArrayList<>();

        for ( String option : getCreateOptions() ) {

            for ( Common.PostCreatePermissions permission : Common.PostCreatePermissions.values() ) {

                if ( option.trim().equalsIgnoreCase( permission.name() ) ) {

                    list.add( permission );
                    // Stops at the first matching constant, so each option adds at most one entry.
                    break;
                }
            }
        }

        return list;
    }

    public Optional< CODESCategory > getDefaultCategory() {

        // Wraps the possibly absent category, so callers must handle the empty case rather than
        // null.
        return Optional.ofNullable( defaultCategory );
    }

    public FreeToPlay getFreeToPlay() {

        return freeToPlay;
    }

    public List< Product > getProducts(){

        // Unlike getCreateOptions, the fallback here is the shared immutable empty list, so adding
        // to it throws.
        return ( products == null ) ? Collections.emptyList() : products;
    }

    public LinearPlayer getLinearPlayer() {

        return linearPlayer;
    }
}
