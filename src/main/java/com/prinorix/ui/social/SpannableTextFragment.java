/*
 * Shows a titled screen of text in which embedded links are styled with the theme's post status
 * attribute colour and routed inside the app when tapped. Title and text come from the arguments
 * set by newInstance. While the screen is resumed it locks the root activity's navigation drawer,
 * and it unlocks it on pause.
 */
package com.prinorix.ui.social;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.base.CODESBaseScreenFragment;
import com.prinorix.ui.base.CODESIRootActivity;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;

public class SpannableTextFragment extends CODESBaseScreenFragment implements Utils.OnClickSpannableListener {
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_TEXT = "key_text";

    /**
     * Holds 0 when no theme is present; it is passed to StringUtils.makeSpannable as the link
     * colour.
     */
    protected int postStatusAttributeColor;

    private String text;

    public static SpannableTextFragment newInstance(String title, String text) {
        SpannableTextFragment fragment = new SpannableTextFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_TEXT, text);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        postStatusAttributeColor = theme.map(Theme::getPostStatusAttributeColor).orElse(0);

        Bundle args = getArguments();
        if (args != null) {
            // title is an inherited field and is read by updateToolBar in onViewCreated.
            title = args.getString(KEY_TITLE);
            text = args.getString(KEY_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CODESViewUtils.setOnClickListener(view.findViewById(R.id.ivLeft), v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        // Picks a background that contrasts with the inherited text colour: dark text gets white,
        // light text gets black.
        view.setBackgroundColor(Utils.isDark(textColor) ? Color.WHITE : Color.BLACK);

        updateToolBar(view);

        TextView textView = view.findViewById(R.id.textView);
        Utils.applyFont(textView, App.graph().fontManager().getSecondaryFont());
        CODESViewUtils.setMargins(textView, edgeMarginPx);
        // Passes this fragment as the listener, so taps on links call onClickSpannableLink.
        textView.setText(StringUtils.makeSpannable(text, this, postStatusAttributeColor));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lock on resume and unlock on pause come as a pair, so the drawer is usable again
        // whenever this screen leaves the foreground.
        getRootActivity().ifPresent(CODESIRootActivity::lockDrawer);
    }

    @Override
    public void onPause() {
        super.onPause();

        getRootActivity().ifPresent(CODESIRootActivity::unlockDrawer);
    }

    @Override
    public void onClickSpannableLink(String url) {
        // Tapped links go to RoutingManager instead of a browser intent.
        RoutingManager.route(url);
    }
}
