/*
 * Content for an offering screen: a logo, featured objects, prompt, notice, restore and terms
 * texts, and optional skip settings. The featured list is created lazily, so callers always get a
 * list. The skip block is exposed through an Optional.
 */
package com.prinorix.entity.cues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

public class ProductOffering extends CODESContentObject {

    @Nullable
    private String logoUrl;
    @Nullable
    private List<CODESContentObject> featured;
    @Nullable
    private String featuredText;
    @Nullable
    private String prompt;
    @Nullable
    private String notice;
    @Nullable
    private String restoreText;
    @Nullable
    private String terms;
    @Nullable
    private Skip skip;

    @NonNull
    @Override
    public ObjectType getType() {
        return ObjectType.CUE_PRODUCT_OFFERING;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Nullable
    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Stores the new empty list, so items added to the returned list stay in this object.
     */
    @NonNull
    public List<CODESContentObject> getFeatured() {
        if(null == featured) {
            featured = new ArrayList<>();
        }
        return featured;
    }

    @Nullable
    public String getFeaturedText() {
        return featuredText;
    }

    @Nullable
    public String getPrompt() {
        return prompt;
    }

    @Nullable
    public String getNotice() {
        return notice;
    }

    @Nullable
    public String getRestoreText() {
        return restoreText;
    }

    @Nullable
    public String getTerms() {
        return terms;
    }

    /**
     * An empty Optional when no skip block was set.
     */
    @NonNull
    public Optional<Skip> getSkip() {
        return Optional.ofNullable(skip);
    }

    public static class Skip {

        @Nullable
        private String enabled;
        @Nullable
        private String prompt;
        @Nullable
        private String skip;
        @Nullable
        private String link;

        /**
         * True if enabled or skip is present and not "0", since && binds before ||. Examples:
         * enabled "0" with skip "1" gives true, and both null gives false. Any other text, such as
         * "false", counts as allowed.
         */
        public boolean canSkip() {
            return enabled != null && !"0".equals(enabled) || skip != null && !"0".equals(skip);
        }

        public @Nullable String getPrompt() {
            return prompt;
        }

        public @Nullable String getLink() {
            return link;
        }
    }
}
