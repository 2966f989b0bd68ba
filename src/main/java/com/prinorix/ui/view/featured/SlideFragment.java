/*
 * Builds one slider page in code: a full-size frame holding the object's image, loaded with a
 * placeholder, and, when the theme enables it, a title strip along the bottom. The object travels
 * in the fragment arguments so it survives recreation, and onCreate reads it back before
 * onCreateView builds the views. createImageParent and getImageUrl are the hooks subclasses
 * override to change where the picture sits and which URL is used. Taps do nothing on their own;
 * they are forwarded to the parent fragment.
 */
package com.prinorix.ui.view.featured;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

/**
 * One page of the featured slider: the object's wide picture with an optional title overlay. A
 * tap is passed to the slider fragment, which opens the current item.
 */
public class SlideFragment extends BaseFragment {

    static final String PARAM_OBJECT = "param_object";

    /**
     * Null when the fragment was created without arguments; the page then shows only the empty
     * image view.
     */
    protected CODESContentObject object;

    public static SlideFragment newInstance(CODESContentObject object) {
        return withObject(new SlideFragment(), object);
    }

    /**
     * Generic so subclasses get their own type back while sharing the argument key; the object is
     * stored as a Serializable.
     */
    static <T extends SlideFragment> T withObject(T fragment, CODESContentObject object) {
        Bundle args = new Bundle();
        args.putSerializable(PARAM_OBJECT, object);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            object = (CODESContentObject) getArguments().getSerializable(PARAM_OBJECT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup imageParent = createImageParent(root);

        ImageView imageView = new ImageView(inflater.getContext());
        // Center-crop fills the whole page and cuts off the overflow instead of leaving empty
        // bands.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageParent.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (object != null) {
            App.graph().imageManager().displayImageWithPlaceholder(getImageUrl(object), imageView, R.drawable.featured_placeholder);
            if (theme.map(Theme::isSliderTitleOverlayEnabled).orElse(false)) {
                // Added after the image, so it is drawn on top of it.
                imageParent.addView(createTitleOverlay(inflater, object.getName()));
            }
        }

        // The listener sits on the whole page, so a tap anywhere, the title included, reaches
        // onClickSlide.
        root.setOnClickListener(this::onClickSlide);
        CODESViewUtils.applyPressedEffect(root);
        return root;
    }

    /**
     * The view that holds the picture; here the page itself.
     */
    protected ViewGroup createImageParent(FrameLayout root) {
        return root;
    }

    /**
     * The banner is preferred, then the wide thumbnail, then the thumbnail.
     */
    protected String getImageUrl(@NonNull CODESContentObject object) {
        // Empty and null URLs both count as missing; with no banner but a wide thumbnail the wide
        // thumbnail is used, and when neither is set the plain thumbnail is returned even if it is
        // empty too.
        if (!TextUtils.isEmpty(object.getBannerUrl())) {
            return object.getBannerUrl();
        }
        return !TextUtils.isEmpty(object.getWidescreenThumbnailUrl())
                ? object.getWidescreenThumbnailUrl()
                : object.getThumbnailUrl();
    }

    private View createTitleOverlay(LayoutInflater inflater, String title) {
        int edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        TextView titleView = new TextView(inflater.getContext());
        Utils.applyFont(titleView, App.graph().fontManager().getPrimaryFont(), theme.map(Theme::getTextColor).orElse(Color.WHITE));
        titleView.setText(title);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setBackgroundColor(theme.map(Theme::getSliderTitleOverlayColor).orElse(0x88000000));
        titleView.setPadding(edgeMarginPx, edgeMarginPx / 2, edgeMarginPx, edgeMarginPx / 2);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom gravity with a wrap-content height keeps the title in a strip at the bottom of
        // the image instead of covering it.
        params.gravity = Gravity.BOTTOM;
        titleView.setLayoutParams(params);
        return titleView;
    }

    private void onClickSlide(View view) {
        // A parent that does not implement OnClickListener gets nothing, so the tap is dropped.
        if (getParentFragment() instanceof View.OnClickListener) {
            ((View.OnClickListener) getParentFragment()).onClick(view);
        }
    }
}
