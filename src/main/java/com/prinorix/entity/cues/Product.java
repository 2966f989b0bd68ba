/*
 * Product entry holding a SKU, product type, price, term, note, highlight text and default flag.
 * isVideo and isRadio compare the product type with the two Type constants. createUpdateToPremium
 * builds a minimal video product.
 */
package com.prinorix.entity.cues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Product extends CODESContentObject {

    @StringDef({Type.VIDEO, Type.RADIO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

        String VIDEO = "video";
        String RADIO = "radio";
    }

    private String sku;
    private String productType;

    private String price;
    private String term;

    private String note;
    private String highlightText;

    /**
     * Gson fills this from the JSON key "default", which cannot be a Java field name because it is
     * a keyword.
     */
    @SerializedName("default")
    private Boolean isDefault;

    @NonNull
    @Override
    public ObjectType getType() {
        return ObjectType.CUE_PRODUCT;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Nullable
    public String getSku() {
        return sku;
    }

    @Nullable
    public String getProductType() {
        return productType;
    }

    @Nullable
    public String getPrice() {
        return price;
    }

    @Nullable
    public String getTerm() {
        return term;
    }

    @Nullable
    public String getNote() {
        return note;
    }

    @Nullable
    public String getHighlightText() {
        return highlightText;
    }

    /**
     * A missing flag counts as false.
     */
    public boolean isDefault() {
        return isDefault != null ? isDefault :false;
    }

    /**
     * Exact, case-sensitive match, so null or a value such as "Video" is neither video nor radio.
     */
    public boolean isVideo() {
        return Type.VIDEO.equals(productType);
    }

    public boolean isRadio() {
        return Type.RADIO.equals(productType);
    }

    /**
     * Only productType is set, so the other string getters return null and isDefault returns
     * false.
     */
    public static Product createUpdateToPremium(){
        Product product = new Product();
        product.productType = Type.VIDEO;
        return product;
    }
}
