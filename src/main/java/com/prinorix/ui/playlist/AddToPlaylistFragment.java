/*
 * Shows a themed overlay where the user picks one of their playlists for a content object or
 * creates a new playlist. The constructor fetches the theme. onCreate copies the theme values into
 * fields and reads the object from the arguments. onViewCreated styles the views and embeds a
 * PlaylistListFragment child that handles picking an existing playlist. A dialog sends the create
 * request and closes the overlay at once, and onPlaylistCreated handles the response later.
 * Tapping the overlay background also closes it.
 */
package com.prinorix.ui.playlist;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Video;
import com.prinorix.event.PlaylistUpdatedEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.ExtendedPlaylistContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class AddToPlaylistFragment extends BaseFragment {
    /**
     * Bundle key shared by newInstance, which writes the object, and onCreate, which reads it
     * back.
     */
    private static final String PARAM_OBJECT = "param_object";
    private CODESContentObject object;
    /**
     * Fetched in the constructor, so every value onCreate derives from it is available before any
     * view is built.
     */
    protected Optional<Theme> theme;
    private FontManager.Font primaryFont;
    private int edgeMarginPx;
    private int dividerHeightPx;
    protected int textColor;
    protected int appColor;
    protected int buttonEnabledUpperGradient;
    protected int buttonEnabledLowerGradient;
    protected int buttonDisabledUpperGradient;
    protected int buttonDisabledLowerGradient;
    private int navBackgroundHeightPx;
    /**
     * Captured in onCreate so onPlaylistCreated does not depend on getActivity() when the response
     * arrives.
     */
    private Context appContext;


    /**
     * Only the theme is read here; the other fields wait for onCreate, which needs the activity
     * and the font manager.
     */
    public AddToPlaylistFragment() {
        this.theme = ConfigurationManager.getTheme();
    }

    /**
     * The object goes into the arguments Bundle as a Serializable, so the framework restores it
     * when the fragment is recreated.
     */
    public static AddToPlaylistFragment newInstance(CODESObject codesObject) {
        AddToPlaylistFragment fragment = new AddToPlaylistFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_OBJECT, codesObject);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        primaryFont = App.graph().fontManager().getPrimaryFont();
        this.appContext = getActivity().getApplicationContext();
        // Each theme value falls back to 0 when no theme is configured; for example, margins and
        // divider height become 0 px and appColor becomes 0, which as an ARGB int is fully
        // transparent.
        this.edgeMarginPx = this.theme.map(Theme::getEdgeMarginPx).orElse(0);
        // Text is always white, whatever the theme says.
        this.textColor = Color.WHITE;
        this.appColor = theme.map(Theme::getAppColor).orElse(0);
        this.buttonEnabledUpperGradient = theme.map(Theme::getButtonEnabledUpperGradient).orElse(0);
        this.buttonEnabledLowerGradient = theme.map(Theme::getButtonEnabledLowerGradient).orElse(0);
        this.buttonDisabledUpperGradient = theme.map(Theme::getButtonDisabledUpperGradient).orElse(0);
        this.buttonDisabledLowerGradient = theme.map(Theme::getButtonDisabledLowerGradient).orElse(0);

        this.dividerHeightPx = theme.map(Theme::getDividerHeightPx).orElse(0);
        this.navBackgroundHeightPx = theme.map(Theme::getNavBackgroundHeightPx).orElse(0);

        CODESObject codesObject = (CODESObject) getArguments().getSerializable(PARAM_OBJECT);

        // Without an object the fragment removes itself and `object` stays null.
        if (codesObject != null) {
            // Stored through a cast to Video, so the object passed to newInstance has to be a
            // Video instance.
            object = (Video) codesObject;
        } else {
            popBackStackSafely();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_to_play_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setUpBlur looks views up through getView(), which is set only once onCreateView has
        // returned, so it runs here.
        setUpBlur();
        setUpTitle(view);
        setUpDescription(view);
        setUpAddButton(view);
        // The top divider is always styled; the middle or bottom divider is chosen by orientation,
        // and setUpDivider ignores ids absent from the current layout variant.
        setUpDivider(view.findViewById(R.id.topDivider));

        if (Common.isLandscapeOrientation()) {
            setUpDivider(view.findViewById(R.id.middleDivider));
        } else {
            setUpDivider(view.findViewById(R.id.bottomDivider));
        }

        // Child fragments are restored with the parent, so setUpList checks for an existing child
        // to avoid stacking a second list after recreation.
        setUpList(object);

        // Clicks on the root close the overlay; child views that handle their own clicks do not
        // trigger this.
        view.setOnClickListener(v -> popBackStackSafely());
    }

    private void setUpTitle(View view) {
        TextView title = view.findViewById(R.id.title);
        applyFont(title, primaryFont);
        ConfigurationManager.setShadowLayer(title);

        // The title takes the theme's navigation background height, or 0 px with no theme.
        title.getLayoutParams().height = navBackgroundHeightPx;
        title.setText(getString(R.string.add_to_playlist));
    }

    private void setUpDescription(View view) {
        TextView description = view.findViewById(R.id.tvDescription);
        applyFont(description, primaryFont);

        description.setPadding(edgeMarginPx, edgeMarginPx, edgeMarginPx, edgeMarginPx);
        description.setText(getString(R.string.select_playlist));
    }

    private void setUpAddButton(View view) {
        CodesButton button = view.findViewById(R.id.button_create);
        button.setTypeface(primaryFont.getTypeFace());
        // Unlike applyFont, the size unit is given explicitly as dip.
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        button.setTextColor(textColor);

        // Landscape uses a fixed 350 dp width converted to pixels; portrait stretches the button
        // across its parent.
        int width = Common.isLandscapeOrientation()
                ? Utils.convertDpToPixels(350f)
                : ViewGroup.LayoutParams.MATCH_PARENT;
        button.getLayoutParams().width = width;
        // The enabled gradient pair is passed first, then the disabled pair.
        button.setBackgroundGradient(this.buttonEnabledUpperGradient,
                this.buttonEnabledLowerGradient,
                this.buttonDisabledUpperGradient,
                this.buttonDisabledLowerGradient,
                Utils.convertDpToPixels(40f));

        ConfigurationManager.setShadowLayer(button);

        button.setOnClickListener(v -> showCreatePlaylistDialog());
        button.setText(R.string.create_new_playlist);
    }

    /**
     * TextView.setTextSize(float) interprets the size as sp, so text views scale with the user's
     * font setting.
     */
    private void applyFont(TextView textView, FontManager.Font font) {
        textView.setTypeface(font.getTypeFace());
        textView.setTextSize(font.getSize());
        textView.setTextColor(textColor);
        ConfigurationManager.setShadowLayer(textView);
    }

    /**
     * Null-safe because each orientation's layout need not contain every divider id.
     */
    private void setUpDivider(View divider) {
        if (divider == null) {
            return;
        }
        divider.getLayoutParams().height = dividerHeightPx;
        divider.setBackgroundColor(appColor);
        divider.setVisibility(View.VISIBLE);
    }

    /**
     * Public and idempotent; a second call finds the child already in R.id.listGroups and returns.
     */
    public void setUpList(CODESContentObject object) {
        if (getChildFragmentManager().findFragmentById(R.id.listGroups) != null) {
            return;
        }
        PlaylistListFragment fragment = PlaylistListFragment.newInstance(object);
        // Allowing state loss lets the commit go through even if the state was already saved, at
        // the risk of the transaction not being restored.
        getChildFragmentManager().beginTransaction()
                .add(R.id.listGroups, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * With blur enabled, the activity content root is blurred behind the overlay with radius 20
     * and a dark tint; otherwise a flat shadow color is used instead.
     */
    private void setUpBlur() {
        if (getActivity() == null || getView() == null) {
            return;
        }

        BlurView blurView = getView().findViewById(R.id.blurView);

        if (Utils.isEnabledBlur()) {
            View decorView = getActivity().getWindow().getDecorView();
            ViewGroup rootView = decorView.findViewById(android.R.id.content);
            Drawable windowBackground = decorView.getBackground();

            if (blurView != null) {
                // 0x88000000 is black with alpha 0x88, which is about 53% opacity.
                blurView.setOverlayColor(0x88000000);
                blurView.setupWith(rootView)
                        .windowBackground(windowBackground)
                        .blurAlgorithm(new RenderScriptBlur(getActivity(), true))
                        .blurRadius(20f);
            }
        } else {
            blurView.setOverlayColor(getResources().getColor(R.color.black_non_blur_shadow));
        }
    }

    @Override
    public void onResume() {
        // The blur view is shown again on resume after being hidden in onPause.
        super.onResume();
        if (getView() != null) {
            CODESViewUtils.setVisibility(getView().findViewById(R.id.blurView), View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        // Hiding the blur view while paused means it is not drawn when this fragment is not in the
        // foreground.
        super.onPause();
        if (getView() != null) {
            CODESViewUtils.setVisibility(getView().findViewById(R.id.blurView), View.GONE);
        }
    }

    private void showCreatePlaylistDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // A null parent is passed because the dialog supplies its own container for the custom
        // view.
        View root = getActivity().getLayoutInflater().inflate(R.layout.alert_with_input, null);

        CODESViewUtils.setText((TextView) root.findViewById(R.id.title), R.string.create_new_playlist) ;
        CODESViewUtils.setText((TextView) root.findViewById(R.id.message), R.string.choose_name) ;

        EditText editText = root.findViewById(R.id.editText);
        editText.setHint(R.string.hint_add_to_playlist);

        alert.setView(root);

        alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            String value = editText.getText().toString();
            // The entered name and the object's id are sent, and the result is delivered to
            // onPlaylistCreated.
            App.graph().apiClient().createPlaylist(value, object.getId(), this::onPlaylistCreated);
            // The overlay closes without waiting for the response.
            popBackStackSafely();
        });

        // A null listener makes Cancel just dismiss the dialog.
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();

    }

    /**
     * Runs when the create request completes, which may be after this fragment has closed, so it
     * only updates local storage and posts an event. The toast uses the application context,
     * which stays valid after the fragment has closed.
     */
    private void onPlaylistCreated(ResponseContainer<ExtendedPlaylistContent> container) {
        try {
            // getData() throws DataRequestException for a failed request, which is caught below.
            CODESPlaylist playlist = container.getData().getPlaylist();
            if (playlist != null) {
                // When present, the widescreen thumbnail replaces the regular thumbnail before the
                // playlist is stored locally.
                if (playlist.getWidescreenThumbnailUrl() != null) {
                    playlist.setThumbnailUrl(playlist.getWidescreenThumbnailUrl());
                }
                App.graph().localContentManager().addPlaylist(playlist);
            }

            // The event is posted even when the response carries no playlist.
            EventBus.getDefault().post(new PlaylistUpdatedEvent(PlaylistUpdatedEvent.PlaylistEventType.PLAYLIST_CREATED));
        } catch (DataRequestException exc) {
            Timber.e(exc);
            DialogUtils.showShortToast(appContext, exc.getMessage());
        }
    }

}
