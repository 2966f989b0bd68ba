/*
 * Shows a single post's page. The post id comes from either a serialized Post or a plain id
 * argument. onViewCreated uses a section that is already set, or requests one from the API by that
 * id with type "post". The reply stores the section, updates the toolbar title and builds the
 * pager only when the section has items. When Common.DEBUG_SOCIAL is on and no Post object was
 * given, a fake post and the first configured section stand in, so no request is made.
 */
package com.prinorix.ui.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.social.Post;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.FakeContentHelper;
import com.prinorix.manager.configuration.Section;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.SectionContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.pager.BasePagerSectionFragment;
import com.prinorix.utils.Utils;

public class PostItemFragment extends BasePagerSectionFragment {

    /**
     * Each factory fills only one of these keys; onCreate prefers the Post object.
     */
    private static final String KEY_POST = "key_post";
    private static final String KEY_POST_ID = "postId";

    private String postId;
    private Post post;

    public PostItemFragment() {
    }

    /**
     * Used when only the id is known, so the section must be fetched later in sendRequest.
     */
    public static PostItemFragment newInstance(String postId) {
        PostItemFragment fragment = new PostItemFragment();
        Bundle args = new Bundle();
        args.putString(KEY_POST_ID, postId);
        fragment.setArguments(args);
        return fragment;
    }

    public static PostItemFragment newInstance(Post post) {
        PostItemFragment fragment = new PostItemFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_POST, post);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            post = (Post) arguments.getSerializable(KEY_POST);
            // The id inside the Post object wins over a separately passed id string.
            if (post != null) {
                postId = post.getId();
            } else {
                postId = arguments.getString(KEY_POST_ID);
            }

            // In this debug path an empty configuration leaves section unchanged, so the request
            // path still runs.
            if (post == null && Common.DEBUG_SOCIAL) {
                post = FakeContentHelper.createPostItem(null);

                if (!ConfigurationManager.getSections().isEmpty()) {
                    section = ConfigurationManager.getSections().get(0);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_column_section, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        theme.ifPresent(theme -> {
            if (getContext() != null) {
                String appBackground = theme.getAppBackground(getContext());
                if (appBackground != null) {
                    Utils.setBackground(getContext(), view, appBackground);
                }
            }
        });

        onUpdateToolBar();

        // No section prepared in onCreate or by the base class means the content must be
        // requested.
        if (section == null) {
            sendRequest();
        } else {
            setUpContent();
        }
    }

    /**
     * Does nothing when there is no view, so a late reply after the view is gone cannot update the
     * toolbar.
     */
    private void updateTitle(String title) {
        if (getView() != null) {
            this.title = title;
            onUpdateToolBar();
        }
    }

    private void sendRequest() {
        showProgress();
        App.graph().apiClient().getSection(postId, "post", this::onDataReceived);
    }

    /**
     * A DataRequestException from getData is logged and swallowed, and progress is hidden on every
     * path. An empty item list keeps the section and title but builds no pager.
     */
    private void onDataReceived(ResponseContainer<SectionContent> response) {
        try {
            Section section = response.getData();
            if (section != null) {
                this.section = section;
                updateTitle(section.getTitle());

                if (section.getItems() != null && !section.getItems().isEmpty()) {
                    setUpContent();
                }
            }
        } catch (DataRequestException ignore) {
            ignore.printStackTrace();
        } finally {
            hideProgress();
        }
    }
}
