/*
 * Shows the detail screen for a show, collection or playlist. Arguments read in onCreate, or
 * lazily in getObject, supply the content object and two flags. onViewCreated fills the header
 * (title, hero image, meta line and description through a visitor) and wires close clicks. On TV
 * it also sets up the rows layout and footer, then adds one child list fragment per group. While
 * resumed on TV, the fragment listens on EventBus. Footer events from the lists update TVFooter,
 * and row-data events re-sync the rows layout's selection. Subclasses supply the layout and
 * setUpShowImage.
 */
package com.prinorix.ui.assets.show;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.Meta;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.event.tv.RowsDataUpdatedEvent;
import com.prinorix.event.tv.UpdateAssetsFooterEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.assets.BaseAssetsFragment;
import com.prinorix.ui.assets.OnUpdateInfoListener;
import com.prinorix.ui.assets.lists.AssetsListFragment;
import com.prinorix.ui.assets.lists.AssetsWithSuggestedListFragment;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.tv.TVFooter;
import com.prinorix.ui.view.custom.tv.TVSectionLinearLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.CodesObjectVisitor;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public abstract class BaseShowAssetsFragment extends BaseAssetsFragment implements OnUpdateInfoListener, TVSectionLinearLayout.NavigationListener {
    /**
     * Bundle keys shared with the subclasses' newInstance factories.
     */
    static final String PARAM_OBJECT = "param_object";
    static final String PARAM_FROM_ROUTE = "param_form_route";
    static final String PARAM_IS_FOR_USER = "param_is_for_user";

    boolean isComeFromRoute;

    /**
     * Deserialized from the arguments; stays null without them, and onViewCreated dereferences it.
     */
    CODESContentObject object;

    protected TVFooter tvFooter;
    protected ImageView showImageView;
    private TVSectionLinearLayout rowsLayout;
    /**
     * Resolved when the fragment is constructed, so the graph must already be available at that
     * point.
     */
    protected ImageManager imageManager = App.graph().imageManager();

    boolean isForUser;

    /**
     * Does nothing when there are no arguments, leaving the fields unchanged.
     */
    private void loadArguments() {
        if (getArguments() != null) {
            object = (CODESContentObject) getArguments().getSerializable(PARAM_OBJECT);
            isComeFromRoute = getArguments().getBoolean(PARAM_FROM_ROUTE);
            isForUser = getArguments().getBoolean(PARAM_IS_FOR_USER);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArguments();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpTitle(view, object.getName());
        initShowImage(view);
        setUpShowImage(view);
        View closeButton = view.findViewById(R.id.close_button);
        // Tapping the assets container, the close button or the root view all pop the fragment;
        // only the root-view handler catches IllegalStateException.
        view.findViewById(R.id.assetsView).setOnClickListener(v -> popBackStackSafely());
        closeButton.setOnClickListener(v -> popBackStackSafely());
        CODESViewUtils.applyPressedEffect(closeButton);
        view.setOnClickListener(v -> {
            try {
                popBackStackSafely();
            } catch (IllegalStateException e) {
                Timber.d("Can't pop assets fragment");
            }
        });

        // On TV the close button is hidden, the root view takes focus, and the rows layout gets
        // navigation callbacks, a header height and an initial selection at index 1.
        if (Common.isTV()) {
            view.findViewById(R.id.close_button).setVisibility(View.GONE);
            view.requestFocus();
            tvFooter = view.findViewById(R.id.footerView);
            rowsLayout = view.findViewById(R.id.listGroups);
            rowsLayout.setNavigationListener(this);
            rowsLayout.setHeaderItemHeight(getResources().getDimensionPixelSize(R.dimen.assets_tv_suggested_header_height));
            rowsLayout.setHeaderEnabled();
            rowsLayout.setSelectedItem(1);
            setUpTVFooter();
        }

        // Header data comes first, then the lists; the TV labels are styled last.
        updateHeaderData(object);
        setUpList(object);
        if (Common.isTV()) {
            setUpTVLabels(view);
        }
    }

    public CODESContentObject getObject() {
        // Lets callers get the object even before onCreate has loaded the arguments.
        if (object == null) {
            loadArguments();
        }
        return object;
    }

    private void setUpTVLabels(View view) {
        // The click hint depends on whether the episode detail view is enabled.
        int label = constants
                .map(Constants::isEpisodeDetailViewEnabled)
                .orElse(false)
                ? R.string.click_for_playback_options
                : R.string.click_to_play;

        setUpTVLabel(view.findViewById(R.id.view_click_label), label);
        setUpTVLabel(view.findViewById(R.id.view_favorites_label), R.string.tvos_addremovefavorites);
    }

    private void setUpTVLabel(TextView textView, @StringRes int textId) {
        // Label views are optional in the layout; a missing one is skipped.
        if (textView != null) {
            Utils.applyFont(textView, primaryFont, textColor);
            textView.setText(textId);
            ConfigurationManager.setShadowLayer(textView);
        }
    }

    private void setUpTVFooter() {
        // The footer is hidden only when minimal details is on and the episode detail view is off;
        // for example, minimal on with detail view on keeps it visible.
        boolean hideFooter = theme
                .map(Theme::isGeneralShowMinimalDetails)
                .orElse(false)
                && !constants
                .map(Constants::isEpisodeDetailViewEnabled)
                .orElse(false);

        if (hideFooter) {
            CODESViewUtils.setVisibility(tvFooter, View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Common.isTV()) {
            // Paired with the unregister in onPause, so events reach only a resumed fragment on
            // TV.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Common.isTV()) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFooterUpdate(@NonNull UpdateAssetsFooterEvent event) {
        // tvFooter is assigned only on TV, so events elsewhere are ignored.
        if (tvFooter != null) {
            tvFooter.updateTexts(event.getTitle(), event.getDescription());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateRowsLayout(@NonNull RowsDataUpdatedEvent event) {
        Timber.d("Updated focus in ShowAssets Fragment : %s", rowsLayout.hasFocus());
        // Does nothing when rowsLayout was never set.
        Optional.ofNullable(rowsLayout).ifPresent(
                TVSectionLinearLayout::updateSelectedItemPosition
        );
    }

    private void initShowImage(View v) {
        showImageView = v.findViewById(R.id.imViewShow);
    }

    public void setUpList(CODESContentObject object) {
        // Lists that the fragment manager restored are kept, so none is added twice.
        if (getChildFragmentManager().findFragmentById(Common.isTV() ? rowsLayout.getId() : R.id.listGroups) != null) {
            return;
        }
        // Groups come from a Show, Collection or CODESPlaylist; any other type leaves this null
        // and gets a single ungrouped list.
        List<HashMap<String, String>> groups = null;
        if (object instanceof Show) {
            groups = ((Show) object).groups;
        } else if (object instanceof Collection) {
            groups = ((Collection) object).groups;
        } else if (object instanceof CODESPlaylist) {
            groups = ((CODESPlaylist) object).groups;
        }

        boolean showSuggestions = this.constants
                .map(Constants::isAssetsSuggestionsEnabled)
                .orElse(false);

        // With two or more groups, one list is added per group, up to the Common.getMaxRows cap.
        // Only the last of all groups gets suggestions, so a cap that stops earlier means none
        // does. For example, 5 groups with a cap of 3 add indexes 0 to 2, all plain. With zero or
        // one group, a single list is added with a null group.
        if (groups != null && groups.size() > 1) {
            for (int i = 0, stop = Common.getMaxRows(roundCorners, false); i < stop && i < groups.size(); i++) {
                try {
                    HashMap<String, String> group = groups.get(i);
                    addListItems(showSuggestions && i == groups.size() - 1, group);
                } catch (ClassCastException ignore) {
                }
            }
        } else {
            addListItems(showSuggestions, null);
        }
    }

    private void addListItems(boolean addWithSuggestion, HashMap<String, String> group) {
        AssetsListFragment fragment;
        if (addWithSuggestion) {
            fragment = AssetsWithSuggestedListFragment.newInstance(group);
        } else {
            fragment = AssetsListFragment.newInstance(group);
        }
        // On TV the lists go into the rows layout, otherwise into listGroups;
        // commitAllowingStateLoss does not throw if state was already saved.
        getChildFragmentManager().beginTransaction()
                .add(
                        Common.isTV()
                                ? rowsLayout.getId()
                                : R.id.listGroups,
                        fragment
                )
                .commitAllowingStateLoss();
    }

    @Override
    public void updateHeaderData(CODESContentObject o) {
        if (o == null) {
            return;
        }
        // Set the header image, preferring the widescreen thumbnail
        String thumbnail = o.getThumbnailUrl();
        // Falls back to the regular thumbnail when the widescreen one is empty.
        String heroimage = TextUtils.isEmpty(o.getWidescreenThumbnailUrl())
                ? thumbnail
                : o.getWidescreenThumbnailUrl();

        imageManager.displayImageWithPlaceholder(heroimage, showImageView, R.drawable.featured_placeholder);
        // The visitor dispatches on the object's runtime type. A new instance is made for each
        // call, so the meta-line parts start empty every time.
        o.accept(new CodesObjectVisitor() {
            int totalResults = 0;

            String suffix = "";
            String originCountry = "";
            String year = "";
            String rating = "";
            String language = "";

            @Override
            public void visit(Video video) {
                // Videos get their meta line from StringUtils and no item count.
                tvTotalResult.setText(StringUtils.getVideoMetaInfo(video, isShowLanguage));
                setDescription(video.getDescription());
            }

            @Override
            public void visit(Show show) {
                var countryList = show.getOriginCountry();
                if (countryList != null && !countryList.isEmpty()) {
                    // Country, year and rating are each prefixed with " / " and truncated to 30
                    // characters; language is not truncated.
                    originCountry = " / " + Common.truncateString(StringUtils.toCommaSeparatedString(countryList), 30);
                }
                if (show.getYear() != null && show.getYear().length() > 0) {
                    year = " / " + Common.truncateString(show.getYear(), 30);
                }
                // The MPAA rating wins; the TV rating is used only when it is missing or empty.
                if (show.getMpaaRating() != null && show.getMpaaRating().length() > 0) {
                    rating = " / " + Common.truncateString(show.getMpaaRating(), 30);
                } else if (show.getTvRating() != null && show.getTvRating().length() > 0) {
                    rating = " / " + Common.truncateString(show.getTvRating(), 30);
                }
                if (isShowLanguage) {
                    Meta meta = show.getMeta();
                    if (meta != null && meta.getLanguage() != null && meta.getLanguage().length() > 0) {
                        language = " / " + meta.getLanguage();
                    }
                }
                updateTextCountDetails(show.getChildren(), R.string.episode, R.string.episodes);
                setDescription(show.getDescription());
            }

            @Override
            public void visit(Collection collection) {
                updateTextCountDetails(collection.getChildren(), R.string.item, R.string.items);
                setDescription(collection.getDescription());
            }

            @Override
            public void visit(CODESPlaylist playlist) {
                updateTextCountDetails(playlist.getChildren(), R.string.item, R.string.items);
                // A playlist's description is its formatted total duration, or empty when the
                // duration is zero or negative.
                if (playlist.getTotalDuration() > 0) {
                    setDescription(Utils.stringForTime((int) playlist.getTotalDuration()));
                } else {
                    setDescription("");
                }
            }

            private void updateTextCountDetails(int count, @StringRes int singular, @StringRes int plural) {
                totalResults = count;
                // The suffix stays empty while the fragment is detached, so the line shows the
                // count without a noun.
                if (getActivity() != null && isAdded()) {
                    suffix = totalResults == 1 ? getString(singular) : getString(plural);
                }

                // Example: a show with 1 child, origin country "US" and rating "PG" gives "1
                // <singular string> / US / PG"; empty parts add nothing.
                tvTotalResult.setText(String.format(Locale.getDefault(),"%s %s%s%s%s%s", totalResults, suffix, originCountry, year, rating, language));
            }

            private void setDescription(String description) {
                // Descriptions are cut to 255 characters.
                String text = Common.truncateString(description, 255);
                // In landscape, shows get their meta subtitle after a blank line, or on its own
                // when the description is empty.
                if(Common.isLandscapeOrientation() && ObjectType.SHOW.isTypeFor(o)) {
                    String subtitle = StringUtils.getSubtitle(getContext(), ((Show) o).getMeta());
                    if(text.length() > 0) {
                        tvDescription.setText(text + "\n\n" + subtitle);
                    } else {
                        tvDescription.setText(subtitle);
                    }
                } else {
                    tvDescription.setText(text);
                }
            }
        });
    }

    @Override
    public void openHeaderChild() {

    }
}
