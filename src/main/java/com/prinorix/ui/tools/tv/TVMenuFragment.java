/*
 * Shows the TV main menu as a horizontal list and turns remote keys into menu actions. Left and
 * right move the selection, up and down close the menu, the action key opens the selected item's
 * link, and back asks routing to close the app. The items come from ConfigurationManager, with a
 * login or logout entry put first depending on UserInfoLiveData, and then go to TVMainMenuAdapter,
 * which owns the selected index. Only the RecyclerView is given the KeyNavigationDispatcher, so
 * keys reach these callbacks only while it holds focus; onViewCreated and onHiddenChanged request
 * that focus.
 */
package com.prinorix.ui.tools.tv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.MenuItem;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.tv.util.KeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigationDispatcher;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

import java.util.List;

import java8.util.Optional;

import timber.log.Timber;

public class TVMenuFragment extends BaseFragment implements KeyNavigationCallback {
    public static final String FRAGMENT_TAG = "TVMenuFragment";
    /**
     * Starting value only. onViewCreated replaces it with the theme color or a parsed fallback.
     */
    private int menuBackgroundColor = 0x88000000;
    Optional<Theme> theme;
    private RecyclerView recyclerView;
    private TVMainMenuAdapter adapter;
    private final KeyNavigationDispatcher navigationDispatcher = new KeyNavigationDispatcher(this);

    public TVMenuFragment() {
        theme = ConfigurationManager.getTheme();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tv_main_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView backAgainTextView = view.findViewById(R.id.backAgain);

        String partner = App.graph().configurationManager().getConfig().getNetwork().getPartner();

        // One configured partner value gets the "press return to exit" hint. Any other value, or
        // none, gets the menu-key hint.
        if (partner != null && "tcl".equals(partner)) {
            backAgainTextView.setText(R.string.press_return_to_exit);
        } else {
            backAgainTextView.setText(R.string.press_menu_exit);
        }

        Utils.applyFont(backAgainTextView, App.graph().fontManager().getSecondaryFont());

        initRecyclerView(view);
        menuBackgroundColor = theme
                .map(Theme::getMenuBackgroundColor)
                .orElse(Utils.parseColor("#00000088"));
        CODESViewUtils.setBackgroundColor(view, menuBackgroundColor);

        recyclerView.setOnKeyListener(navigationDispatcher);
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When shown again after being hidden, the list takes focus back so the dispatcher starts
        // receiving keys.
        if (!hidden && recyclerView != null) {
            recyclerView.requestFocus();
        }
    }

    private void initRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The login or logout entry is inserted at index 0, so it is the first item and starts
        // selected.
        List<MenuItem> menuItems = ConfigurationManager.getMenuItems();

        if (UserInfoLiveData.isLoggedIn()) {
            menuItems.add(0, createLogoutMenuItem());
        } else {
            menuItems.add(0, createLoginMenuItem());
        }

        adapter = new TVMainMenuAdapter(menuItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setFocusable(true);
        recyclerView.requestFocus();
    }

    private MenuItem createLoginMenuItem() {
        return new MenuItem("feature_authenticate_tvos",
                getString(R.string.login_register),
                RoutingManager.generateNavLink("loginregister"),
                null
        );
    }

    private MenuItem createLogoutMenuItem() {
        return new MenuItem("feature_logout_tvos",
                getString(R.string.logout),
                RoutingManager.generateNavLink("logout"),
                null
        );
    }

    private void selectNextItem() {
        // At either end the adapter leaves the index unchanged, so the scroll keeps the same item
        // in view. The jump is not animated.
        adapter.goToNext();
        recyclerView.scrollToPosition(adapter.getSelectedPosition());
    }

    private void selectPrevItem() {
        adapter.goToPrev();
        recyclerView.scrollToPosition(adapter.getSelectedPosition());
    }

    /**
     * Focus is cleared and disabled before popping so the list stops taking keys while leaving.
     * The selected item is read again after the pop, which works because the adapter field is
     * still set.
     */
    private void openSelectedItem() {
        Timber.d("openItem: %s", adapter.getSelectedItem());
        recyclerView.clearFocus();
        recyclerView.setFocusable(false);
        popBackStackSafely();
        redirect(adapter.getSelectedItem().getLink());
    }

    public void closeMenu() {
        popBackStackSafely();
    }

    @Override
    public boolean onElementAction(View v) {
        openSelectedItem();
        return true;
    }

    /**
     * Up and down both close the single-row menu.
     */
    @Override
    public boolean onNavigationDown(View v) {
        popBackStackSafely();
        return true;
    }

    @Override
    public boolean onNavigationUp(View v) {
        popBackStackSafely();
        return true;
    }

    @Override
    public boolean onNavigationLeft(View v) {
        selectPrevItem();
        return true;
    }

    @Override
    public boolean onNavigationRight(View v) {
        selectNextItem();
        return true;
    }

    @Override
    public boolean onNavigationBack(View v) {
        // Back from the menu routes to the close-app navigation target.
        RoutingManager.routeToNav("closeapp");
        return true;
    }

    @Override
    public boolean onActionMenu(View v) {
        // For one configured partner value, the menu key only closes this menu; otherwise it acts
        // like back and routes to close the app.
        String partner = App.graph().configurationManager().getConfig().getNetwork().getPartner();
        if (partner != null && partner.equalsIgnoreCase("amazon")) {
            closeMenu();
            return true;
        }

        return onNavigationBack(v);
    }

    @Override
    public boolean onElementActionLongPress(View v) {
        return false;
    }

    @Override
    public boolean onActionPlayPause(View v) {
        return false;
    }

    @Override
    public boolean onAudioTrackPressed(View v) {
        return false;
    }

    @Override
    public boolean onCaptionsPressed(View v) {
        return false;
    }

}
