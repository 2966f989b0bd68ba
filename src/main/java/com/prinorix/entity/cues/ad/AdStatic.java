/*
 * AdStatic is a static ad whose JSON "package" array is read into StaticPackage objects. It
 * reports the CUE_PACKAGE_AD_STATIC type and passes itself to a visitor through its own overload.
 */
package com.prinorix.entity.cues.ad;

import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AdStatic extends Ad {

    @SerializedName("package")
    private List<StaticPackage> info;

    @Override
    public ObjectType getType() {
        return ObjectType.CUE_PACKAGE_AD_STATIC;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public StaticPackage getFirstPackage() {
        // When the list is null or empty, a one-element list with a blank StaticPackage is stored,
        // so callers always get a non-null package.
        if (info == null || info.isEmpty()) {
            info = new ArrayList<>();
            info.add(new StaticPackage());
        }
        return info.get(0);
    }
}
