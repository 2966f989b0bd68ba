/*
 * Base for screens where the user picks an avatar and a three-part screen name, either for a new
 * registration or to edit an existing profile. newInstance picks a TV or phone subclass, which
 * supplies the layout, avatar adapter, layout manager and name pickers through the abstract
 * methods; onViewCreated wires the shared views and then calls viewCreated. Each resume requests
 * the name lists and restarts the paged avatar list. The random button, the pickers (through
 * changeName) and avatar clicks all write the shared currentNameParts and currentAvatarId. The
 * bottom button checks them and either opens a register form with the chosen name and avatar or
 * sends a profile update whose reply refreshes the stored user info.
 */
package com.prinorix.ui.tools.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Avatar;
import com.prinorix.entity.UserInfo;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.DataContent;
import com.prinorix.network.content.UserNamesContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import java8.util.stream.RefStreams;

import timber.log.Timber;

public abstract class BaseProfileFragment extends BaseToolsFragment
        implements DialogInterface.OnCancelListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, ProfileAvatarsAdapter.OnLoadMoreListener, ProfileAvatarsAdapter.OnAvatarItemClickListener {

    /**
     * True opens the registration path; false edits the current profile.
     */
    private static final String PARAM_IS_NEW = "param_is_new";

    /**
     * Positions of the name parts in currentNameParts, also passed to the subclass picker methods
     * to say which picker is meant.
     */
    protected static final int FIRST_NAME_INDEX = 0;
    protected static final int MIDDLE_NAME_INDEX = 1;
    protected static final int LAST_NAME_INDEX = 2;

    /**
     * Name lists after processNames, each with an empty entry at index 0; null until the names
     * response arrives.
     */
    private String[] firstNames;
    private String[] middleNames;
    private String[] lastNames;

    /**
     * Starts as three empty parts, so checkData rejects a new profile until each part has been
     * given a name.
     */
    protected String[] currentNameParts = {"", "", ""};
    /**
     * Parts joined with single spaces by refreshAvatarName; this is the value sent as the screen
     * name.
     */
    private String currentAvatarName = "";
    /**
     * Empty until an avatar is clicked or a stored user info supplies one in onResume.
     */
    private String currentAvatarId = "";

    private ProgressDialog progressDialog;

    private TextView avatarTextView;
    protected ImageView ivCurrentAvatar;
    protected RoundRectLayout currentAvatarRectLayout;
    protected CodesButton randomButton;
    private SwipeRefreshLayout swipeLayout;
    protected RecyclerView avatarsRecyclerView;
    protected ProfileAvatarsAdapter avatarAdapter;
    protected CodesButton continueButton;
    protected RelativeLayout loadScreenLayout;

    private ImageManager imageManager = App.graph().imageManager();

    private FontManager.Font primaryFont;
    private FontManager.Font secondaryFont;

    private boolean isNew = true;

    /**
     * Joining keeps empty parts, e.g. ["Red", "", "Fox"] gives "Red  Fox" with two spaces.
     */
    protected void refreshAvatarName() {
        currentAvatarName = TextUtils.join(" ", currentNameParts);
        avatarTextView.setText(currentAvatarName);
    }

    /**
     * TV devices get TvProfileFragment and all others ProfileFragment, both receiving the same
     * isNew argument.
     */
    public static BaseProfileFragment newInstance(boolean isNew) {
        BaseProfileFragment fragment;
        if (Common.isTV()) {
            fragment = new TvProfileFragment();
        } else {
            fragment = new ProfileFragment();
        }
        Bundle arguments = new Bundle();
        arguments.putBoolean(PARAM_IS_NEW, isNew);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isNew = getArguments().getBoolean(PARAM_IS_NEW);
        }

        primaryFont = App.graph().fontManager().getPrimaryFont();
        secondaryFont = App.graph().fontManager().getSecondaryFont();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container, savedInstanceState);

        // The title is set before updateToolBar so the toolbar shows "choose" for a new profile
        // and "my profile" when editing.
        title = getString(isNew ? R.string.choose_profile : R.string.my_profile);
        updateToolBar(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter detaches it from the RecyclerView before the view hierarchy is torn
        // down.
        if (avatarsRecyclerView != null) {
            avatarsRecyclerView.setAdapter(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadScreenLayout = view.findViewById(R.id.load_progres_layout);

        avatarTextView = view.findViewById(R.id.textAvatar);
        avatarTextView.setTypeface(secondaryFont.getTypeFace());
        avatarTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondaryFont.getSize());
        avatarTextView.setTextColor(textColor);
        avatarTextView.setText(getString(R.string.profile_select, getString(R.string._continue)));

        ivCurrentAvatar = view.findViewById(R.id.iv_current_avatar);
        currentAvatarRectLayout = view.findViewById(R.id.layout_current_avatar);
        // Without a theme the avatar preview keeps its layout defaults.
        theme.ifPresent(theme -> setUpCurrentAvatarLayout(currentAvatarRectLayout, theme));

        randomButton = view.findViewById(R.id.btnRandom);
        setUpButton(randomButton);

        swipeLayout = view.findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);

        avatarsRecyclerView = view.findViewById(R.id.rvAvatars);
        setUpRecyclerView(avatarsRecyclerView);

        continueButton = view.findViewById(R.id.btnBottom);
        setUpButton(continueButton);

        // Subclass setup runs last, after every shared view field has been assigned.
        viewCreated(view, savedInstanceState);
    }

    protected abstract View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState);

    protected abstract void viewCreated(@NonNull View view, @Nullable Bundle savedInstanceState);

    protected abstract ProfileAvatarsAdapter createAvatarsAdapter();

    protected abstract RecyclerView.LayoutManager getAvatarLayoutManager();

    protected abstract void setNamePosition(final int nameIndex, final int position);

    protected abstract void setNamePickerPosition(final int nameIndex, final String currentValue, final String[] names);

    protected abstract void setNamePickerData(final int nameIndex, String[] names);

    /**
     * Half the theme edge margin goes on every side, e.g. an edge margin of 32 px gives 16 px; the
     * frame is forced square and gets a border only when the theme enables it. The cast assumes
     * the frame sits in a RelativeLayout.
     */
    void setUpCurrentAvatarLayout(final RoundRectLayout currentAvatarRectLayout, final Theme theme) {
        final int margin = theme.getEdgeMarginPx() / 2;
        final RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) currentAvatarRectLayout.getLayoutParams();
        layoutParams.setMargins(margin, margin, margin, margin);
        currentAvatarRectLayout.setAspectRatio(1.0);
        currentAvatarRectLayout.setCornerRadius(theme.getContentThumbRadius());
        if (theme.isContentBorderEnabled()) {
            currentAvatarRectLayout.setBorderPx(theme.getContentBorderColor(),
                    theme.getContentBorderThicknessPx());
        }
    }

    private void setUpRecyclerView(final RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(getAvatarLayoutManager());

        // The adapter is created by the subclass and kept in avatarAdapter, which onRefresh,
        // onLoadMore and onAvatarsLoaded all rely on.
        avatarAdapter = createAvatarsAdapter();
        recyclerView.setAdapter(avatarAdapter);
    }

    private void setUpButton(final CodesButton button) {
        // Outside landscape the button spans the full width; in landscape its layout width is left
        // as declared.
        if (!Common.isLandscapeOrientation()) {
            button.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        button.setTypeface(primaryFont.getTypeFace());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        button.setTextColor(textColor);
        button.setBackgroundGradient(buttonEnabledUpperGradient, buttonEnabledLowerGradient,
                buttonDisabledUpperGradient, buttonDisabledLowerGradient,
                Utils.convertDpToPixels(40));
        ConfigurationManager.setShadowLayer(button);

        button.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog stays up until the names response arrives, where onProfileNamesLoaded hides
        // it.
        showProgressDialog(R.string.getting_profile_names);
        App.graph().apiClient().getProfileNames(this::onProfileNamesLoaded);

        // When editing, the button reads "save" and the preview shows the stored avatar; for a new
        // profile it reads "continue" and shows a placeholder.
        if (!isNew) {
            continueButton.setText(R.string.save);
            final UserInfo userInfo = UserInfoLiveData.instance().getValue();
            if (userInfo != null) {
                imageManager.displayImageWithPlaceholder(userInfo.getAvatar(), ivCurrentAvatar,
                        R.drawable.avatar_list_placeholder);
            }
        } else {
            continueButton.setText(R.string._continue);
            imageManager.displayImage(R.drawable.profile_placeholder, ivCurrentAvatar);
        }

        // The stored avatar id is taken whenever user info exists, even for a new profile, and
        // replaces any id picked before the fragment was paused.
        final UserInfo userInfo = UserInfoLiveData.instance().getValue();
        if (userInfo != null) {
            currentAvatarId = userInfo.getAvatarId();
        }

        // Clears the avatar list and requests it again from the start.
        onRefresh();
    }

    /**
     * Each list is processed and handed to its picker before refreshUi runs, because refreshUi
     * positions the pickers inside those lists. A failing response shows a network alert and
     * leaves the lists as they were.
     */
    protected void onProfileNamesLoaded(ResponseContainer<UserNamesContent> responseContainer) {
        hideProgressDialog();
        try {
            final UserNamesContent userNamesContent = responseContainer.getData();
            firstNames = processNames(userNamesContent.getFirstNames());
            setNamePickerData(FIRST_NAME_INDEX, firstNames);
            middleNames = processNames(userNamesContent.getMiddleNames());
            setNamePickerData(MIDDLE_NAME_INDEX, middleNames);
            lastNames = processNames(userNamesContent.getLastNames());
            setNamePickerData(LAST_NAME_INDEX, lastNames);
            refreshUi();
        } catch (DataRequestException e) {
            Timber.e(e);
            DialogUtils.showAlert(getActivity(), R.string.data_error_title,
                    R.string.network_problems);
        }
    }

    private void refreshUi() {
        Timber.d("refreshUi");
        // Only the edit path presets the name from the stored screen name and refreshes the
        // activity menu and section toolbar; a new profile is left as picked.
        if (!isNew) {
            final UserInfo userInfo = UserInfoLiveData.instance().getValue();
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getScreenName())) {
                currentAvatarName = userInfo.getScreenName();

                // Each word of the screen name is trimmed and its first letter capitalised,
                // keeping at most three words, e.g. "red fast fox" gives ["Red","Fast","Fox"]. An
                // empty word from a double space stays an empty part in its place.
                final String[] nameParts = RefStreams.of(currentAvatarName.split(" "))
                        .map(String::trim)
                        .map(s -> s.isEmpty() ? s : String.valueOf(s.charAt(0)).toUpperCase() + s.substring(1))
                        .limit(3)
                        .toArray(String[]::new);

                // If fewer than three words came back, this array is shorter than three and pickers
                // are left untouched; onRandomButtonClick adds the missing parts before it writes
                // them by index.
                currentNameParts = nameParts;
                if (currentNameParts != null && currentNameParts.length > 2) {
                    setNamePickerPosition(FIRST_NAME_INDEX, currentNameParts[FIRST_NAME_INDEX], firstNames);
                    setNamePickerPosition(MIDDLE_NAME_INDEX, currentNameParts[MIDDLE_NAME_INDEX], middleNames);
                    setNamePickerPosition(LAST_NAME_INDEX, currentNameParts[LAST_NAME_INDEX], lastNames);
                }
                refreshAvatarName();
            }
            getRootActivity().ifPresent(activity -> {
                activity.refreshMenu();
                activity.updateSectionToolbar();
            });
        }
    }

    /**
     * The stored user info is replaced first because refreshUi reads the new screen name from it,
     * then the screen is left. A failing response is only logged and the screen stays open.
     */
    private void onProfileUpdated(final ResponseContainer<UserInfo> responseContainer) {
        Timber.d("onProfileUpdated");
        hideProgressDialog();
        try {
            UserInfoLiveData.updateUserInfo(responseContainer.getData());
            refreshUi();
            popBackStackSafely();
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    /**
     * The name is sent lower-cased, e.g. "Red Fast Fox" goes as "red fast fox". The three
     * analytics events are logged when the request is sent, before any reply.
     */
    private void updateProfile() {
        showProgressDialog(R.string.updating_profile_names);
        Timber.d("updateProfile");
        App.graph().apiClient()
                .updateProfile(currentAvatarName.toLowerCase(Locale.getDefault()), currentAvatarId,
                        this::onProfileUpdated);

        AnalyticsManager.logEvent(R.string.event_registration_attempt);
        AnalyticsManager.logEvent(R.string.event_login_register_successful);
        AnalyticsManager.logEvent(R.string.event_update_requested);
    }

    /**
     * A null avatar id always fails. For a new profile, an empty avatar id or any empty name part
     * also fails, e.g. ["Red", "", "Fox"] is rejected; when editing, any non-null id passes.
     */
    private boolean checkData() {
        if (currentAvatarId == null) {
            return false;
        }

        return !(isNew && (currentAvatarId.equals("") ||
                RefStreams.of(currentNameParts)
                        .anyMatch(s -> s.equals(""))));
    }

    /**
     * Builds a list one longer than the input, capitalises the first letter of each trimmed name
     * and sorts it, e.g. ["bob ", "amy"] gives ["", "Amy", "Bob"]. The empty string sorts before
     * any other, so it stays at index 0. Each name must be non-empty after trimming, as its first
     * character is read; duplicates are kept.
     */
    private String[] processNames(final String[] names) {
        String[] result = new String[names.length + 1];
        result[0] = "";
        for (int i = 1; i <= names.length; i++) {
            final String name = names[i - 1].trim();
            result[i] = String.valueOf(name.charAt(0)).toUpperCase(Locale.getDefault()) +
                    name.substring(1);
        }
        Arrays.sort(result);
        return result;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btnRandom:
                onRandomButtonClick();
                break;

            case R.id.btnBottom:
                onBottomButtonClick();
                break;
        }
    }

    private void onRandomButtonClick() {
        Random random = new Random();
        // A screen name of fewer than three words leaves a shorter array, so it is padded to
        // three, keeping the existing parts at their indexes.
        if (currentNameParts.length < 3) {
            String[] nameParts = {"", "", ""};
            System.arraycopy(currentNameParts, 0, nameParts, 0, currentNameParts.length);
            currentNameParts = nameParts;
        }

        // index 0 holds the empty entry added by processNames
        if (null != firstNames && firstNames.length > 1) {
            // The index is drawn from 1 to length - 1, e.g. a list of 5 gives nextInt(4) + 1, one
            // of 1 to 4. A list not yet loaded leaves its part unchanged.
            final int firstNameIndex = random.nextInt(firstNames.length - 1) + 1;
            currentNameParts[FIRST_NAME_INDEX] = this.firstNames[firstNameIndex];
            setNamePosition(FIRST_NAME_INDEX, firstNameIndex);
        }
        if (null != middleNames && middleNames.length > 1) {
            final int middleNameIndex = random.nextInt(middleNames.length - 1) + 1;
            currentNameParts[MIDDLE_NAME_INDEX] = this.middleNames[middleNameIndex];
            setNamePosition(MIDDLE_NAME_INDEX, middleNameIndex);
        }
        if (null != lastNames && lastNames.length > 1) {
            final int lastNameIndex = random.nextInt(lastNames.length - 1) + 1;
            currentNameParts[LAST_NAME_INDEX] = this.lastNames[lastNameIndex];
            setNamePosition(LAST_NAME_INDEX, lastNameIndex);
        }
        refreshAvatarName();
    }

    private void onBottomButtonClick() {
        if (checkData()) {
            if (isNew) {
                // The transaction needs the fragment to be attached to its fragment manager, so a
                // click while detached does nothing.
                if (isAdded()) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("screenname", currentAvatarName.toLowerCase(Locale.getDefault()));
                    params.put("avatar", currentAvatarId);

                    // The register form replaces this screen on the back stack, so going back
                    // returns to the profile picker.
                    getParentFragmentManager()
                            .beginTransaction()
                            .replace(R.id.rootLayout,
                                    AbstractFormFragment.newInstance("register", params, false))
                            .addToBackStack(null)
                            .commit();
                }
            } else {
                updateProfile();
            }
        } else {
            DialogUtils.showAlert(getActivity(), R.string.data_error_title, R.string.profile_select_error);
        }
    }

    @Override
    public void onRefresh() {
        // Clearing first makes onLoadMore request from index 0, since it uses the adapter size as
        // its start.
        avatarAdapter.clear();
        onLoadMore();
        // The indicator is cleared at once, without waiting for the avatar response.
        swipeLayout.setRefreshing(false);
    }

    private void onAvatarsLoaded(final ContentResponseContainer<Avatar> avatarResponseContainer) {
        try {
            final DataContent<Avatar> dataContent = avatarResponseContainer.getData();
            // A page starting before the current size was already added, e.g. a second reply for
            // start 0 after 20 avatars are shown, so it is dropped.
            if (dataContent.getStartIndex() < avatarAdapter.size()) {
                Timber.i("ignoring duplicate data response");
                return;
            }
            final List<Avatar> avatars = dataContent.getObjects();
            avatarAdapter.addAllItems(avatars);
            // More pages are requested while fewer than the total are shown, e.g. 40 of 45 keeps
            // loading on, 45 of 45 stops.
            avatarAdapter.setLoadMoreNeeded(avatarAdapter.size() < dataContent.getTotalResults(), this);
            avatarAdapter.notifyDataSetChanged();
        } catch (DataRequestException e) {
            Timber.e(e);
            DialogUtils.showAlert(getActivity(), R.string.data_error_title, R.string.network_problems);
        }
    }

    @Override
    public void onLoadMore() {
        Timber.w("requesting avatars, start %s", avatarAdapter.size());
        App.graph().apiClient()
                .getProfileAvatars(avatarAdapter.size(), this::onAvatarsLoaded);
    }

    @Override
    public void onAvatarClick(final Avatar avatar) {
        currentAvatarId = avatar.getId();
        imageManager.displayImageWithPlaceholder(avatar.getThumbnailUrl(), ivCurrentAvatar,
                R.drawable.profile_placeholder);
    }

    /**
     * An index past the array is ignored, e.g. index 2 when a two-word screen name left two parts,
     * until onRandomButtonClick pads the array.
     */
    protected void changeName(int namePosition, final String selectedName) {
        if (namePosition < currentNameParts.length) {
            currentNameParts[namePosition] = selectedName;
            refreshAvatarName();
        }
    }

    /**
     * Nothing is shown while the fragment is detached. An existing dialog is reused and given the
     * new title.
     */
    private void showProgressDialog(final int progressRessource) {
        if (!isAdded()) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setTitle(progressRessource);
        progressDialog.setMessage(getString(R.string.account_request_description));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * The dialog is dropped after dismissing, so the next show builds a fresh one.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
