/*
 * Content object for an on-screen interaction, made of an optional action, a label and a rectangle
 * whose coordinates arrive as strings. The label sets direction through isForward and isBackward.
 * A separate RectF holds the area used for drawing and can be replaced through setDrawRect.
 */
package com.prinorix.entity.cues;

import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.utils.CodesObjectVisitor;
import com.prinorix.utils.Utils;

import java.io.Serializable;

public class Interaction extends CODESContentObject {

    private static final String RIGHT = "right";
    private static final String FWD = "fwd";
    private static final String LEFT = "left";
    private static final String BACK = "back";

    @Nullable
    private String action;
    @SuppressWarnings("NullableProblems")
    @NonNull
    private String label;
    @SuppressWarnings("NullableProblems")
    @NonNull
    private Rect rect;

    private RectF drawRect;

    @NonNull
    @Override
    public ObjectType getType() {
        return ObjectType.CUE_PACKAGE_INTERACTION;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Nullable
    public String getAction() {
        return action;
    }

    @NonNull
    public Rect getRect() {
        return rect;
    }

    @NonNull
    public String getLabel() {
        return label;
    }

    /**
     * Case-insensitive, and "fwd" and "right" both count, so "RIGHT" is forward as well.
     */
    public boolean isForward() {
        return FWD.equalsIgnoreCase(getLabel()) || RIGHT.equalsIgnoreCase(getLabel());
    }

    public boolean isBackward() {
        return BACK.equalsIgnoreCase(getLabel()) || LEFT.equalsIgnoreCase(getLabel());
    }

    /**
     * Created empty on the first call and kept. Callers can fill the returned RectF in place, and
     * later calls return that same instance.
     */
    public RectF getDrawRect() {
        if (null == drawRect) {
            drawRect = new RectF();
        }

        return drawRect;
    }

    public void setDrawRect(RectF drawRect) {
        this.drawRect = drawRect;
    }

    /**
     * Each coordinate is stored as text and parsed again on every call, with 0 passed to
     * Utils.parseFloatValue as the fallback.
     */
    public static class Rect implements Serializable {
        private String x;
        private String y;
        private String w;
        private String h;

        public float getX() {
            return Utils.parseFloatValue(x, 0);
        }

        public float getY() {
            return Utils.parseFloatValue(y, 0);
        }

        public float getWidth() {
            return Utils.parseFloatValue(w, 0);
        }

        public float getHeight() {
            return Utils.parseFloatValue(h, 0);
        }
    }
}
