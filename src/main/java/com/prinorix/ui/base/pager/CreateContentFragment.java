/*
 * Drives a screen for composing a new post of type status, link, image or video, or for reposting
 * an existing post passed in the arguments. onCreate reads theme colours and the post to repost,
 * and keeps only the post-create options that the user's comma-separated permission string allows.
 * onViewCreated adds one radio button per kept option; choosing one sets currentType and shows the
 * link pane or the media gallery. Typing updates a remaining-character counter and, after a space,
 * may find a URL, copy it to the link field and ask the API client for a link preview. preparePost
 * checks the input and builds an UploadPost, which either opens a preview child fragment or is
 * sent straight to the API. Category choices arrive over EventBus only while the fragment is
 * resumed.
 */
package com.prinorix.ui.base.pager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.gallery.MediaItem;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Link;
import com.prinorix.entity.social.Post;
import com.prinorix.entity.upload.UploadPost;
import com.prinorix.event.CategorySelectedEvent;
import com.prinorix.event.ContentChangedEvent;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Nav;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Service;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.adapter.PostGalleryAdapter;
import com.prinorix.ui.base.CODESBaseSectionFragment;
import com.prinorix.ui.base.ToolBarListener;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.social.CategoriesFragment;
import com.prinorix.ui.social.CreateContentPreviewFragment;
import com.prinorix.ui.view.custom.BackPressHandledEditText;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.MediaHelper;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class CreateContentFragment extends CODESBaseSectionFragment implements ToolBarListener, RadioGroup.OnCheckedChangeListener,
        TextWatcher, View.OnClickListener {
    public static final String TAG = "CreateContentFragment";

    private static final String KEY_POST = "post";
    /**
     * The limit is not enforced on the EditText itself: the counter can go negative, and
     * checkSubmitButton then disables submitting.
     */
    private static final int MAX_POST_CHARACTERS = 500;
    /**
     * The two request codes tell onRequestPermissionsResult which gallery, images or videos, to
     * fill once read access is granted.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_IMAGE = 358;
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_VIDEO = 359;

    /**
     * When true, the submit button posts directly and a separate preview icon opens the preview;
     * when false, the submit button becomes Next and opens the preview.
     */
    protected boolean enableQuickPost;
    /**
     * A contrasting bar background: white when textColor is dark, black otherwise.
     */
    protected int barColor;
    protected int appColor;
    protected int errorColor;

    private EditText statusEditText;
    private TextView statusInfoLabelView;
    private TextView categoryView;
    private ViewGroup statusBarContainer;
    private BackPressHandledEditText linkEditText;
    private ImageView refreshLinkView;
    private ViewGroup previewLayout;
    private TextView previewBodyView;
    private ImageView previewDisclosureView;
    private ViewGroup linkLayout;
    private ImageView previewImageView;
    private RadioGroup optionsRadioGroup;
    private PostGalleryAdapter galleryAdapter;
    private RecyclerView galleryView;

    private ImageView previewView;
    private TextView submitView;

    private Post originalPost;
    private CODESCategory statusCategory;
    private ImageManager imageManager;
    private MediaHelper fileUtils;
    /**
     * Blocks a second createPost request while one is pending; onPostSubmitCompleted clears it in
     * its finally block whether the request worked or failed.
     */
    private boolean postInProgress = false;
    /**
     * Worked out in onCreate from the margins and the font size, and applied to previewLayout in
     * onViewCreated.
     */
    private int previewLayoutHeight = 0;

    public enum PostType {STATUS, LINK, IMAGE, VIDEO}

    /**
     * Kept in the service's option order, so each option's index equals the index of its radio
     * button in optionsRadioGroup; tryFindLinks relies on this.
     */
    private List<Common.PostCreatePermissions> permittedOptions = new ArrayList<>();

    /**
     * Set only by a successful link-preview response; while it is null, preparePost refuses a LINK
     * post.
     */
    private Link linkObject = null;
    private PostType currentType = PostType.STATUS;

    /**
     * A null post adds no arguments, so originalPost stays null and the fragment composes a new
     * post rather than a repost.
     */
    public static CreateContentFragment newInstance(Post post) {
        CreateContentFragment fragment = new CreateContentFragment();
        if (post != null) {
            Bundle args = new Bundle();
            args.putSerializable(KEY_POST, post);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * The section is stored under its own "section" key, not KEY_POST, so originalPost stays null
     * for this factory.
     */
    public static CreateContentFragment newInstance(Section section) {
        CreateContentFragment fragment = new CreateContentFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // theme may hold no value; quick post then defaults to off and the app colour to 0.
        enableQuickPost = theme.map(Theme::isEnableQuickPost).orElse(false);
        barColor = Utils.isDark(textColor) ? Color.WHITE : Color.BLACK;
        appColor = theme.map(Theme::getAppColor).orElse(0);
        errorColor = fontManager.getErrorFont().getColor();
        initSection();
        imageManager = App.graph().imageManager();
        fileUtils = new MediaHelper();
        Bundle bundle = getArguments();
        if (bundle != null) {
            originalPost = (Post) bundle.getSerializable(KEY_POST);
        }
        // Three margins plus four lines of secondary text, e.g. edgeMarginPx 16 and a converted
        // font size of 28 px give 48 + 112 = 160 px.
        previewLayoutHeight = edgeMarginPx * 3 + Utils.convertDpToPixels(fontManager.getSecondaryFont().getSize()) * 4;
        // Options are filled only when a "post" service exists and is enabled; otherwise the list
        // stays empty, no radio buttons are built and the type stays STATUS.
        Service service = ConfigurationManager.getServices().get("post");
        permittedOptions = new ArrayList<>();
        if (service != null && service.isEnabled()) {
            UserInfo user = UserInfoLiveData.instance().getValue();
            if (user != null && !TextUtils.isEmpty(user.getUserPermission())) {
                // The permission string is split on commas; an option is kept when
                // StringUtils.contains finds its value among those entries, and a user with no
                // permission string keeps none.
                String permission[] = user.getUserPermission().split(",");
                for (Common.PostCreatePermissions option : service.getPostCreatePermissionsList()) {
                    if (StringUtils.contains(permission, option.getValue())) {
                        permittedOptions.add(option);
                    }
                }
            }
            // The service's default category is applied first; the first category of the reposted
            // post's meta, if any, then replaces it.
            service.getDefaultCategory().ifPresent(category -> statusCategory = category);
            if (originalPost != null) {
                originalPost.getMeta().ifPresent(meta -> {
                    if (!meta.getCategories().isEmpty()) {
                        statusCategory = meta.getCategories().get(0);
                    }
                });
            }
        }
        Timber.d("PermittedOptions: %1$s", permittedOptions);
    }

    /**
     * Without a section, a repost section is built whose nav has no left item, so initClearButton
     * shows no trash button; the right nav item is always cleared.
     */
    private void initSection() {
        if (section == null) {
            section = new Section();
            section.setTitle(getString(R.string.re_post));
            final Nav nav = new Nav();
            nav.setLeft(null);
            section.setNav(nav);
        }
        section.getNav().setRight(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_content, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusBarContainer = view.findViewById(R.id.statusBarContainer);
        statusEditText = view.findViewById(R.id.statusEditText);
        categoryView = view.findViewById(R.id.categoryView);
        statusInfoLabelView = view.findViewById(R.id.statusInfoLabelView);
        linkLayout = view.findViewById(R.id.linkContainerLayout);
        linkEditText = view.findViewById(R.id.linkEditText);
        refreshLinkView = view.findViewById(R.id.refreshLinkView);
        previewLayout = view.findViewById(R.id.previewLayout);
        previewBodyView = view.findViewById(R.id.previewBodyView);
        previewDisclosureView = view.findViewById(R.id.previewDisclosureView);
        previewImageView = view.findViewById(R.id.previewImageView);
        optionsRadioGroup = view.findViewById(R.id.optionRadioGroup);
        galleryView = view.findViewById(R.id.galleryView);

        // The buttons must exist before createRadioButton, because checking its first radio button
        // fires onCheckedChanged, which calls checkSubmitButton on submitView and previewView.
        initClearButton(view);
        initPostButtons(view);

        createRadioButton(permittedOptions);

        previewLayout.getLayoutParams().height = previewLayoutHeight;
        // Caps the thumbnail at one third of the screen width so the body text keeps most of the
        // row.
        previewImageView.setMaxWidth(Resources.getSystem().getDisplayMetrics().widthPixels / 3);

        Utils.applyFont(statusEditText, fontManager.getPrimaryFont(), textColor);
        Utils.applyFont(statusInfoLabelView, fontManager.getErrorFont(), textColor);
        Utils.applyFont(categoryView, fontManager.getPrimaryFont(), appColor);
        Utils.applyFont(linkEditText, fontManager.getSecondaryFont(), textColor);
        Utils.applyFont(previewBodyView, fontManager.getSecondaryFont(), textColor);

        CODESViewUtils.setMargins(statusEditText, edgeMarginPx);
        CODESViewUtils.setMargins(statusInfoLabelView, edgeMarginPx);
        CODESViewUtils.setMargins(categoryView, edgeMarginPx);
        CODESViewUtils.setMargins(previewBodyView, edgeMarginPx);
        CODESViewUtils.setMargins(previewImageView, edgeMarginPx);
        CODESViewUtils.setMargins(previewDisclosureView, edgeMarginPx);
        CODESViewUtils.setMarginsStartEnd(linkEditText, edgeMarginPx);
        CODESViewUtils.setMarginTop(linkLayout, edgeMarginPx);
        CODESViewUtils.setMarginTop(previewLayout, edgeMarginPx);

        CODESViewUtils.setBackgroundColor(statusEditText, Color.TRANSPARENT);
        CODESViewUtils.setBackgroundColor(linkEditText, Color.TRANSPARENT);
        CODESViewUtils.setBackgroundColor(linkLayout, barColor);
        CODESViewUtils.setBackgroundColor(statusBarContainer, barColor);
        CODESViewUtils.setBackgroundColor(previewLayout, barColor);

        int dividerColor = Utils.adjustAlpha(textColor, 0.25f);
        CODESViewUtils.setBackgroundColor(view, R.id.statusBarDivider, dividerColor);
        CODESViewUtils.setBackgroundColor(view, R.id.optionDivider, dividerColor);
        CODESViewUtils.setBackgroundColor(view, R.id.linkContainerTopDivider, dividerColor);
        CODESViewUtils.setBackgroundColor(view, R.id.linkContainerBottomDivider, dividerColor);
        CODESViewUtils.setBackgroundColor(view, R.id.previewTopDivider, dividerColor);
        CODESViewUtils.setBackgroundColor(view, R.id.previewBottomDivider, dividerColor);

        statusEditText.addTextChangedListener(this);
        statusInfoLabelView.setText(remainingCharactersText(MAX_POST_CHARACTERS));

        // A square button sized to the primary font plus a margin on each side, e.g. 28 px font
        // and 16 px margins give 60 px.
        int buttonWidth = Utils.convertDpToPixels(fontManager.getPrimaryFont().getSize()) + (edgeMarginPx * 2);
        refreshLinkView.getLayoutParams().width = buttonWidth;
        refreshLinkView.getLayoutParams().height = buttonWidth;

        refreshLinkView.setColorFilter(textColor);
        previewDisclosureView.setColorFilter(textColor);

        updateCategoryLabel();

        // A tap routes to the fetched link if there is one, otherwise to the post being reposted.
        previewLayout.setOnClickListener(v -> onPreviewClick());
        refreshLinkView.setOnClickListener(v -> onRefreshLink());
        categoryView.setOnClickListener(view1 -> {
            Context context = getContext();
            if(context instanceof CODESMainActivity){
                ((CODESMainActivity) context).openAsChildFragment(CategoriesFragment.newInstance(), null);
            }
        });

        checkSubmitButton();

        galleryAdapter = new PostGalleryAdapter();
        galleryView.setAdapter(galleryAdapter);

        galleryView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // A repost has no choice of type, so the selector is hidden and the original post is shown
        // in the preview pane.
        if (originalPost != null) {
            optionsRadioGroup.setVisibility(View.GONE);
            optionsRadioGroup.setEnabled(false);
            updatePreviewContainer();
        }

        // Leaving the link field with back commits the link the same way the Go and Done keys do.
        linkEditText.setOnBackPressedListener(() -> onRefreshLink());

        linkEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                // Returning true consumes the editor action, so the keyboard does not run its
                // default action as well.
                onRefreshLink();
                return true;
            }
            return false;
        });

        statusEditText.setHint(StringUtils.hintWithDifferentFont(fontManager.getSecondaryFont().getTypeFace(), getString(R.string.post_status_hint)));
    }

    /**
     * Sets up the submit button and the optional preview icon; which actions they run depends on
     * enableQuickPost.
     */
    private void initPostButtons(View view) {
        submitView = view.findViewById(R.id.submitView);
        Utils.applyFont(submitView, fontManager.getPrimaryFont());
        CODESViewUtils.setMarginsStartEnd(submitView, edgeMarginPx);
        submitView.setTextColor(appColor);

        previewView = view.findViewById(R.id.previewView);

        if (enableQuickPost) {
            submitView.setText(StringUtils.capitalize(getString(R.string.post)));
            submitView.setOnClickListener(v -> createPost());

            Drawable drawable = Utils.getDrawableByName(getContext(), "feature_preview");
            if (drawable != null) {
                drawable.setColorFilter(fontManager.getPrimaryFont().getColor(), PorterDuff.Mode.SRC_ATOP);
                previewView.setImageDrawable(drawable);
                previewView.setVisibility(View.VISIBLE);
                previewView.setOnClickListener(this);
                // This lambda replaces the listener set just above, so a tap on the icon opens the
                // preview.
                previewView.setOnClickListener(v -> openPreview());
            }
        } else {
            submitView.setText(getString(R.string.next));
            submitView.setOnClickListener(v -> openPreview());
        }
    }

    /**
     * The trash button is shown only when the section's nav has a left item and the drawable
     * exists; its taps reach onClick, which calls resetPost.
     */
    private void initClearButton(View view) {
        if (section != null && section.getNav() != null && section.getNav().getLeft() != null) {
            Drawable drawable = Utils.getDrawableByName(getContext(), "feature_trash");
            if (drawable != null) {
                drawable.setColorFilter(fontManager.getPrimaryFont().getColor(), PorterDuff.Mode.SRC_ATOP);
                ImageView clearView = view.findViewById(R.id.clearView);
                clearView.setImageDrawable(drawable);
                clearView.setVisibility(View.VISIBLE);
                clearView.setOnClickListener(this);
            }
        }
    }

    /**
     * A fetched link takes precedence over the reposted post.
     */
    private void onPreviewClick() {
        if (linkObject != null) {
            RoutingManager.route(linkObject);
            return;
        }
        if (originalPost != null) {
            RoutingManager.route(originalPost);
        }
    }

    /**
     * Utils.validateLink returns a usable link or null. While a preview request is pending, the
     * field and refresh button are disabled and dimmed; onLinkPreviewGenerated re-enables them. A
     * null result clears the link and hides the preview.
     */
    private void onRefreshLink() {
        String link = Utils.validateLink(linkEditText.getText().toString());
        if (link != null) {
            linkEditText.setText(link);
            linkEditText.setEnabled(false);
            refreshLinkView.setEnabled(false);
            linkEditText.setAlpha(0.5f);
            App.graph().apiClient().generateLinkPreview(link, this::onLinkPreviewGenerated);
        } else {
            linkObject = null;
            previewBodyView.setText("");
            previewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first returned link is used; an empty list leaves the earlier preview in place. The
     * finally block re-enables the link controls whether the request worked or not.
     */
    private void onLinkPreviewGenerated(ContentResponseContainer<Link> linkContainer) {
        try {
            List<Link> links = linkContainer.getData().getObjects();
            if (!links.isEmpty()) {
                this.linkObject = links.get(0);
                updatePreviewContainer();
            }
        } catch (DataRequestException e) {
            previewLayout.setVisibility(View.GONE);
            e.printStackTrace();
            DialogUtils.showShortToast(getContext(), R.string.post_link_preview_failed);
        } finally {
            refreshLinkView.setEnabled(true);
            linkEditText.setEnabled(true);
            linkEditText.setAlpha(1f);
        }
    }

    /**
     * preparePost has already shown a toast when it returns null, so nothing more is done in that
     * case.
     */
    private void openPreview() {
        final UploadPost post = preparePost();
        if (post != null) {
            openAsChild(CreateContentPreviewFragment.newInstance(post), "CreateContentPreviewFragment");
            hideKeyboard();
        }
    }

    /**
     * preparePost runs, and may show toasts, even when a post is pending; only the network request
     * is skipped.
     */
    public void createPost() {
        final UploadPost post = preparePost();
        if (post != null) {
            if (!postInProgress) {
                postInProgress = true;
                showProgress();
                App.graph().apiClient().createPost(post, this::onPostSubmitCompleted);
            }
        }
    }

    /**
     * Checks run in order: login, then a finished link preview for LINK posts, then the thumbnail
     * size, then the media selection for IMAGE and VIDEO. The first failure shows a toast and
     * returns null.
     */
    private UploadPost preparePost() {
        if (!UserInfoLiveData.isLoggedIn()) {
            DialogUtils.showShortToast(getContext(), R.string.post_login);
            return null;
        }
        List<MediaItem> assetsToUpload = null;
        String text = statusEditText.getText().toString();
        // A LINK post without a preview is always refused. If the field has text and no preview is
        // visible, a preview request starts, so the user can submit again once it arrives.
        if (currentType == PostType.LINK && linkObject == null) {
            if (linkEditText.length() > 0) {
                if (previewLayout.getVisibility() != View.VISIBLE) {
                    DialogUtils.showShortToast(getContext(), R.string.post_link_review);
                    onRefreshLink();
                }
            } else {
                DialogUtils.showShortToast(getContext(), R.string.post_link_preview);
            }
            return null;
        }

        // linkObject cannot be null here, because the block above returns for LINK when it is. The
        // format is width x height, e.g. a 640 by 480 drawable gives "640x480"; an intrinsic size
        // of -1 means the drawable has none, and the format is left unset.
        if (currentType == PostType.LINK && previewImageView != null && (previewImageView.getDrawable() != null)) {
            int thumbnailWidth = previewImageView.getDrawable().getIntrinsicWidth();
            int thumbnailHeight = previewImageView.getDrawable().getIntrinsicHeight();
            if (thumbnailWidth != -1 && thumbnailHeight != -1) {
                linkObject.setThumbnailFormat(String.format("%sx%s", thumbnailWidth, thumbnailHeight));
            }
        }

        // Selected media become the assets to upload. With no selection the post goes ahead only
        // if it has text, and its asset list is then null.
        if (currentType == PostType.IMAGE || currentType == PostType.VIDEO) {
            if (galleryAdapter != null && !galleryAdapter.getSelectedItems().isEmpty()) {
                assetsToUpload = galleryAdapter.getSelectedItems();
            } else if (text.isEmpty()) {
                DialogUtils.showShortToast(getContext(), getString(R.string.error_creating_empty_post, StringUtils.capitalize(currentType.name())));
                return null;
            }
        }

        // The type is sent as the lowercase enum name, e.g. IMAGE becomes "image".
        return new UploadPost(text, currentType.name().toLowerCase(Locale.ROOT), originalPost, statusCategory, linkObject, assetsToUpload);
    }

    /**
     * On success, logs analytics, clears the form, routes to the feed nav, raises the user's post
     * count and publishes the first returned post. A DataRequestException shows a failure toast
     * instead. The progress, keyboard and postInProgress are cleared in every case.
     */
    private void onPostSubmitCompleted(ContentResponseContainer<Post> response) {
        try {
            List<Post> posts = response.getData().getObjects();
            Timber.d("Post created success");
            // This test must come before resetPost, which sets originalPost to null and would make
            // every repost count as a new post.
            if (originalPost != null) {
                AnalyticsManager.logEvent(R.string.event_re_post_completed);
                AnalyticsManager.addPoints(getActivity(), ConfigurationManager.Gamification.REPOST);
            } else {
                AnalyticsManager.logEvent(R.string.event_post_completed, "type", currentType.name());
                AnalyticsManager.addPoints(getActivity(), ConfigurationManager.Gamification.POST);
            }
            resetPost();
            // The nav name is given URL-encoded, with %20 in place of the space.
            RoutingManager.routeToNav("my%20feed");
            UserInfoLiveData.instance().incrementNumPosts();
            if (!posts.isEmpty()) {
                EventBus.getDefault().post(new ContentChangedEvent(true, posts.get(0)));
            }
        } catch (DataRequestException e) {
            e.printStackTrace();
            DialogUtils.showShortToast(getContext(), R.string.post_failed);
        } finally {
            hideProgress();
            hideKeyboard();
            postInProgress = false;
        }
    }

    /**
     * currentType is set to STATUS first. Checking the first radio button fires onCheckedChanged
     * only if it was not already checked, and that then sets the type to the first button's
     * option.
     */
    public void resetPost() {
        statusEditText.setText("");
        linkObject = null;
        originalPost = null;
        linkEditText.setText("");
        previewBodyView.setText("");
        previewImageView.setImageResource(android.R.color.transparent);
        previewLayout.setVisibility(View.GONE);
        currentType = PostType.STATUS;
        if(optionsRadioGroup.getChildCount() > 0){
            ((RadioButton)optionsRadioGroup.getChildAt(0)).setChecked(true);
        }
    }

    /**
     * A reposted post takes precedence over a link; with neither, the preview pane is hidden.
     */
    private void updatePreviewContainer() {
        if (originalPost != null) {
            previewLayout.setVisibility(View.VISIBLE);
            previewBodyView.setText(StringUtils.makeSpannable(originalPost.getBody(), null, previewBodyView.getCurrentTextColor()));
            if (!TextUtils.isEmpty(originalPost.getThumbnailUrl())) {
                previewImageView.setVisibility(View.VISIBLE);
                imageManager.displayImage(originalPost.getThumbnailUrl(), previewImageView);
            } else {
                previewImageView.setVisibility(View.GONE);
            }
        } else if (linkObject == null) {
            previewLayout.setVisibility(View.GONE);
        } else {
            previewLayout.setVisibility(View.VISIBLE);
            previewBodyView.setText(StringUtils.createBodyForLinkPreview(linkObject));
            if (!TextUtils.isEmpty(linkObject.getThumbnailUrl())) {
                previewImageView.setVisibility(View.VISIBLE);
                imageManager.displayImage(linkObject.getThumbnailUrl(), previewImageView);
            } else {
                previewImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With no category, the label keeps whatever text it already has.
     */
    private void updateCategoryLabel() {
        if (statusCategory != null) {
            categoryView.setText(statusCategory.getName());
        }
    }

    /**
     * Registered from onResume until onPause, so category events posted while the fragment is
     * paused do not reach it.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Runs on the main thread, so the category label can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCategoryUpdated(final CategorySelectedEvent event) {
        Timber.d("CategoryUpdated %1$s", event.getCategory().getName());
        statusCategory = event.getCategory();
        updateCategoryLabel();
    }

    @Override
    public void onDestroyView() {
        // Removed so that afterTextChanged cannot touch views after they are torn down.
        statusEditText.removeTextChangedListener(this);
        super.onDestroyView();
    }

    /**
     * Each option becomes a 50 dp square radio button with edge margins, and the group is made
     * that tall plus two margins. The icon is looked up as "social_create_" plus the lowercase
     * option name, e.g. LINK gives "social_create_link"; it is tinted textColor when unchecked and
     * appColor when checked. The button id is the option's id, which onCheckedChanged matches
     * against the post_create ids.
     */
    private void createRadioButton(List<Common.PostCreatePermissions> options) {

        final int size = Utils.convertDpToPixels(50f);
        optionsRadioGroup.setOrientation(RadioGroup.HORIZONTAL);
        optionsRadioGroup.getLayoutParams().height = size + (edgeMarginPx * 2);
        optionsRadioGroup.setBackgroundColor(barColor);

        final int edge = edgeMarginPx;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(edge, edge, edge, edge);

        for (Common.PostCreatePermissions option : options) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setLayoutParams(params);

            Drawable drawable = Utils.getDrawableByName(getContext(), "social_create_" + option.name().toLowerCase(Locale.ROOT));
            if (drawable != null) {
                Drawable unchecked = DrawableUtils.getDrawableWithColorFilter(drawable, textColor);
                Drawable checked = DrawableUtils.getDrawableWithColorFilter(drawable, appColor);
                radioButton.setButtonDrawable(DrawableUtils.makeCheckedSelector(checked, unchecked, 500));
            }
            radioButton.setId(option.getId());
            optionsRadioGroup.addView(radioButton);
        }
        // The listener is set before the first button is checked, so that check runs
        // onCheckedChanged and sets up the first option's pane, title and submit state.
        optionsRadioGroup.setOnCheckedChangeListener(this);
        if(optionsRadioGroup.getChildCount() > 0){
            ((RadioButton)optionsRadioGroup.getChildAt(0)).setChecked(true);
        }
    }

    /**
     * Every pane is hidden first, then only the chosen option's pane is shown again; an id not
     * listed leaves currentType unchanged. The title is the repost title for a repost, otherwise
     * the capitalized type name.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        linkLayout.setVisibility(View.GONE);
        previewLayout.setVisibility(View.GONE);
        galleryView.setVisibility(View.GONE);

        switch (i) {
            case R.id.post_create_image:
                openImageOption();
                break;
            case R.id.post_create_link:
                openLinkOption();
                break;
            case R.id.post_create_status:
                openStatusOption();
                break;
            case R.id.post_create_video:
                openVideoOption();
                break;
        }
        if (originalPost != null) {
            this.title = getString(R.string.re_post);
        } else {
            this.title = StringUtils.capitalize(currentType.name());
        }
        onUpdateToolBar();
        checkSubmitButton();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Recomputes the counter on every edit, e.g. 503 characters show -3 in errorColor and disable
     * submit. It looks for links only when the link field is empty, the type is STATUS or LINK,
     * and the character just before the cursor is a space, that is, right after a word is
     * finished.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (statusInfoLabelView != null && isAdded()) {
            int charactersLeft = MAX_POST_CHARACTERS - editable.length();
            statusInfoLabelView.setTextColor(charactersLeft < 0 ? errorColor : textColor);
            statusInfoLabelView.setText(remainingCharactersText(charactersLeft));
            checkSubmitButton();
            if (linkEditText.getText().length() == 0 && (currentType == PostType.STATUS || currentType == PostType.LINK)) {
                int currentSelection = statusEditText.getSelectionStart();
                if (currentSelection > 0 && editable.toString().charAt(currentSelection - 1) == ' ') {
                    tryFindLinks(editable);
                }
            }
        }
    }

    /**
     * Gives the count followed by the localized suffix, e.g. 500 and the suffix text.
     */
    private String remainingCharactersText(int charactersLeft) {
        return String.format("%s %s", charactersLeft, getString(R.string.characters_remaining));
    }

    /**
     * Submitting is disabled when the text is too long, or when a STATUS post is empty
     * (charactersLeft of 500 means length 0). Other types may be submitted with no text, and
     * preparePost then checks their link or media.
     */
    private void checkSubmitButton() {
        int charactersLeft = MAX_POST_CHARACTERS - statusEditText.length();
        if ((charactersLeft < 0) || (charactersLeft >= MAX_POST_CHARACTERS && (currentType == PostType.STATUS))) {
            submitView.setEnabled(false);
            submitView.setAlpha(0.5f);
            previewView.setEnabled(false);
            previewView.setAlpha(0.5f);
        } else {
            submitView.setEnabled(true);
            submitView.setAlpha(1f);
            previewView.setEnabled(true);
            previewView.setAlpha(1f);
        }
    }

    /**
     * Takes the first web URL anywhere in the text, not necessarily the one just typed. From
     * STATUS it checks the LINK radio button found by its index in permittedOptions, which runs
     * openLinkOption. If LINK is not permitted, the type stays STATUS but the link preview is
     * still fetched.
     */
    private void tryFindLinks(final Editable editable) {
        final Matcher matcher = Patterns.WEB_URL.matcher(editable.toString());
        if (matcher.find()) {
            String url = matcher.group();
            Timber.d("URL extracted: %s", url);

            if (currentType == PostType.STATUS) {
                int childIndex = permittedOptions.indexOf(Common.PostCreatePermissions.LINK);
                if(childIndex >= 0 && optionsRadioGroup.getChildCount() > childIndex) {
                    ((RadioButton) optionsRadioGroup.getChildAt(childIndex)).setChecked(true);
                }
            }

            linkEditText.setText(url);
            onRefreshLink();
        }
    }

    private void openStatusOption() {
        currentType = PostType.STATUS;
    }

    private void openLinkOption() {
        currentType = PostType.LINK;
        linkLayout.setVisibility(View.VISIBLE);
        // onCheckedChanged has just hidden the preview, so it is shown again only if an earlier
        // preview left body text.
        if (previewBodyView.getText().length() > 0) {
            previewLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gallery view is shown at once. Without read permission it stays unfilled until
     * onRequestPermissionsResult grants access and calls fillImageGallery.
     */
    public void openImageOption() {
        currentType = PostType.IMAGE;
        if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_IMAGE);
        } else {
            fillImageGallery();
        }
        galleryView.setVisibility(View.VISIBLE);
    }

    private void fillImageGallery() {
        if (galleryAdapter != null && fileUtils != null) {
            fileUtils.getAllImages(getContext(), this::updateGalleryAdapter);
        }
    }

    /**
     * For either code, the matching gallery is filled only when the first result is granted; any
     * other result, including an empty one, shows the blocked-photos message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_IMAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fillImageGallery();
                } else {
                    DialogUtils.showPermissionDeniedMessage(getView(), R.string.photos_blocked);
                }
                return;
            }
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_VIDEO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fillVideoGallery();
                } else {
                    DialogUtils.showPermissionDeniedMessage(getView(), R.string.photos_blocked);
                }
            }
        }
    }

    /**
     * Works like openImageOption but loads videos and uses the video request code.
     */
    public void openVideoOption() {
        currentType = PostType.VIDEO;
        if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_VIDEO);
        } else {
            fillVideoGallery();
        }
        galleryView.setVisibility(View.VISIBLE);
    }

    private void fillVideoGallery() {
        if (galleryAdapter != null && fileUtils != null) {
            fileUtils.getAllVideo(getContext(), this::updateGalleryAdapter);
        }
    }

    /**
     * Called back by MediaHelper with the loaded media, which replaces the adapter's items.
     */
    public void updateGalleryAdapter(List<MediaItem> items) {
        galleryAdapter.updateItems(items);
    }

    @Override
    public void onClick(View v) {
        // Only the trash button is handled here; the other buttons use their own lambdas.
        if (v.getId() == R.id.clearView) {
            resetPost();
        }
    }
}
