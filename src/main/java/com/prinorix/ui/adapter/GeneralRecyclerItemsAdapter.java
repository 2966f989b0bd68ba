/*
 * Picks a row layout and holder class for each content object and binds it, with a trailing footer
 * row that triggers paging. getItemViewType treats the index equal to the data size as the footer
 * and otherwise looks up a selector by the object's type. That selector returns a ViewHolderType
 * whose ordinal becomes the view type. onCreateViewHolder turns the ordinal back into the constant
 * and builds the holder with scale and screen flags. It wires clicks either to the caller's
 * listener or, for poll choices, through a step that tracks the selected row. Instances come only
 * from newInstance, which sets the listener and parameters that later calls read.
 */
package com.prinorix.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.cues.PollChoice;
import com.prinorix.ui.adapter.holder.BaseItemViewHolder;
import com.prinorix.ui.adapter.holder.BookDetailsViewHolder;
import com.prinorix.ui.adapter.holder.BookViewHolder;
import com.prinorix.ui.adapter.holder.CategoryViewHolder;
import com.prinorix.ui.adapter.holder.CharacterDetailsViewHolder;
import com.prinorix.ui.adapter.holder.CharacterViewHolder;
import com.prinorix.ui.adapter.holder.CommentViewHolder;
import com.prinorix.ui.adapter.holder.EpisodeViewHolder;
import com.prinorix.ui.adapter.holder.FooterViewHolder;
import com.prinorix.ui.adapter.holder.GameDetailsViewHolder;
import com.prinorix.ui.adapter.holder.GameViewHolder;
import com.prinorix.ui.adapter.holder.GridPostViewHolder;
import com.prinorix.ui.adapter.holder.HashTagViewHolder;
import com.prinorix.ui.adapter.holder.ImageViewHolder;
import com.prinorix.ui.adapter.holder.MarkupViewHolder;
import com.prinorix.ui.adapter.holder.NewsDetailsViewHolder;
import com.prinorix.ui.adapter.holder.NewsViewHolder;
import com.prinorix.ui.adapter.holder.NotificationViewHolder;
import com.prinorix.ui.adapter.holder.PollChoiceViewHolder;
import com.prinorix.ui.adapter.holder.PostViewHolder;
import com.prinorix.ui.adapter.holder.SimpleDetailsViewHolder;
import com.prinorix.ui.adapter.holder.SimpleViewHolder;
import com.prinorix.ui.adapter.holder.UserHeaderViewHolder;
import com.prinorix.ui.adapter.holder.UserStatsViewHolder;
import com.prinorix.ui.adapter.holder.UserViewHolder;
import com.prinorix.ui.adapter.holder.VideoCollectionViewHolder;
import com.prinorix.ui.adapter.holder.VideoDetailsViewHolder;

import java.util.EnumMap;
import java.util.Map;

public class GeneralRecyclerItemsAdapter extends BaseItemsAdapter {

    /**
     * getItemViewType looks up a selector by the object's type, and get returns null for a type
     * with no entry, so each type that can reach this adapter needs a selector here.
     */
    private Map<ObjectType, ViewTypeSelector> typeSelectors = new EnumMap<>(ObjectType.class);
    private OnEventListener eventListener;
    private AdapterParameters parameters;

    /**
     * The selectors read pars only when called, so parameters can be assigned after construction,
     * as newInstance does.
     */
    private GeneralRecyclerItemsAdapter() {
        typeSelectors.put(ObjectType.BOOK, (obj, pars) -> {
            // The details-below flag picks the detailed variant; CHARACTER, GAME and NEWS below
            // follow the same pattern.
            if (pars.isShowDetailsBellow()) {
                return ViewHolderType.BOOK_WITH_DETAILS;
            } else {
                return ViewHolderType.BOOK;
            }
        });

        // Video and audio share one selector, so both get the same row types.
        typeSelectors.put(ObjectType.VIDEO, this::selectVideoViewType);

        typeSelectors.put(ObjectType.AUDIO, this::selectVideoViewType);

        typeSelectors.put(ObjectType.CHARACTER, (obj, pars) -> {
            if (pars.isShowDetailsBellow()) {
                return ViewHolderType.CHARACTER_WITH_DETAILS;
            } else {
                return ViewHolderType.CHARACTER;
            }
        });

        typeSelectors.put(ObjectType.GAME, (obj, pars) -> {
            if (pars.isShowDetailsBellow()) {
                return ViewHolderType.GAME_WITH_DETAILS;
            } else {
                return ViewHolderType.GAME;
            }
        });

        typeSelectors.put(ObjectType.NEWS, (obj, pars) -> {
            if (pars.isShowDetailsBellow()) {
                return ViewHolderType.NEWS_WITH_DETAILS;
            } else {
                return ViewHolderType.NEWS;
            }
        });

        typeSelectors.put(ObjectType.COLLECTION, this::selectSimpleType);

        typeSelectors.put(ObjectType.PLAYLIST, this::selectSimpleType);

        typeSelectors.put(ObjectType.RADIO_STATION, this::selectSimpleType);

        typeSelectors.put(ObjectType.SHOW, this::selectSimpleType);

        typeSelectors.put(ObjectType.POST, this::selectPostType);

        typeSelectors.put(ObjectType.CATEGORY, (obj, pars) -> ViewHolderType.CATEGORY);

        typeSelectors.put(ObjectType.IMAGE, (obj, pars) -> ViewHolderType.IMAGE);

        typeSelectors.put(ObjectType.LINK, (obj, pars) -> ViewHolderType.IMAGE);

        typeSelectors.put(ObjectType.USER, this::selectUserType);

        typeSelectors.put(ObjectType.NOTIFICATION, (obj, pars) -> ViewHolderType.NOTIFICATION);
        
        typeSelectors.put(ObjectType.COMMENT, (obj, pars) -> ViewHolderType.COMMENT);
        
        typeSelectors.put(ObjectType.HASHTAG, (obj, pars) -> ViewHolderType.HASHTAG);
        
        typeSelectors.put(ObjectType.MARKUP, (obj, pars) -> ViewHolderType.MARKUP);

        typeSelectors.put(ObjectType.CUE_PACKAGE_POLL_CHOICE, (obj, pars) -> ViewHolderType.CUE_POLL_CHOICE);
    }

    private ViewHolderType selectUserType(@NonNull CODESContentObject obj, AdapterParameters pars) {
        // Stats is tested before header, so an object for which both checks pass gets the stats
        // row.
        if (obj.isDisplayType("stats")){
            return ViewHolderType.USER_STATS;
        }
        if (obj.isDisplayType("header")) {
            return ViewHolderType.USER_HEADER;
        }
        return ViewHolderType.USER;
    }

    private ViewHolderType selectSimpleType(@NonNull CODESContentObject obj, @NonNull AdapterParameters pars) {
        if (pars.isShowDetailsBellow()) {
            return ViewHolderType.SIMPLE_WITH_DETAILS;
        } else {
            return ViewHolderType.SIMPLE;
        }
    }

    private ViewHolderType selectPostType(@NonNull CODESContentObject obj, AdapterParameters pars) {
        // Only a "square" thumbnail format switches a post to the grid row; any other format gets
        // the list row.
        if (obj.getThumbnailFormat().is("square")) {
            return ViewHolderType.GRID_POST_VIEW_HOLDER;
        }
        return ViewHolderType.POST;
    }

    private ViewHolderType selectVideoViewType(@NonNull CODESContentObject obj, @NonNull AdapterParameters pars) {
        // Collection mode wins over every other flag; otherwise details-below picks the detailed
        // row, and SIMPLE is used only when video details are on, e.g. inCollection false,
        // showDetailsBellow false, showVideoDetails true gives SIMPLE.
        if (pars.isInCollection()) {
            return ViewHolderType.VIDEO_COLLECTION_MODE;
        }
        if (pars.isShowDetailsBellow()) {
            return ViewHolderType.VIDEO_WITH_DETAILS;
        } else if (!pars.isShowVideoDetails()) {
            return ViewHolderType.VIDEO;
        } else {
            return ViewHolderType.SIMPLE;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at the index just past the last data item, so with an empty data set it
        // is position 0.
        if (position == getDataSetSize()) {
            return ViewHolderType.FOOTER.ordinal();
        }

        CODESContentObject obj = getItem(position);
        // The enum ordinal is the view type, and onCreateViewHolder maps it back with
        // values()[viewType], so both ends use the same numbering.
        return typeSelectors.get(obj.getType()).selectViewType(obj, parameters).ordinal();
    }

    @NonNull
    public static GeneralRecyclerItemsAdapter newInstance(OnEventListener eventListener, AdapterParameters parameters) {
        GeneralRecyclerItemsAdapter adapter = new GeneralRecyclerItemsAdapter();
        adapter.eventListener = eventListener;
        adapter.parameters = parameters;
        return adapter;
    }

    @NonNull
    @Override
    public BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A fresh Arguments is made per holder, since createViewHolder also writes the parent and
        // layout id into it.
        BaseItemViewHolder.Arguments args = new BaseItemViewHolder.Arguments();
        args.setScaleFactor(parameters.getScaleFactor());
        args.setForceWideScreen(parameters.isWideScreenMode());
        args.setAssets(parameters.isInAssets());
        BaseItemViewHolder viewHolder = ViewHolderType.values()[viewType].createViewHolder(parent, args);

        // Poll-choice holders get their own listener that routes clicks through onClickPollChoice;
        // its showLoginAlert does nothing, so such holders send no login alert to the caller.
        if (viewHolder.getHolderType() == BaseItemViewHolder.HolderType.POLL_CHOICE) {
            viewHolder.setOnEventListener(new OnEventListener() {
                @Override
                public void onClickObject(View view, CODESContentObject obj) {
                    onClickPollChoice(view, obj);
                }

                @Override
                public void showLoginAlert(int messageResId, int analyticsEventResId) {

                }
            });
        } else {
            viewHolder.setOnEventListener(eventListener);
        }

        return viewHolder;
    }

    private void onClickPollChoice(View view,  CODESContentObject obj) {
        // The cast expects a PollChoice, and clicks in any poll mode other than "choices" are
        // dropped without reaching eventListener.
        PollChoice pollChoice = (PollChoice) obj;
        String pollMode = pollChoice.getPollMode();
        if ("choices".equals(pollMode)) {
            // The old position is kept so both rows are refreshed: the previous one loses its
            // selection and the new one gains it when onBindViewHolder reads selectedPosition and
            // isFocusedRow.
            int prevPosition = selectedPosition;
            selectedPosition = getPosition(obj);
            isFocusedRow = true;

            notifyItemChanged(prevPosition);
            notifyItemChanged(selectedPosition);

            eventListener.onClickObject(view, obj);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position) {
        if (getItemViewType(position) == ViewHolderType.FOOTER.ordinal()) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The load-more listener fires once and is then cleared, so later footer binds request
            // no further page until a new listener is set; position 0 is skipped because there the
            // footer is the only row.
            if (isLoadMoreNeeded && onLoadMoreListener != null && position != 0) {
                onLoadMoreListener.onLoadMore();
                onLoadMoreListener = null;
            }

            // INVISIBLE rather than GONE keeps the footer's space when no more data is needed.
            footerHolder.itemView.setVisibility(isLoadMoreNeeded ? View.VISIBLE : View.INVISIBLE);
        } else {
            // This reads as selectedPosition == position && isFocusedRow; only that row is
            // selected with details shown, and every other row is explicitly reset, which recycled
            // holders need.
            if (!(selectedPosition != position || !isFocusedRow)) {
                holder.setSelected(true);
                holder.showDetails(true);
            } else {
                holder.setSelected(false);
                holder.showDetails(false);
            }

            holder.update(position, getItem(position), getRow());
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    ///////////////////////////////////////////////////////////////////////

    private enum ViewHolderType {
        /**
         * Some constants share a layout but not a holder class: SIMPLE, CHARACTER and IMAGE all
         * inflate item_row_simple, and BOOK and NEWS use the same layout as their detailed
         * variants.
         */
        BOOK(BookViewHolder::new, R.layout.item_row_book),
        VIDEO(EpisodeViewHolder::new, R.layout.item_row_episode),
        SIMPLE(SimpleViewHolder::new, R.layout.item_row_simple),
        CHARACTER(CharacterViewHolder::new, R.layout.item_row_simple),
        GAME(GameViewHolder::new, R.layout.item_row_game),
        NEWS(NewsViewHolder::new, R.layout.item_row_news),
        FOOTER(FooterViewHolder::new, R.layout.layout_footer),
        POST(PostViewHolder::new, R.layout.item_post),
        CATEGORY(CategoryViewHolder::new, R.layout.item_category),
        IMAGE(ImageViewHolder::new, R.layout.item_row_simple),
        USER(UserViewHolder::new, R.layout.item_user),
        USER_HEADER(UserHeaderViewHolder::new, R.layout.item_user_header),
        USER_STATS(UserStatsViewHolder::new, R.layout.item_user_stats),
        MARKUP(MarkupViewHolder::new, R.layout.item_row_markup),
        NOTIFICATION(NotificationViewHolder::new, R.layout.item_notification),
        COMMENT(CommentViewHolder::new, R.layout.item_comment),
        HASHTAG(HashTagViewHolder::new, R.layout.item_hash_tag),
        GRID_POST_VIEW_HOLDER(GridPostViewHolder::new, R.layout.item_post_grid),
        CUE_POLL_CHOICE(PollChoiceViewHolder::new, R.layout.item_poll_choice),

        BOOK_WITH_DETAILS(BookDetailsViewHolder::new, R.layout.item_row_book),
        VIDEO_WITH_DETAILS(VideoDetailsViewHolder::new, R.layout.item_row_detailed_episode),
        SIMPLE_WITH_DETAILS(SimpleDetailsViewHolder::new, R.layout.item_row_detailed_simple),
        CHARACTER_WITH_DETAILS(CharacterDetailsViewHolder::new, R.layout.item_row_detailed_simple),
        GAME_WITH_DETAILS(GameDetailsViewHolder::new, R.layout.item_row_detailed_game),
        NEWS_WITH_DETAILS(NewsDetailsViewHolder::new, R.layout.item_row_news),

        VIDEO_COLLECTION_MODE(VideoCollectionViewHolder::new, R.layout.item_collection_video),
        ;

        private final int layoutResId;
        private final ViewHolderCreator viewHolderCreator;

        ViewHolderType(ViewHolderCreator viewHolderCreator, int layoutResId) {
            this.viewHolderCreator = viewHolderCreator;
            this.layoutResId = layoutResId;
        }

        /**
         * The parent and layout id are written into args before the constructor reference runs, so
         * each holder inflates the layout its constant names.
         */
        BaseItemViewHolder createViewHolder(ViewGroup parent, BaseItemViewHolder.Arguments args) {
            args.setParent(parent);
            args.setLayoutResId(layoutResId);
            return viewHolderCreator.create(args);
        }

        ///////////////////////////////////////////////////////////////////////

        @java8.lang.FunctionalInterface
        interface ViewHolderCreator {
            BaseItemViewHolder create(BaseItemViewHolder.Arguments args);
        }
    }

    @java8.lang.FunctionalInterface
    interface ViewTypeSelector {
        /**
         * Called on every getItemViewType, so the result follows the current object and
         * parameters.
         */
        ViewHolderType selectViewType(@NonNull CODESContentObject obj, AdapterParameters pars);
    }

    public interface OnEventListener {
        void onClickObject(View view, CODESContentObject obj);
        void showLoginAlert(int messageResId, int analyticsEventResId);
    }
}
