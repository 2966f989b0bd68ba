/*
 * Base for list screens that load items page by page into one RecyclerView, horizontal by default,
 * and handle item taps. onCreate reads spacing, detail flags and text colour from the optional
 * theme. onViewCreated builds the adapter, attaches it, shows progress and calls onRefresh, which
 * clears the adapter and asks the subclass for the first page through sendRequest(0); onLoadMore
 * later asks for the next page using the adapter size as the offset. A tap passes availability,
 * completion-state and level locks before a premium check chooses between opening the item, a
 * login prompt or a premium prompt. Static helpers shape server data by row type: recents are
 * merged with local ones, comments are tagged with their parent id, and poll rows post a parent
 * update.
 */
package com.prinorix.ui.assets.lists;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.row.Gamification;
import com.prinorix.entity.row.Level;
import com.prinorix.event.UpdateParentEvent;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.content.DataContent;
import com.prinorix.ui.adapter.AbstractRecyclerItemsAdapter;
import com.prinorix.ui.adapter.AdapterParameters;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.ui.utils.DefaultSpaceItemDecoration;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.TimeUtils;
import com.prinorix.utils.Utils;

import java.util.List;
import java.util.Objects;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public abstract class BaseListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbstractRecyclerItemsAdapter.OnLoadMoreListener, GeneralRecyclerItemsAdapter.OnEventListener {

    //======================================================================
    // Fields
    //======================================================================

    protected FontManager fontManager;

    //recyclerView
    protected RecyclerView recyclerView;
    /**
     * Assigned from initLayoutManager when the recycler view is set up, so subclasses can change
     * the layout by overriding that method.
     */
    protected RecyclerView.LayoutManager layoutManager;

    //recycler View Adapter
    protected AbstractRecyclerItemsAdapter adapter;

    //constant
    protected int edgeMarginPx;
    /**
     * These flags default to false, and textColor to 0, when no theme is available; subclasses
     * read them when configuring their adapters.
     */
    protected boolean generalShowDetails;
    protected boolean generalShowMinimalDetails;
    protected boolean contentDetailsDisableSubtitle;
    protected int textColor;

    //======================================================================
    // Base class Methods
    //======================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fontManager = App.graph().fontManager();

        // Every theme value falls back to 0 or false when the theme Optional is empty, so later
        // spacing math such as edgeMarginPx / 2 still works and yields 0 px.
        edgeMarginPx = theme
                .map(Theme::getEdgeMarginPx)
                .orElse(0);
        this.generalShowDetails = theme
                .map(Theme::isGeneralShowDetails)
                .orElse(false);
        this.generalShowMinimalDetails = theme
                .map(Theme::isGeneralShowMinimalDetails)
                .orElse(false);
        this.contentDetailsDisableSubtitle = theme
                .map(Theme::isContentDetailsDisableSubtitle)
                .orElse(false);
        this.textColor = theme
                .map(Theme::getAssetsTextColor)
                .orElse(0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before setUpRecyclerView attaches it; showProgress comes before
        // onRefresh so the indicator is visible while the first page loads.
        setUpAdapter();

        recyclerView = view.findViewById(R.id.itemsRecyclerView);
        setUpRecyclerView(recyclerView);
        showProgress();
        onRefresh();
    }

    @Override
    public void onDestroyView() {
        if (Objects.nonNull(recyclerView)) {
            // Detaching the adapter lets the destroyed view hierarchy let go of it, while the
            // fragment keeps its adapter field and may create a new view later.
            recyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows when the fragment returns, so bound items reflect any state changed
        // while it was paused.
        if (Objects.nonNull(adapter)) {
            adapter.notifyDataSetChanged();
        }
    }

    //======================================================================
    // Implemented Interfaces Methods
    //======================================================================

    @Override
    public void onLoadMore() {
        // The number of items already loaded is the offset of the next page: after 20 items this
        // calls sendRequest(20).
        sendRequest(adapter.size());
    }

    //======================================================================
    // Initialization Methods
    //======================================================================

    protected void setUpAdapter() {
        // Asset lists get wide-screen and in-assets adapter mode; all other lists get neither.
        adapter = GeneralRecyclerItemsAdapter.newInstance(this, new AdapterParameters.Builder()
                .wideScreenMode(isAssetsList())
                .isInAssets(isAssetsList())
                .build());
    }

    /**
     * Check if content is premium and open content player
     *
     * @param item object wanted to play
     */
    protected void checkIsPremiumAndOpen(CODESContentObject item) {
        // A null item does nothing.
        if (item == null) {
            return;
        }

        // Only premium items block non-premium users. An anonymous user (empty user name) gets a
        // login prompt whose confirm action logs the event and navigates to "loginregister"; a
        // named user gets the premium prompt; every other case opens the item directly.
        if (item.isPremium() && !UserInfoLiveData.isPremiumUser()) {
            if (TextUtils.isEmpty(UserInfoLiveData.getUserName())) {
                DialogUtils.showLoginAlert(getActivity(),
                        R.string.play_registered_only_description,
                        R.string.event_locked_alert,
                        (dialog, id) -> {
                            AnalyticsManager.logEvent(R.string.event_locked_alert, "Alert", "Login/Register");
                            redirectToNav("loginregister");
                        });
            } else {
                showAlertWithPremiumPrompt(getActivity(), item);
            }
        } else {
            openObject(item);
        }
    }

    /**
     * Show alert with prompt for go to premium subscriptions
     *
     * @param activity Current activity
     */
    private void showAlertWithPremiumPrompt(Activity activity, CODESObject object) {
        // "Learn more" logs the choice and routes to the "premium" navigation target; "Cancel"
        // logs the choice and only closes the dialog.
        DialogUtils.showAlert(activity,
                R.string.hey, R.string.play_premium_only_description,
                R.string.learn_more, (dialog, which) -> {
                    AnalyticsManager.logEvent(R.string.event_locked_alert, "Alert", "Learn More");
                    RoutingManager.routeToNav("premium");
                },
                R.string.cancel, (dialog, which) -> {
                    AnalyticsManager.logEvent(R.string.event_locked_alert, "Alert", "Cancel");
                    dialog.cancel();
                });
    }

    //======================================================================
    // Actions Methods
    //======================================================================

    /**
     * Open content in playerContainer Activity
     *
     * @param item Content wanted to play
     */
    protected void openObject(CODESContentObject item) {
        Timber.d("openObject");
        RoutingManager.route(item);
    }

    //recyclerView initialization methods

    protected void setUpRecyclerView(@NonNull RecyclerView recyclerView) {
        layoutManager = initLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(getItemDecoration());
        recyclerView.setHasFixedSize(true);
        // Keeps up to 40 off-screen item views bound, so scrolling back over recent items does not
        // rebind them.
        recyclerView.setItemViewCacheSize(20 * 2);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    protected RecyclerView.LayoutManager initLayoutManager() {
        return new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
    }

    protected RecyclerView.ItemDecoration getItemDecoration() {
        // Items are spaced by half the edge margin, for example 8 px when edgeMarginPx is 16.
        if (Common.isTV()) {
            return new DefaultSpaceItemDecoration(edgeMarginPx / 2);
        }
        return Common.DEBUG_COLUMN == 0 ?
                new DefaultSpaceItemDecoration(edgeMarginPx / 2) :
                new DefaultSpaceItemDecoration(edgeMarginPx / 2);
    }

    //======================================================================
    // Data Loading Methods
    //======================================================================

    @Override
    public void onRefresh() {
        Timber.d("onRefresh");
        // Clearing before the request makes the list restart from offset 0 instead of appending to
        // old items; the null check covers a refresh before setUpAdapter has run.
        if (Objects.nonNull(adapter)) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }

        sendRequest(0);
    }

    /**
     * Subclasses load items starting at the given offset, where 0 means a fresh load, and fill the
     * adapter when the response arrives.
     */
    protected abstract void sendRequest(int skip);

    //======================================================================
    // Parsing Methods
    //======================================================================

    /**
     * prepare local data
     *
     * @param content response from the server
     * @return list of preprocess CODESObjects
     */
    protected static List<CODESObject> getProcessedItems(@NonNull DataContent<CODESObject> content,
                                                         @NonNull Row row) {
        List<CODESObject> items;
        // The row checks are ordered: recents win over comments, and comments over poll options,
        // so a row flagged for both recents and comments is handled only as recents.
        if (row.containsRecents()) {
            items = prepareRecentData(content);
        } else if (row.containsComments()) {
            // The comment parent id is taken from the row's "id" parameter and copied onto every
            // returned comment.
            String parentId = (String) row.getParameters().get("id");
            items = prepareComments(content, parentId);
        } else {
            // Poll-option rows still return the server objects unchanged; they only additionally
            // post the parent update.
            if (row.containsPollOptions()) {
                checkParent(content);
            }
            items = content.getObjects();
        }
        return items;
    }

    private static List<CODESObject> prepareComments(@NonNull final DataContent<CODESObject> content,
                                                     String parentId) {
        // Elements that are not CODESContentObject are dropped, and each kept item gets the parent
        // id set on the object itself before being collected.
        return StreamSupport.stream(content.getObjects())
                .filter(element -> element instanceof CODESContentObject)
                .map(element -> ((CODESContentObject) element))
                .map(item -> {
                    item.setParentId(parentId);
                    return item;
                })
                .collect(Collectors.toList());
    }

    /**
     * check and update parent item in Row. could be used for Survey or Poll rows. when one
     * of items was added/updated and it's wanted to update whole object at this moment will be send
     * this event.
     */
    private static void checkParent(@NonNull DataContent<CODESObject> content) {
        // Nothing is posted when the content carries no parent.
        content.getParent().ifPresent(item -> EventBus.getDefault().post(new UpdateParentEvent(item)));
    }

    /**
     * Merge Recent data with local recent items data.
     *
     * @return List of items
     */
    private static List<CODESObject> prepareRecentData(DataContent<CODESObject> data) {
        // The local content manager combines the server's recent items with the recents stored on
        // the device.
        return App.graph()
                .localContentManager()
                .mergeWithLocalRecents(data.getObjects());
    }

    //======================================================================
    // Adapter click Methods
    //======================================================================

    @Override
    public void showLoginAlert(int stringId, @StringRes int event) {
        //hide implementation if needed need to add in class implementation
    }

    /**
     * Called when the tapped view is the info button, instead of opening the item.
     */
    protected abstract void openInfo(CODESObject object);

    /**
     * Subclasses return true to switch the adapter to wide-screen, in-assets mode.
     */
    protected boolean isAssetsList() {
        return false;
    }

    protected void onAdapterItemClicked(View view, CODESObject object) {
        Timber.d("OnClick");
        // Any tap on a view other than R.id.info is treated as opening the item, and the object is
        // cast to CODESContentObject.
        if (view.getId() == R.id.info) {
            openInfo(object);
        } else {
            CODESContentObject item = (CODESContentObject) object;

            // A locked item has already shown its own toast, so the tap simply ends here.
            if (isContentLocked(item)) {
                return;
            }
            checkIsPremiumAndOpen(item);
        }
    }

    private boolean isContentLocked(CODESContentObject item) {
        // The checks stop at the first hit, in this order: the availability window, the completed
        // state when content-state locking is enabled, then the user's level when level locking is
        // enabled; each shows a short toast and returns true.
        String availabilityWarning = lockAvailabilityMessage(item);
        if (!TextUtils.isEmpty(availabilityWarning)) {
            DialogUtils.showShortToast(getContext(), availabilityWarning);
            return true;

        } else if (constants
                .map(Constants::isContentStateLockEnabled)
                .orElse(false) && isStateLocked(item)) {
            DialogUtils.showShortToast(getContext(), R.string.content_completed);
            return true;

        } else if (ConfigurationManager.isLevelLockEnabled() && !isLevelAllowed(item)) {
            DialogUtils.showShortToast(getContext(), R.string.play_lower_level);
            return true;

        } else {
            return false;
        }
    }

    private boolean isStateLocked(@NonNull CODESContentObject item) {
        // An item without gamification data is treated as not locked.
        return item.getGamification()
                .map(Gamification::lockedState)
                .orElse(false);
    }

    private String lockAvailabilityMessage(CODESContentObject item) {
        String warning = null;
        if (item == null) return null;

        long nowDate = System.currentTimeMillis();
        long startDate = item.getAvailabilityStartDateMillis();
        long endDate = item.getAvailabilityEndDateMillis();
        // -1 marks an unset bound and the start check wins: a future start gives the "upcoming"
        // message with the formatted start date, a start of -1 with a past end gives "expired",
        // and both -1 returns null, meaning not locked.
        if ((startDate != -1 && nowDate < startDate)) {
            warning = getString(R.string.warning_content_upcoming, TimeUtils.formatFullDate(startDate));
        } else if ((endDate != -1 && endDate < nowDate)) {
            warning = getString(R.string.warning_content_expired, TimeUtils.formatFullDate(endDate));
        }
        return warning;
    }

    private boolean isLevelAllowed(CODESContentObject item) {
        // A missing item, gamification, level or value all yield true (allowed); otherwise the
        // level value is parsed as an int with 0 as the fallback and checked with
        // UserInfoLiveData.allowedLevel.
        return Optional
                .ofNullable(item)
                .flatMap(CODESContentObject::getGamification)
                .map(Gamification::getLevel)
                .map(Level::getValue)
                .map(value -> Utils.parseIntValue(value, 0))
                .map(UserInfoLiveData::allowedLevel)
                .orElse(true);
    }

    @Override
    public void onClickObject(@NonNull View view, CODESContentObject object) {
        // Adapter clicks go through the same info, lock and premium handling as other taps.
        onAdapterItemClicked(view, object);
    }
}
