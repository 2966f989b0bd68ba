/*
 * AdVast is a VAST ad whose JSON "package" array is read into VastPackage entries. It reports
 * CUE_PACKAGE_AD_VAST and dispatches itself to the visitor.
 */
package com.prinorix.entity.cues.ad;

import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AdVast extends Ad {

    /**
     * Protected, so subclasses and classes in this package read the list directly.
     */
    @SerializedName("package")
    protected List<VastPackage> listPackage;

    @Override
    public ObjectType getType() {
        return ObjectType.CUE_PACKAGE_AD_VAST;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public VastPackage getFirstPackage() {
        // Null or empty is replaced by a list holding one blank VastPackage, so the result is
        // never null.
        if (listPackage == null || listPackage.isEmpty()) {
            listPackage = new ArrayList<>();
            listPackage.add(new VastPackage());
        }
        return listPackage.get(0);
    }
}
