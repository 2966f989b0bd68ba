/*
 * Shows the page for one hashtag. The hashtag id comes from either a serialized HashTag or a plain
 * id argument. onViewCreated either builds the pager from a section that is already set or fetches
 * the section from the API by that id with type "hashtag". The response handler stores the
 * section, sets the toolbar title and builds content only when the section has items. With
 * Common.DEBUG_SOCIAL on and no HashTag object passed, a fake hashtag and the first configured
 * section are used instead, which skips the request.
 */
package com.prinorix.ui.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.social.HashTag;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.FakeContentHelper;
import com.prinorix.manager.configuration.Section;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.SectionContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.pager.BasePagerSectionFragment;
import com.prinorix.utils.Utils;

public class HashTagFragment extends BasePagerSectionFragment {

    /**
     * Each factory writes only one of these two keys; onCreate checks the HashTag object first.
     */
    private static final String KEY_HASH_TAG = "key_hash_tag";
    private static final String KEY_HAS_TAG_ID = "HashTagId";

    private String hashTagId;
    private HashTag hashTag;

    public HashTagFragment() {
    }

    /**
     * Used when only the id is known; the section is then fetched in sendRequest.
     */
    public static HashTagFragment newInstance(String hasTagId) {
        HashTagFragment fragment = new HashTagFragment();
        Bundle args = new Bundle();
        args.putString(KEY_HAS_TAG_ID, hasTagId);
        fragment.setArguments(args);
        return fragment;
    }

    public static HashTagFragment newInstance(HashTag hashTag) {
        HashTagFragment fragment = new HashTagFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_HASH_TAG, hashTag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            hashTag = (HashTag) arguments.getSerializable(KEY_HASH_TAG);
            // An id taken from the HashTag object takes priority over a plain id argument.
            if (hashTag != null) {
                hashTagId = hashTag.getId();
            } else {
                hashTagId = arguments.getString(KEY_HAS_TAG_ID);
            }

            // With no sections configured, section is left as it was, so onViewCreated falls back
            // to a request.
            if (hashTag == null && Common.DEBUG_SOCIAL) {
                hashTag = FakeContentHelper.createHashTag(null);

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

        // A null section means nothing was prepared beforehand, so the content has to be fetched.
        if (section == null) {
            sendRequest();
        } else {
            setUpContent();
        }
    }

    /**
     * Skips the title and toolbar update when the fragment has no view, for example when a
     * response arrives after the view is gone.
     */
    private void updateTitle(String title) {
        if (getView() != null) {
            this.title = title;
            onUpdateToolBar();
        }
    }

    private void sendRequest() {
        showProgress();
        App.graph().apiClient().getSection(hashTagId, "hashtag", this::onDataReceived);
    }

    /**
     * getData can throw DataRequestException, which is logged and ignored. The finally block hides
     * the progress indicator on success, on failure and on a null section alike. A section with no
     * items is still stored and titled, but no pager is built for it.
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
